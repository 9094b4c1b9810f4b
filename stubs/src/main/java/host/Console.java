// Stand-in for a Minecraft server: a console that loads the plug-ins in plugins/ the way a server
// does, then plays the lines it reads, one player action or command a line.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Loads one plug-in per jar in plugins/, each through its own class loader that is a child of the
 * console's loader. A line whose second word starts with / dispatches the rest as a command from
 * that player or the console; event lines print whether a handler cancelled the event; stop or end
 * of input disables the plug-ins and waits for background tasks.
 */
public class Console {

	static final String USAGE = "usage: join|quit|op|look NAME, perm NAME NODE, drop NAME, interact|hit NAME OTHER, [tab] NAME|console /COMMAND ARGS..., reload, stop";

	private final Server server;

	public Console(Server server) {
		this.server = server;
		Bukkit.setServer(server);
	}

	public static void main(String[] args) throws Exception {
		Console console = new Console(new Server(new File("."), System.out));
		console.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
			try {
				if (!console.run(line)) {
					System.out.println(USAGE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		console.server.getPluginManager().disablePlugins();
		console.server.getScheduler().awaitTasks();
	}

	/** A class loader for each jar in plugins/. */
	protected List<ClassLoader> loaders() throws Exception {
		List<ClassLoader> loaders = new ArrayList<>();
		File[] jars = new File(server.getWorldContainer(), "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			loaders.add(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Console.class.getClassLoader()));
		}
		return loaders;
	}

	public void enable() throws Exception {
		for (ClassLoader loader : loaders()) {
			server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(loader));
		}
	}

	/** Plays one line; false when it is not understood. */
	public boolean run(String line) throws Exception {
		String[] w = line.split(" ", 3);
		if (line.equals("reload")) {
			server.getPluginManager().disablePlugins();
			enable();
			return true;
		}
		if (w.length < 2) {
			return false;
		}
		if (w[1].startsWith("/")) {
			CommandSender sender = w[0].equals("console") ? server.getConsoleSender() : server.player(w[0]);
			server.dispatchCommand(sender, line.substring(w[0].length() + 2));
			return true;
		}
		Player p = server.player(w[1]);
		switch (w[0] + " " + w.length) {
		case "join 2":
			server.join(w[1]);
			return true;
		case "quit 2":
			server.quit(w[1]);
			return true;
		case "op 2":
			p.setOp(true);
			return true;
		case "perm 3":
			p.addPermission(w[2]);
			return true;
		case "look 2":
			List<String> seen = new ArrayList<>();
			for (Player other : server.getOnlinePlayers()) {
				if (other != p && p.canSee(other)) {
					seen.add(other.getName());
				}
			}
			server.print(p.getName() + " sees " + seen + " and picks up items: " + p.getCanPickupItems());
			return true;
		case "drop 2":
			return call(line, new PlayerDropItemEvent(p));
		case "interact 3":
			return call(line, new PlayerInteractEntityEvent(p));
		case "hit 3":
			return call(line, new EntityDamageByEntityEvent(p));
		case "tab 3":
			if (w[2].startsWith("/")) {
				server.print(p.getName() + " tab " + server.tabComplete(p, w[2].substring(1)));
				return true;
			}
		}
		return false;
	}

	private boolean call(String line, Event event) {
		server.getPluginManager().callEvent(event);
		server.print(line + (event.isCancelled() ? ": cancelled" : ": allowed"));
		return true;
	}
}
