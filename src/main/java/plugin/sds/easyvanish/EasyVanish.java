/*
 * Plugin entry point that keeps two static lists of vanished players, loads config.yml and
 * default_vanished.yml, registers the listener and command executor, and can check for a newer
 * release. Vanish state survives a disable/enable cycle through logout flags. onDisable writes a
 * true flag into default_vanished for each listed player, and onEnable or Events.onPlayerJoin
 * turns each true flag back into list membership and resets it to false. Version lookups run off
 * the main thread and report through a callback, with sentinel strings for failures.
 */
package plugin.sds.easyvanish;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.libs.org.apache.commons.io.IOUtils;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Consumer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

import plugin.sds.easyvanish.util.FileConfig;

public class EasyVanish extends JavaPlugin {

	/**
	 * Read and changed statically by Events. Both lists are recreated empty on every enable in
	 * registration, so membership from before a reload returns only through the logout flags.
	 */
	public static List<Player> easy_vanished;
	public static List<Player> total_vanished;
	public Events events;
	public Commands commands;
	public FileConfig config, default_vanished;

	/**
	 * Used both in the update-check request URLs and in the download link shown when the versions
	 * differ.
	 */
	public static final String RESOURCE_ID = "76487";
	public static final String PREFIX = "" + ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]";

	@Override
	public void onEnable() {
		registration();
		getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.GREEN + " EasyVanish enabled!");
		if (config.getConfig().getBoolean("versionChecker")) {
			getLatestVersion(version -> {
				// The two sentinel strings mean the lookup failed and was already logged. Any
				// other value is compared exactly with the plugin's declared version, so "1.2"
				// against "1.2.0" is reported as an update.
				if (!version.equalsIgnoreCase("-failed") && !version.equalsIgnoreCase("-failedInternet")) {
					String currentVersion = this.getDescription().getVersion();
					if (currentVersion.equals(version)) {
						getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.GREEN + " You have the latest version of EasyVanish! (" + currentVersion + ") :D");
					} else {
						getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.RED + " There is an update available for EasyVanish! (" + version + ") Your current version is: " + currentVersion + "! Download at: https://www.spigotmc.org/resources/easyvanish." + RESOURCE_ID + "/");
					}
				}
			});
		}
		// Handles players already online at enable time, such as after a server reload, who get no
		// join event. Each true flag is set back to false once applied, so it cannot be applied a
		// second time.
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (default_vanished.getConfig().contains("logoutEasyVanished." + p.getUniqueId()) && default_vanished.getConfig().getBoolean("logoutEasyVanished." + p.getUniqueId())) {
				easy_vanished.add(p);
				default_vanished.put("logoutEasyVanished." + p.getUniqueId(), false);
			}
			if (default_vanished.getConfig().contains("logoutTotalVanished." + p.getUniqueId()) && default_vanished.getConfig().getBoolean("logoutTotalVanished." + p.getUniqueId())) {
				total_vanished.add(p);
				default_vanished.put("logoutTotalVanished." + p.getUniqueId(), false);
			}
		}
	}

	private void registration() {
		easy_vanished = new ArrayList<>();
		total_vanished = new ArrayList<>();
		this.config = new FileConfig(this, "", "config.yml", true, "configTemplate.yml");
		this.default_vanished = new FileConfig(this, "", "default_vanished.yml", true, "default_vanishedTemplate.yml");
		this.events = new Events(this);
		this.commands = new Commands(this);
		getServer().getPluginManager().registerEvents(events, this);
		// Each name in Commands.CMDS needs a matching command declared in plugin.yml, because
		// getCommand returns null for unknown names.
		for (String cmd : Commands.CMDS) {
			getCommand(cmd).setExecutor(commands);
			getCommand(cmd).setTabCompleter(commands);
		}
	}

	@Override
	public void onDisable() {
		// Only true flags are written here. Players not in the lists keep whatever flag they had,
		// and onEnable and the join handler reset a flag to false after using it.
		for (Player p : easy_vanished) {
			default_vanished.put("logoutEasyVanished." + p.getUniqueId(), true);
		}
		for (Player p : total_vanished) {
			default_vanished.put("logoutTotalVanished." + p.getUniqueId(), true);
		}
	}

	/**
	 * Runs the request on an async scheduler thread, so the consumer also runs off the main
	 * thread. Only the first whitespace-delimited token of the response is passed on, and an empty
	 * response never calls the consumer. Failures pass "-failedInternet" for an unknown host and
	 * "-failed" for other I/O errors.
	 */
	public void getLatestVersion(final Consumer<String> consumer) {
		Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
			getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.YELLOW + " Checking for new updates..");
			try (InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID).openStream(); Scanner scanner = new Scanner(inputStream)) {
				if (scanner.hasNext()) {
					consumer.accept(scanner.next());
				}
			} catch (IOException e) {
				if (e instanceof UnknownHostException) {
					getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.RED + " Cannot find new updates! Make sure to have a stable internet connection!");
					e.printStackTrace();
					consumer.accept("-failedInternet");
					return;
				}
				getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.RED + " Cannot find new updates! Reason: ");
				e.printStackTrace();
				consumer.accept("-failed");
			}
		});
	}

	/**
	 * Alternative lookup that treats the last element of the versions array as the newest and
	 * passes on its name field. The array must be non-empty, since the index used is size minus
	 * one. Unlike getLatestVersion, a parse or I/O failure only logs and never calls the consumer.
	 */
	public void getLatestVersionSpiget(final Consumer<String> consumer) {
		Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
			getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.YELLOW + " Checking for new updates..");
			try {
				JSONArray versions = (JSONArray) JSONValue.parseWithException(IOUtils.toString(new URL("https://api.spiget.org/v2/resources/" + RESOURCE_ID + "/versions"), "UTF-8"));
				JSONObject latest = (JSONObject) versions.get(versions.size() - 1);
				String version = latest.get("name").toString();
				consumer.accept(version);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				if (e instanceof UnknownHostException) {
					getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.RED + " Cannot find new updates! Make sure to have a stable internet connection!");
					e.printStackTrace();
					return;
				}
				getServer().getConsoleSender().sendMessage(PREFIX + ChatColor.RED + " Cannot find new updates! Reason: ");
				e.printStackTrace();
			}
		});
	}
}
