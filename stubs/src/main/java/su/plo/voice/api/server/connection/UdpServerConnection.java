/* Stand-in (stubs/): one player's Plasmo Voice connection. */
package su.plo.voice.api.server.connection;

import su.plo.voice.api.server.player.VoiceServerPlayer;

/**
 * A connected voice client.
 */
public interface UdpServerConnection {

    VoiceServerPlayer getPlayer();
}
