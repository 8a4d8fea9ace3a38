/* Stand-in (stubs/): a player's Simple Voice Chat client connects. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/**
 * Fired when a voice client connects.
 */
public class PlayerConnectedEvent {

    private final VoicechatConnection connection;

    public PlayerConnectedEvent(VoicechatConnection connection) {
        this.connection = connection;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }
}
