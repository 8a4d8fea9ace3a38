/*
 * Keeps per-player hearing radii that override the configured default, clamped to the range 4 to
 * 48. Text input is turned into a number by parseDistance, and values are stored through
 * setDistance, which bulk loads also use; the router reads them back through getCustomDistance.
 */
package net.valvatia.uvc.core.distance;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PlayerDistanceManager {

    public static final float MIN_DISTANCE = 4.0f;
    public static final float MAX_DISTANCE = 48.0f;
    public static final float DEFAULT_NORMAL = 32.0f;
    public static final float DEFAULT_WHISPER = 8.0f;
    public static final float DEFAULT_LOUD = 48.0f;

    /**
     * Only players with a chosen distance have an entry; a missing entry means the radius comes
     * from elsewhere.
     */
    private final Map<UUID, Float> customDistances = new ConcurrentHashMap<>();

    public Optional<Float> getCustomDistance(@NotNull UUID playerUuid) {
        return Optional.ofNullable(customDistances.get(playerUuid));
    }

    public float setDistance(@NotNull UUID playerUuid, float distance) {
        // For example, 100 becomes 48, 1 becomes 4 and 20 stays 20; the clamped value is returned
        // so callers can report what was actually stored.
        float clamped = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, distance));
        customDistances.put(playerUuid, clamped);
        return clamped;
    }

    /**
     * Named presets map to the default constants; any other text is parsed as a float and returned
     * unclamped, and unparsable text gives an empty result.
     */
    public Optional<Float> parseDistance(@NotNull String input) {
        String trimmed = input.trim().toLowerCase();
        switch (trimmed) {
            case "whisper":
            case "bisik":
                return Optional.of(DEFAULT_WHISPER);
            case "normal":
            case "default":
                return Optional.of(DEFAULT_NORMAL);
            case "loud":
            case "shout":
            case "teriak":
                return Optional.of(DEFAULT_LOUD);
            default:
                try {
                    return Optional.of(Float.parseFloat(trimmed));
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
        }
    }

    public void resetDistance(@NotNull UUID playerUuid) {
        customDistances.remove(playerUuid);
    }

    public void loadDistances(@NotNull Map<UUID, Float> data) {
        // Clears first, so the map ends up matching the given data, except that null values are
        // skipped and out-of-range values are clamped.
        customDistances.clear();
        for (Map.Entry<UUID, Float> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                setDistance(entry.getKey(), entry.getValue());
            }
        }
    }

    @NotNull
    public Map<UUID, Float> getAllDistances() {
        return Map.copyOf(customDistances);
    }
}
