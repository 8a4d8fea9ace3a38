/* Stand-in (stubs/): a world, known by name and id. */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A world; its id follows from its name, so it is the same on every start.
 */
public class World {

    private final String name;
    private final UUID uid;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }
}
