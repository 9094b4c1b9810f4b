// Stand-in for the server API: a player, with whom they can see and whether they pick up items.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player implements Entity, CommandSender {

	private final Server server;
	private final String name;
	private final Set<String> permissions = new HashSet<>();
	private final Set<Player> hidden = new HashSet<>();
	private boolean op;
	private boolean canPickupItems = true;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	/** The same name always gives the same UUID, as on a server in offline mode. */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public boolean isOnline() {
		return server.isOnline(this);
	}

	@Override
	public void sendMessage(String message) {
		server.print(name + ": " + message);
	}

	@Override
	public boolean hasPermission(String name) {
		return op || permissions.contains(name);
	}

	public void addPermission(String name) {
		permissions.add(name);
	}

	@Override
	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void showPlayer(Plugin plugin, Player player) {
		hidden.remove(player);
	}

	/**
	 * Ignores the plug-in argument. Bukkit tracks hiding per plug-in, so a player stays hidden
	 * until every plug-in that hid them shows them again.
	 */
	public void hidePlayer(Plugin plugin, Player player) {
		hidden.add(player);
	}

	public boolean canSee(Player player) {
		return !hidden.contains(player);
	}

	public boolean getCanPickupItems() {
		return canPickupItems;
	}

	public void setCanPickupItems(boolean pickup) {
		canPickupItems = pickup;
	}
}
