/*
 * Holds one captured audio packet in a form shared by both voice systems: sender, Opus bytes,
 * sequence number, whisper flag, distance, origin source and an optional world position. Instances
 * are made only through the nested Builder, whose build() passes itself to the private
 * constructor. That constructor rejects a missing sender, audio or source, and fills an unset
 * timestamp with the current time. All fields are final and read through getters, and isExpired
 * compares the stored timestamp with the clock to tell whether the packet is older than a given
 * age.
 */
package net.valvatia.uvc.api.model;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Universal representation of a captured microphone audio packet.
 * Provides a unified interface for Plasmo Voice and Simple Voice Chat packets.
 */
public final class UniversalVoicePacket {

    private final UUID senderUuid;
    /**
     * Stored as the same array the builder received, with no copy, and getOpusData returns that
     * array itself, so changing it after build changes the packet.
     */
    private final byte[] opusData;
    private final long sequenceNumber;
    private final boolean whispering;
    /**
     * Defaults to 0 when the builder never sets it; the constructor applies no range check.
     */
    private final float distance;
    private final VoiceSource source;
    /**
     * Null when no world was given; the coordinates below then hold whatever the builder had, 0.0
     * by default.
     */
    private final UUID worldUid;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis() in isExpired.
     */
    private final long timestamp;

    private UniversalVoicePacket(Builder builder) {
        // Null checks run here, so a builder missing sender, audio or source fails at build() with
        // a NullPointerException naming the field.
        this.senderUuid = Objects.requireNonNull(builder.senderUuid, "senderUuid cannot be null");
        this.opusData = Objects.requireNonNull(builder.opusData, "opusData cannot be null");
        this.sequenceNumber = builder.sequenceNumber;
        this.whispering = builder.whispering;
        this.distance = builder.distance;
        this.source = Objects.requireNonNull(builder.source, "source cannot be null");
        this.worldUid = builder.worldUid;
        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;
        // Any timestamp of 0 or below counts as unset: a builder that never calls timestamp(...)
        // keeps 0, and the packet is stamped with the time build() was called.
        this.timestamp = builder.timestamp > 0 ? builder.timestamp : System.currentTimeMillis();
    }

    public static Builder builder() {
        return new Builder();
    }

    @NotNull
    public UUID getSenderUuid() {
        return senderUuid;
    }

    @NotNull
    public byte[] getOpusData() {
        return opusData;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean isWhispering() {
        return whispering;
    }

    public float getDistance() {
        return distance;
    }

    @NotNull
    public VoiceSource getSource() {
        return source;
    }

    @Nullable
    public UUID getWorldUid() {
        return worldUid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Checks if this packet is older than the specified max age.
     */
    public boolean isExpired(long maxAgeMs) {
        // The comparison is strict. With maxAgeMs 100, a packet stamped 100 ms ago is not expired,
        // while one stamped 101 ms ago is.
        return System.currentTimeMillis() - timestamp > maxAgeMs;
    }

    @Override
    public String toString() {
        // Shows only the byte count of the audio and omits distance and timestamp. Coordinates are
        // rounded to one decimal using the default locale, so 12.345 prints as 12.3.
        return "UniversalVoicePacket{" +
                "sender=" + senderUuid +
                ", source=" + source +
                ", seq=" + sequenceNumber +
                ", bytes=" + opusData.length +
                ", whisper=" + whispering +
                ", world=" + worldUid +
                ", pos=(" + String.format("%.1f", x) + ", " + String.format("%.1f", y) + ", " + String.format("%.1f", z) + ")" +
                '}';
    }

    /**
     * Each setter overwrites one value and returns the same builder for chaining. build() may be
     * called again, each time producing a new packet that shares the current byte array.
     */
    public static final class Builder {
        private UUID senderUuid;
        private byte[] opusData;
        private long sequenceNumber;
        private boolean whispering;
        private float distance;
        private VoiceSource source;
        private UUID worldUid;
        private double x;
        private double y;
        private double z;
        private long timestamp;

        public Builder senderUuid(@NotNull UUID senderUuid) {
            this.senderUuid = senderUuid;
            return this;
        }

        public Builder opusData(@NotNull byte[] opusData) {
            this.opusData = opusData;
            return this;
        }

        public Builder sequenceNumber(long sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder whispering(boolean whispering) {
            this.whispering = whispering;
            return this;
        }

        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public Builder source(@NotNull VoiceSource source) {
            this.source = source;
            return this;
        }

        public Builder worldUid(@Nullable UUID worldUid) {
            this.worldUid = worldUid;
            return this;
        }

        /**
         * Sets all three coordinates together; if it is never called they stay 0.0.
         */
        public Builder position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public UniversalVoicePacket build() {
            return new UniversalVoicePacket(this);
        }
    }
}
