/*
 * Holds the latest position snapshot for each player, keyed by player UUID, in a concurrent map so
 * updates and lookups can come from different threads; each update replaces the previous snapshot
 * outright.
 */
package net.valvatia.uvc.core.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.valvatia.uvc.core.model.PlayerLocationSnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerSpatialCache {

    private final Map<UUID, PlayerLocationSnapshot> cache = new ConcurrentHashMap<>();

    public void updateLocation(@NotNull UUID playerUuid, @Nullable UUID worldUid, double x, double y, double z) {
        cache.put(playerUuid, new PlayerLocationSnapshot(playerUuid, worldUid, x, y, z));
    }

    public void updateLocation(@NotNull PlayerLocationSnapshot snapshot) {
        cache.put(snapshot.getPlayerUuid(), snapshot);
    }

    /**
     * Returns null for players never updated or already removed; the router then falls back to
     * packet coordinates or skips them.
     */
    @Nullable
    public PlayerLocationSnapshot getLocation(@NotNull UUID playerUuid) {
        return cache.get(playerUuid);
    }

    public void removePlayer(@NotNull UUID playerUuid) {
        cache.remove(playerUuid);
    }

    public void clear() {
        cache.clear();
    }

    public int size() {
        return cache.size();
    }
}
