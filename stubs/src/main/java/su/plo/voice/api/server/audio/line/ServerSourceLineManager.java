/* Stand-in (stubs/): the source lines of the Plasmo Voice server. */
package su.plo.voice.api.server.audio.line;

import java.util.Collection;
import java.util.Optional;

/**
 * The source lines, by name.
 */
public interface ServerSourceLineManager {

    Optional<ServerSourceLine> getLineByName(String name);

    Collection<ServerSourceLine> getLines();
}
