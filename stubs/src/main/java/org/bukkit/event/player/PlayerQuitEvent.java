/* Stand-in (stubs/): a player leaves the server. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Fired when a player leaves.
 */
public class PlayerQuitEvent {

    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
