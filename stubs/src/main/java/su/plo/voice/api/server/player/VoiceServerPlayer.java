/* Stand-in (stubs/): a player on the Plasmo Voice server. */
package su.plo.voice.api.server.player;

/**
 * A player on the server, with or without a voice client.
 */
public interface VoiceServerPlayer extends VoicePlayer {

    boolean hasVoiceChat();
}
