/* Stand-in (stubs/): a player on the server; standin.server.StandInPlayer implements it. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;

/**
 * A player who is or was online.
 */
public interface Player extends CommandSender {

    UUID getUniqueId();

    /**
     * A copy of where the player stands.
     */
    Location getLocation();

    boolean isOnline();

    /**
     * Shows particles to this player alone.
     */
    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
}
