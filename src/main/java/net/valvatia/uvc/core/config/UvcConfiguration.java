/*
 * Immutable settings object that the router reads for each packet. The constructor replaces
 * out-of-range numbers with built-in fallbacks, so the getters never return a non-positive
 * distance or age.
 */
package net.valvatia.uvc.core.config;

import net.valvatia.uvc.core.conflict.DualClientMode;

import org.jetbrains.annotations.NotNull;

public final class UvcConfiguration {

    private final boolean enabled;
    private final double defaultDistance;
    private final double whisperDistance;
    private final DualClientMode dualClientMode;
    private final boolean debugLogging;
    private final long maxPacketAgeMs;

    public UvcConfiguration(
            boolean enabled,
            double defaultDistance,
            double whisperDistance,
            @NotNull DualClientMode dualClientMode,
            boolean debugLogging,
            long maxPacketAgeMs
    ) {
        this.enabled = enabled;
        // Any non-positive value, zero included, falls back: 0 or -5 becomes 32.0 here, and a
        // whisper distance of 0 becomes 8.0 on the next line.
        this.defaultDistance = defaultDistance > 0 ? defaultDistance : 32.0;
        this.whisperDistance = whisperDistance > 0 ? whisperDistance : 8.0;
        this.dualClientMode = dualClientMode;
        this.debugLogging = debugLogging;
        // A maximum age of 0 or less becomes 100 ms.
        this.maxPacketAgeMs = maxPacketAgeMs > 0 ? maxPacketAgeMs : 100L;
    }

    /**
     * Uses the same numbers as the constructor's fallbacks, with routing on, debug logging off and
     * dual-client conflicts resolved in favour of the PV source.
     */
    public static UvcConfiguration defaultConfiguration() {
        return new UvcConfiguration(
                true,
                32.0,
                8.0,
                DualClientMode.PV,
                false,
                100L
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getDefaultDistance() {
        return defaultDistance;
    }

    public double getWhisperDistance() {
        return whisperDistance;
    }

    @NotNull
    public DualClientMode getDualClientMode() {
        return dualClientMode;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public long getMaxPacketAgeMs() {
        return maxPacketAgeMs;
    }
}
