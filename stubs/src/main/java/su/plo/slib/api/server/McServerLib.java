/* Stand-in (stubs/): the game server as Plasmo Voice sees it. */
package su.plo.slib.api.server;

import java.util.UUID;

import su.plo.slib.api.server.entity.player.McServerPlayer;

/**
 * The game server's players.
 */
public interface McServerLib {

    /**
     * The online player, or null.
     */
    McServerPlayer getPlayerById(UUID playerUuid);
}
