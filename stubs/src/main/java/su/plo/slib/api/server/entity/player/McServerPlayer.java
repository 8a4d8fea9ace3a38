/* Stand-in (stubs/): a game player as Plasmo Voice sees it. */
package su.plo.slib.api.server.entity.player;

import java.util.UUID;

import su.plo.slib.api.server.position.ServerPos3d;

/**
 * A game player and where the player stands.
 */
public interface McServerPlayer {

    UUID getUuid();

    ServerPos3d getServerPosition();
}
