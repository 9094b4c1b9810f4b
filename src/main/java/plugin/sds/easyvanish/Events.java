/*
 * Listener that applies vanish state at login and logout and blocks some actions while a player is
 * in either vanish list. On join, default vanish entries in default_vanished.yml and logout flags
 * left by an earlier quit or disable both add the player to the lists, then
 * plugin.commands.updateHidden() is called. On quit, flags are written and the player is removed
 * from both lists. The config keys defaultVanishLog, allowItemInteraction and
 * allowEntityInteraction decide whether join and quit messages are hidden, and whether drops,
 * entity clicks and damage dealt are cancelled.
 */
package plugin.sds.easyvanish;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Events implements Listener {
	
	private EasyVanish plugin;
	
	public Events(EasyVanish plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		boolean defaultVanishLog = plugin.config.getConfig().getBoolean("defaultVanishLog");
		// The defaultTotalVanished and defaultEasyVanished sections must both exist in the file,
		// because getConfigurationSection returns null for a missing path. Keys are matched as
		// UUID strings, and the stored value must be true for the default to apply.
		for (String pUUID : plugin.default_vanished.getConfig().getConfigurationSection("defaultTotalVanished").getKeys(false)) {
			if (p.getUniqueId().toString().equals(pUUID) && (Boolean) plugin.default_vanished.get("defaultTotalVanished." + pUUID)) {
				EasyVanish.total_vanished.add(p);
				if (!defaultVanishLog) {
					e.setJoinMessage(null);
					p.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED +"TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished by default! (No join message was displayed ;) ) You can disable this in the config file.");
				} else {
					p.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED + "TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished by default! You can disable this in the config file.");
				}
			}
		}
		// Total vanish takes priority here: a player defaulted to total vanish is not also added
		// to the easy list by this block.
		if (!EasyVanish.total_vanished.contains(p)) {
			for (String pUUID : plugin.default_vanished.getConfig().getConfigurationSection("defaultEasyVanished").getKeys(false)) {
				if (p.getUniqueId().toString().equals(pUUID) && plugin.default_vanished.getConfig().getBoolean("defaultEasyVanished." + pUUID)) {
					EasyVanish.easy_vanished.add(p);
					if (!defaultVanishLog) {
						e.setJoinMessage(null);
						p.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW +"EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished by default! (No join message was displayed ;) ) You can disable this in the config file.");
					} else {
						p.sendMessage(ChatColor.GRAY + "[" + ChatColor.YELLOW + "EasyVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Vanished by default! You can disable this in the config file.");
					}
				}
			}
		}
		// Logout flags are checked after defaults, so a player can end up in both lists, while the
		// contains checks prevent duplicate entries. Unlike the default path, this branch hides
		// the join message regardless of defaultVanishLog. The flag is reset to false so it fires
		// only once.
		if (plugin.default_vanished.getConfig().contains("logoutEasyVanished." + p.getUniqueId()) && plugin.default_vanished.getConfig().getBoolean("logoutEasyVanished." + p.getUniqueId())) {
			plugin.default_vanished.put("logoutEasyVanished." + p.getUniqueId(), false);
			if (!EasyVanish.easy_vanished.contains(p)) {
				EasyVanish.easy_vanished.add(p);
			}
			e.setJoinMessage(null);
			p.sendMessage(EasyVanish.PREFIX + ChatColor.GREEN + " Auto-vanished because you logged out in vanish last time!");
		}
		if (plugin.default_vanished.getConfig().contains("logoutTotalVanished." + p.getUniqueId()) && plugin.default_vanished.getConfig().getBoolean("logoutTotalVanished." + p.getUniqueId())) {
			plugin.default_vanished.put("logoutTotalVanished." + p.getUniqueId(), false);
			if (!EasyVanish.total_vanished.contains(p)) {
				EasyVanish.total_vanished.add(p);
			}
			e.setJoinMessage(null);
			p.sendMessage(ChatColor.GRAY + "[" + ChatColor.RED +"TotalVanish" + ChatColor.GRAY + "]" + ChatColor.GREEN + " Auto-vanished because you logged out in vanish last time!");
		}
		plugin.commands.updateHidden();
	}
	
	@EventHandler
	public void onPlayerLeave(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		// The quit message is hidden only when defaultVanishLog is false, matching how the
		// default-vanish join path treats the join message.
		if (EasyVanish.easy_vanished.contains(p) || EasyVanish.total_vanished.contains(p)) {
			if (!plugin.config.getConfig().getBoolean("defaultVanishLog")) {
				e.setQuitMessage(null);
			}
		}
		if (EasyVanish.easy_vanished.contains(p)) {
			plugin.default_vanished.put("logoutEasyVanished." + p.getUniqueId(), true);
		}
		if (EasyVanish.total_vanished.contains(p)) {
			plugin.default_vanished.put("logoutTotalVanished." + p.getUniqueId(), true);
		}
		// Removal comes after the flags are written, and the next join reads those flags to
		// restore membership.
		EasyVanish.easy_vanished.remove(p);
		EasyVanish.total_vanished.remove(p);
		plugin.commands.updateHidden();
	}
	
	@EventHandler
	public void onItemDropped(PlayerDropItemEvent e) {
		Player p = e.getPlayer();
		if (EasyVanish.easy_vanished.contains(p) || EasyVanish.total_vanished.contains(p)) {
			// getBoolean returns false for a missing key, so drops by vanished players are blocked
			// unless allowItemInteraction is set to true.
			if (!plugin.config.getConfig().getBoolean("allowItemInteraction")) {
				e.setCancelled(true);
			}
		}
	}
	
	@EventHandler
	public void onEntityInteraction(PlayerInteractEntityEvent e) {
		Player p = e.getPlayer();
		if (EasyVanish.easy_vanished.contains(p) || EasyVanish.total_vanished.contains(p)) {
			if (!plugin.config.getConfig().getBoolean("allowEntityInteraction")) {
				e.setCancelled(true);
			}
		}
	}
	
	/**
	 * Only damage dealt by a vanished player is cancelled, and it uses the same
	 * allowEntityInteraction key as entity clicks. Damage taken by a vanished player is left
	 * untouched.
	 */
	@EventHandler
	public void onEntityDmg(EntityDamageByEntityEvent e) {
		if (e.getDamager() instanceof Player) {
			Player damager = (Player) e.getDamager();
			if (EasyVanish.easy_vanished.contains(damager) || EasyVanish.total_vanished.contains(damager)) {
				if (!plugin.config.getConfig().getBoolean("allowEntityInteraction")) {
					e.setCancelled(true);
				}
			}
		}
	}
}
