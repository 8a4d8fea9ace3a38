/* Stand-in (stubs/): one player's Simple Voice Chat connection. */
package de.maxhenkel.voicechat.api;

/**
 * A connected voice client.
 */
public interface VoicechatConnection {

    ServerPlayer getPlayer();
}
