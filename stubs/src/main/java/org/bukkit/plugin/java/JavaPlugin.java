// Stand-in for the server API: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private PluginDescriptionFile description;
	private ClassLoader loader;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	/** Called by the plugin manager once the plug-in is created. */
	public final void init(Server server, PluginDescriptionFile description, ClassLoader loader) {
		this.server = server;
		this.description = description;
		this.loader = loader;
		description.getCommands().forEach((name, command) -> commands.put(name.toLowerCase(), new PluginCommand(name, String.valueOf(command.get("usage")))));
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return new File(server.getWorldContainer(), "plugins/" + description.getName());
	}

	public InputStream getResource(String filename) {
		return loader.getResourceAsStream(filename);
	}

	/** Null for a command that plugin.yml does not declare. */
	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}
}
