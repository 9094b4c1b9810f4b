// Stand-in for the server API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {

	public PlayerInteractEntityEvent(Player player) {
		super(player);
	}
}
