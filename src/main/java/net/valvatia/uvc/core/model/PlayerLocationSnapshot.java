package net.valvatia.uvc.core.model;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable position of one player, as the spatial cache last saw it.
 */
public final class PlayerLocationSnapshot {

    private final UUID playerUuid;
    /**
     * Null when the player's world was unknown; such a snapshot is in range of nobody.
     */
    private final UUID worldUid;
    private final double x;
    private final double y;
    private final double z;

    public PlayerLocationSnapshot(@NotNull UUID playerUuid, @Nullable UUID worldUid, double x, double y, double z) {
        this.playerUuid = playerUuid;
        this.worldUid = worldUid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @NotNull
    public UUID getPlayerUuid() {
        return playerUuid;
    }

    @Nullable
    public UUID getWorldUid() {
        return worldUid;
    }

    /**
     * Squared distance to another snapshot. Snapshots in different worlds, or without a world, are
     * never in range of each other, so they are positive infinity apart.
     */
    public double distanceSquared(@NotNull PlayerLocationSnapshot other) {
        if (worldUid == null || !worldUid.equals(other.worldUid)) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
