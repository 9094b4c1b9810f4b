/*
 * Handles the three vanish commands and their tab completion for a Bukkit plugin, toggling players
 * in and out of the plugin's shared easy_vanished and total_vanished collections. Each toggle
 * updates a collection first, then calls updateHidden, which rebuilds every online viewer's
 * visibility from those two collections, and may then broadcast a configured fake join or quit
 * message. The easyvanish command also takes dash flags that reload the config, toggle a player's
 * stored default vanish state or check for a newer release. Easy vanish hides players from viewers
 * lacking the easyvanish.vanish permission, while total vanish hides them from every non-op.
 */
package plugin.sds.easyvanish;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor, TabCompleter {
	public static final String EASY_VANISH = "easyvanish";
	public static final String TOTAL_VANISH = "totalvanish";
	public static final String VANISH_LIST = "vanishlist";
	
	/**
	 * The three command names this executor answers to, matched case-insensitively in onCommand
	 * and onTabComplete.
	 */
	public static final String[] CMDS = new String[] { EASY_VANISH, TOTAL_VANISH, VANISH_LIST };
	
	/**
	 * Supplies the config, the default_vanished store, the server handle and the version check
	 * used below.
	 */
	private EasyVanish plugin;
	
	public Commands(EasyVanish plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equalsIgnoreCase(EASY_VANISH)) {
			if(args.length >= 1) {
				// Flags are tested before any player lookup, so a matching flag in args[0] is
				// never read as a player name; an unknown dash argument falls through and is
				// looked up as a player.
				if(args[0].equalsIgnoreCase("-reloadConfig")) {
					if(sender.hasPermission("easyvanish.reloadconfig")) {
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Reloading config..");
						try {
							// If the first reload throws, the second is skipped and the error
							// branch returns early, so the success message is only sent when both
							// reloads finish.
							plugin.config.reload();
							plugin.default_vanished.reload();
						} catch(InvalidConfigurationException | IOException e) {
							e.printStackTrace();
							sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Couldn't reload the config! Check the logs for more info..");
							return true;
						}
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Reloaded the config succesfully!");
					}else
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return true;
				}else if(args[0].equalsIgnoreCase("-defaultEasyVanish")) {
					if(sender.hasPermission("easyvanish.vanish")) {
						if(sender instanceof Player) {
							Player pSender = (Player) sender;
							
							// Toggles the sender's stored flag, treating a missing key as false:
							// absent becomes true, true becomes false, false becomes true.
							plugin.default_vanished.put("defaultEasyVanished." + pSender.getUniqueId(), plugin.default_vanished.getConfig().contains("defaultEasyVanished." + pSender.getUniqueId()) ? !plugin.default_vanished.getConfig().getBoolean("defaultEasyVanished." + pSender.getUniqueId()) : true);
							
							// The stored value is read back after the put to pick the enabled or
							// disabled message.
							if(plugin.default_vanished.getConfig().getBoolean("defaultEasyVanished." + pSender.getUniqueId()))
								sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Enabled default Easy Vanish!");
							else
								sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Disabled default Easy Vanish!");
						}else {
							sender.sendMessage(ChatColor.RED + "You have to be a player to use this command!");
						}
					}else {
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					}
					return true;
				}else if(args[0].equalsIgnoreCase("-defaultTotalVanish")) {
					// Gated on op status rather than a permission, matching the totalvanish
					// command itself.
					if(sender.isOp()) {
						if(sender instanceof Player) {
							Player pSender = (Player) sender;
							
							plugin.default_vanished.put("defaultTotalVanished." + pSender.getUniqueId(), plugin.default_vanished.getConfig().contains("defaultTotalVanished." + pSender.getUniqueId()) ? !plugin.default_vanished.getConfig().getBoolean("defaultTotalVanished." + pSender.getUniqueId()) : true);
							
							if(plugin.default_vanished.getConfig().getBoolean("defaultTotalVanished." + pSender.getUniqueId()))
								sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Enabled default Total Vanish!");
							else
								sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Disabled default Total Vanish!");
						}else {
							sender.sendMessage(ChatColor.RED + "You have to be a player to use this command!");
						}
					}else {
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					}
					return true;
				}else if(args[0].equalsIgnoreCase("-checkVersion")) {
					if(!sender.hasPermission("easyvanish.checkversion")) {
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return true;
					}
					
					sender.sendMessage(EasyVanish.PREFIX + ChatColor.YELLOW + " Checking for new updates..");
					
					// The callback gets the latest version string; "-failed" and "-failedInternet"
					// mark a failed lookup rather than a version.
					plugin.getLatestVersion(latestVersion -> {
						if(latestVersion.equalsIgnoreCase("-failed") || latestVersion.equalsIgnoreCase("-failedInternet")) {
							sender.sendMessage(EasyVanish.PREFIX + ChatColor.RED + " Can't find new updates! Check the logs for more info..");
						}else {
							final String currentVersion = plugin.getDescription().getVersion();
							// Plain string equality, so any mismatch with the running version
							// takes the update-available branch and is echoed to the console too.
							if(currentVersion.equals(latestVersion)) {
								sender.sendMessage(EasyVanish.PREFIX + ChatColor.GREEN + " You have the latest version of EasyVanish! (" + currentVersion + ") :D");
								plugin.getServer().getConsoleSender().sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " You have the latest version of EasyVanish! (" + currentVersion + ") :D");
							}else {
								sender.sendMessage(EasyVanish.PREFIX + ChatColor.RED + " There is an update available for EasyVanish! (" + latestVersion + ") Your current version is: " + currentVersion + "! Download at: https://www.spigotmc.org/resources/easyvanish." + EasyVanish.RESOURCE_ID + "/");
								plugin.getServer().getConsoleSender().sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " There is an update available for EasyVanish! (" + latestVersion + ") Your current version is: " + currentVersion + "! Download at: https://www.spigotmc.org/resources/easyvanish." + EasyVanish.RESOURCE_ID + "/");
							}
						}
					});
					return true;
				}
			}
			
			// Without a flag, args[0] names the target; with no arguments the sender targets
			// themselves and must be a player.
			if(sender.hasPermission("easyvanish.vanish") || sender.isOp()) {
				Player toVanish = null;
				boolean isOther = true;
				if(args.length >= 1) {
					String toVanishName = args[0];
					
					toVanish = plugin.getServer().getPlayer(toVanishName);
					// getPlayer can return null for an unknown name, so that case and an offline
					// match both stop here with a message.
					if(toVanish == null || !toVanish.isOnline()) {
						sender.sendMessage(ChatColor.RED + "'" + ChatColor.YELLOW + toVanishName + ChatColor.RED + "' is not online!");
						return true;
					}
					
					// Targeting yourself by name is treated like no argument, so the sender gets
					// only the personal message, not a second "Vanished <name>" line.
					if(toVanish.equals(sender))
						isOther = false;
				}else {
					if(!(sender instanceof Player)) {
						sender.sendMessage(ChatColor.RED + "You have to be a player to use this command!");
						return true;
					}
					toVanish = (Player) sender;
					isOther = false;
				}
				
			
				// Membership in easy_vanished is the toggle state: present means unvanish, absent
				// means vanish.
				if(EasyVanish.easy_vanished.contains(toVanish)) {
					EasyVanish.easy_vanished.remove(toVanish);
					// The collection must change before updateHidden runs, since visibility is
					// rebuilt entirely from the two collections.
					updateHidden();
					toVanish.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Unvanished!");
					if(isOther)
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Unvanished " + toVanish.getDisplayName() + "!");
					if(plugin.config.getConfig().getBoolean("vanishLog")) {
						// With vanishLog on, a fake join message tells the viewers who could not
						// see this player that they have come back.
						showJoinMessage(toVanish, false);
					}
					// Pickup is re-enabled on every unvanish, whatever allowItemInteraction says.
					toVanish.setCanPickupItems(true);
				}else {
					EasyVanish.easy_vanished.add(toVanish); 
					updateHidden();
					toVanish.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished!");
					if(isOther)
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished " + toVanish.getDisplayName() + "!");
					if(plugin.config.getConfig().getBoolean("vanishLog")) {
						// Mirrors the unvanish case: a fake quit message goes to the viewers who
						// just lost sight of the player.
						showQuitMessage(toVanish, false);
					}
					if(!plugin.config.getConfig().getBoolean("allowItemInteraction")) {
						toVanish.setCanPickupItems(false);
					}
				}
				
			}else {
				sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
			}
			return true;
		}else if(cmd.getName().equalsIgnoreCase(TOTAL_VANISH)) {
			// Total vanish has no permission node; only ops may use it, for themselves or for
			// another online player.
			if(sender.isOp()) {
				Player toVanish = null;
				boolean isOther = true;
				if(args.length >= 1) {
					String toVanishName = args[0];
					
					toVanish = plugin.getServer().getPlayer(toVanishName);
					if(toVanish == null || !toVanish.isOnline()) {
						sender.sendMessage(ChatColor.RED + "'" + ChatColor.YELLOW + toVanishName + ChatColor.RED + "' is not online!");
						return true;
					}
					
					if(toVanish.equals(sender))
						isOther = false;
				}else {
					if(!(sender instanceof Player)) {
						sender.sendMessage(ChatColor.RED + "You have to be a player to use this command!");
						return true;
					}
					toVanish = (Player) sender;
					isOther = false;
				}
				
				// Same flow as easy vanish, but on total_vanished and with total set to true so
				// only non-ops receive the fake messages.
				if(EasyVanish.total_vanished.contains(toVanish)) {
					EasyVanish.total_vanished.remove(toVanish);
					updateHidden();
					toVanish.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Unvanished!");
					if(isOther)
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.RED + " Unvanished " + toVanish.getDisplayName() + "!");
					if(plugin.config.getConfig().getBoolean("vanishLog")) {
						showJoinMessage(toVanish, true);
					}
					toVanish.setCanPickupItems(true);
				}else {
					EasyVanish.total_vanished.add(toVanish); 
					updateHidden();
					toVanish.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished!");
					if(isOther)
						sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished " + toVanish.getDisplayName() + "!");
					if(plugin.config.getConfig().getBoolean("vanishLog")) {
						showQuitMessage(toVanish, true);
					}
					if(!plugin.config.getConfig().getBoolean("allowItemInteraction")) {
						toVanish.setCanPickupItems(false);
					}
				}
			}else {
				sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
			}
			return true;
		}else if(cmd.getName().equalsIgnoreCase(VANISH_LIST)) {
			if(sender.hasPermission("easyvanish.vanishlist") || sender.isOp()) {
				// Ops see both lists and a combined count; other permitted senders see only the
				// easy-vanished list.
				if(sender.isOp()) {
					// The combined count adds the two sizes, so a player in both collections is
					// counted twice.
					sender.sendMessage(EasyVanish.PREFIX + ChatColor.GOLD + " Found " + ChatColor.RED + (EasyVanish.easy_vanished.size() + EasyVanish.total_vanished.size()) + ChatColor.GOLD + " player(s) in vanish:");
					String msg1 = ChatColor.GOLD + "Found " + ChatColor.RED + EasyVanish.easy_vanished.size() + ChatColor.GOLD + " player(s) in " + ChatColor.YELLOW + "EasyVanish" + ChatColor.GOLD + ": " + ChatColor.YELLOW;
					int i = 0;
					for(Player easyV : EasyVanish.easy_vanished) {
						// The counter adds a comma only before the last name is reached: three
						// names give "a, b, c" with no trailing separator.
						i++; msg1+= easyV.getDisplayName();
						if(i != EasyVanish.easy_vanished.size())
							msg1+= ", ";
					}
					String msg2 = ChatColor.GOLD + "Found " + ChatColor.RED + EasyVanish.total_vanished.size() + ChatColor.GOLD + " player(s) in " + ChatColor.RED + "TotalVanish" + ChatColor.GOLD + ": " + ChatColor.YELLOW;
					int j = 0;
					for(Player totalV : EasyVanish.total_vanished) {
						j++; msg2+= totalV.getDisplayName();
						if(j != EasyVanish.total_vanished.size())
							msg2+= ", ";
					}
					
					sender.sendMessage(msg1);
					sender.sendMessage(msg2);
				}else {
					String msg = EasyVanish.PREFIX + ChatColor.GOLD + " Found " + ChatColor.RED + EasyVanish.easy_vanished.size() + ChatColor.GOLD + " player(s) in " + ChatColor.YELLOW + "EasyVanish" + ChatColor.GOLD + ": " + ChatColor.YELLOW;
					int i = 0;
					for(Player easyV : EasyVanish.easy_vanished) {
						i++; msg+= easyV.getDisplayName();
						if(i != EasyVanish.easy_vanished.size())
							msg+= ", ";
					}
					sender.sendMessage(msg);
				}
			}else {
				sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
			}
			return true;
		}
		
		// Returning false for an unhandled command name lets Bukkit show the command's usage text.
		return false;
	}
	
	/**
	 * Rebuilds visibility for every pair of online players: each viewer first sees everyone, then
	 * non-ops hide total-vanished players and, without easyvanish.vanish, easy-vanished ones too.
	 * Cost grows with the square of the online count.
	 */
	public void updateHidden() {
		for(Player p : Bukkit.getOnlinePlayers()) {
			for(Player p2 : Bukkit.getOnlinePlayers()) {
				p.showPlayer(plugin, p2);
			}
	
			// Ops skip all hiding, so they always see both kinds of vanished player.
			if(!p.isOp()) {
				for(Player tVanished : EasyVanish.total_vanished) {
					p.hidePlayer(plugin, tVanished);
				}
				// Viewers with the permission can see easy-vanished players, so only those without
				// it hide them.
				if(!p.hasPermission("easyvanish.vanish")) {
					for(Player eVanished : EasyVanish.easy_vanished) {
						p.hidePlayer(plugin, eVanished);
					}
				}else {
					// This runs after the total-vanish hides, so a player who is in both sets
					// is left hidden: non-ops never see totally vanished players.
					for(Player eVanished : EasyVanish.easy_vanished) {
						if(!EasyVanish.total_vanished.contains(eVanished))
							p.showPlayer(plugin, eVanished);
					}
				}
			} else {
				for(Player p2 : Bukkit.getOnlinePlayers()) {
					p.showPlayer(plugin, p2);
				}
			}
		}
	}
	
	/**
	 * Sends the configured quitMessage, with %player replaced by the display name and & colour
	 * codes translated, only to viewers who cannot see the player: non-ops for total vanish,
	 * players without easyvanish.vanish for easy vanish.
	 */
	private void showQuitMessage(Player p, boolean total) {
		String name = p.getDisplayName();
		
		String confMsg = plugin.config.getConfig().getString("quitMessage");
		confMsg = ChatColor.translateAlternateColorCodes('&', confMsg.replace("%player", name));
		
		for(Player viewer : Bukkit.getOnlinePlayers()) {
			// The viewer test follows updateHidden's hiding rules, so the fake message reaches
			// exactly the players for whom the target has just vanished.
			if((total && !viewer.isOp()) || (!total && !viewer.hasPermission("easyvanish.vanish"))) {
				viewer.sendMessage(confMsg);
			}
		}
	}
	
	/**
	 * Same as showQuitMessage but with joinMessage, sent when a player unvanishes to the viewers
	 * who regain sight of them.
	 */
	private void showJoinMessage(Player p, boolean total) {
		String name = p.getDisplayName();
		
		String confMsg = plugin.config.getConfig().getString("joinMessage");
		confMsg = ChatColor.translateAlternateColorCodes('&', confMsg.replace("%player", name));
		
		for(Player viewer : Bukkit.getOnlinePlayers()) {
			if((total && !viewer.isOp()) || (!total && !viewer.hasPermission("easyvanish.vanish"))) {
				viewer.sendMessage(confMsg);
			}
		}
	}
	
	/**
	 * Suggests completions only for the first argument; other commands or positions get an empty
	 * list.
	 */
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
		List<String> list = new ArrayList<String>();
		
		if(cmd.getName().equalsIgnoreCase(EASY_VANISH) && args.length == 1) {
			for(Player p : Bukkit.getOnlinePlayers()) {
				// Player names match case-insensitively by prefix: "st" offers both "Steve" and
				// "stan".
				if(sender.hasPermission("easyvanish.vanish") && p.getName().toLowerCase().startsWith(args[0].toLowerCase()))
					list.add(p.getName());
			}
			
			// Flags are offered in lower case, which onCommand still accepts because it compares
			// them ignoring case; each flag is shown only to senders allowed to run it.
			if(sender.hasPermission("easyvanish.vanish") && "-defaulteasyvanish".startsWith(args[0].toLowerCase()))
				list.add("-defaulteasyvanish");
			
			if(sender.isOp() && "-defaulttotalvanish".startsWith(args[0].toLowerCase()))
				list.add("-defaulttotalvanish");
			
			if(sender.hasPermission("easyvanish.reloadconfig") && "-reloadconfig".startsWith(args[0].toLowerCase()))
				list.add("-reloadconfig");
			
			if(sender.hasPermission("easyvanish.checkversion") && "-checkversion".startsWith(args[0].toLowerCase()))
				list.add("-checkversion");
			
			// Sorting merges the player names and flags into one alphabetical list.
			Collections.sort(list);
		}
		
		if(cmd.getName().equalsIgnoreCase(TOTAL_VANISH) && args.length == 1) {
			// Non-ops get no suggestions for totalvanish, matching the op-only command.
			if(sender.isOp()) {
				for(Player p : Bukkit.getOnlinePlayers()) {
					if(p.getName().toLowerCase().startsWith(args[0].toLowerCase()))
						list.add(p.getName());
				}
				Collections.sort(list);
			}else
				return list;
		}
		
		return list;
	}
}
