/* Stand-in (stubs/): the players of the Plasmo Voice server. */
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

/**
 * The online players, by id.
 */
public interface VoiceServerPlayerManager {

    Optional<VoiceServerPlayer> getPlayerById(UUID playerUuid);
}
