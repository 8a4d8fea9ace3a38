/* Stand-in (stubs/): a player's Simple Voice Chat client disconnects. */
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/**
 * Fired when a voice client disconnects.
 */
public class PlayerDisconnectedEvent {

    private final UUID playerUuid;

    public PlayerDisconnectedEvent(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }
}
