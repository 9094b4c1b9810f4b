// Stand-in for the server API: the players, the console, the plug-ins and the scheduler of a
// server over one folder, and the host's side of joins, quits, commands and tab completion.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	private final File folder;
	private final PrintStream out;
	private final Map<String, Player> players = new HashMap<>();
	private final Set<Player> online = new LinkedHashSet<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private final PluginManager pluginManager = new PluginManager(this);
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
	}

	public Player getPlayer(String name) {
		// Only an exact name, ignoring case, is matched; Bukkit's getPlayer also falls back to the
		// closest online name that starts with the given text.
		Player p = players.get(name.toLowerCase());
		return p != null && p.isOnline() ? p : null;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<>(online);
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public File getWorldContainer() {
		return folder;
	}

	/** The player of this name, online or not; op status and permissions stay with them. */
	public Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), n -> new Player(this, name));
	}

	public boolean isOnline(Player p) {
		return online.contains(p);
	}

	/** Prints a line for the console, colour codes left out. */
	public void print(String line) {
		out.println(line.replaceAll(ChatColor.COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", ""));
	}

	public void join(String name) {
		Player p = player(name);
		online.add(p);
		PlayerJoinEvent e = new PlayerJoinEvent(p, ChatColor.YELLOW + p.getName() + " joined the game");
		pluginManager.callEvent(e);
		if (e.getJoinMessage() != null) {
			print(e.getJoinMessage());
		}
	}

	public void quit(String name) {
		Player p = player(name);
		if (!online.contains(p)) {
			return;
		}
		PlayerQuitEvent e = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
		pluginManager.callEvent(e);
		online.remove(p);
		if (e.getQuitMessage() != null) {
			print(e.getQuitMessage());
		}
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		PluginCommand command = getCommand(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		// Calls the executor without the command permission check that Bukkit's command execution
		// makes first.
		if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
		return true;
	}

	public List<String> tabComplete(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		PluginCommand command = getCommand(words[0]);
		return command == null ? List.of() : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private PluginCommand getCommand(String name) {
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			if (plugin.getCommand(name) != null) {
				return plugin.getCommand(name);
			}
		}
		return null;
	}
}
