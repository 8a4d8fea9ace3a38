/* Stand-in (stubs/): a player as Simple Voice Chat knows it. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/**
 * A player on the server.
 */
public interface ServerPlayer {

    UUID getUuid();
}
