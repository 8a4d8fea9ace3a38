/* Stand-in (stubs/): a Plasmo Voice source line, such as proximity. */
package su.plo.voice.api.server.audio.line;

import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.voice.api.server.audio.source.ServerEntitySource;

/**
 * A named line that audio sources belong to.
 */
public interface ServerSourceLine {

    String getName();

    /**
     * A source whose audio comes from the player.
     */
    ServerEntitySource createEntitySource(McServerPlayer player, boolean stereo);
}
