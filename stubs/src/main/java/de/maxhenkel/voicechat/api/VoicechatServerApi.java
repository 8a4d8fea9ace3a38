/* Stand-in (stubs/): Simple Voice Chat's server-side API. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

/**
 * The server side of Simple Voice Chat.
 */
public interface VoicechatServerApi extends VoicechatApi {

    /**
     * The player's voice connection, or null when the player is not connected.
     */
    VoicechatConnection getConnectionOf(UUID playerUuid);

    /**
     * Plays the audio to the connection's player as coming from the packet's entity.
     */
    void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet);
}
