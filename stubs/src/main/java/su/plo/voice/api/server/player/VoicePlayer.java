/* Stand-in (stubs/): a player as Plasmo Voice knows it. */
package su.plo.voice.api.server.player;

import su.plo.slib.api.server.entity.player.McServerPlayer;

/**
 * A voice player and the game player behind it.
 */
public interface VoicePlayer {

    McServerPlayer getInstance();
}
