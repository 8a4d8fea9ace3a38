/* Stand-in (stubs/): a world, known by its id. */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A world; its id follows from its name, so it is the same on every start.
 */
public class World {

    private final UUID uid;

    public World(String name) {
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() {
        return uid;
    }
}
