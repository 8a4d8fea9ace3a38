package net.valvatia.uvc.provider.svc;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Minimal implementation of EntitySoundPacket, used when the
 * SVC implementation classes cannot be loaded.
 */
public class SimpleEntitySoundPacket implements EntitySoundPacket {

    /**
     * Data holder for one entity frame; the arrays and strings are stored and returned as given.
     */
    private final UUID entityUuid;
    private final UUID channelId;
    private final byte[] opusEncodedData;
    private final long sequenceNumber;
    private final boolean whispering;
    private final float distance;
    private final String category;

    /**
     * Creates a new entity sound packet.
     *
     * @param entityUuid the entity UUID (sender's UUID)
     * @param channelId the audio channel ID
     * @param opusEncodedData the Opus-encoded audio data
     * @param sequenceNumber the packet sequence number
     * @param whispering whether this is whispered audio
     * @param distance the audio distance
     * @param category the audio category (may be null)
     */
    public SimpleEntitySoundPacket(
            @NotNull UUID entityUuid,
            @NotNull UUID channelId,
            @NotNull byte[] opusEncodedData,
            long sequenceNumber,
            boolean whispering,
            float distance,
            @Nullable String category) {
        this.entityUuid = entityUuid;
        this.channelId = channelId;
        // The array is kept by reference, so changes the caller makes later show through the
        // getter.
        this.opusEncodedData = opusEncodedData;
        this.sequenceNumber = sequenceNumber;
        this.whispering = whispering;
        this.distance = distance;
        this.category = category;
    }

    @Override
    public UUID getEntityUuid() {
        return entityUuid;
    }

    @Override
    public boolean isWhispering() {
        return whispering;
    }

    @Override
    public float getDistance() {
        return distance;
    }

    @Override
    public UUID getChannelId() {
        return channelId;
    }

    @Override
    public UUID getSender() {
        // Sender and entity are the same UUID in this implementation.
        return entityUuid;
    }

    @Override
    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public EntitySoundPacket toEntitySoundPacket(UUID entityUuid, boolean whispering) {
        // Keeps channel, audio, sequence, distance and category; only the entity and whisper flag
        // are replaced.
        return new SimpleEntitySoundPacket(
                entityUuid, channelId, opusEncodedData, sequenceNumber,
                whispering, distance, category
        );
    }

    /**
     * {@inheritDoc}
     * <p>Not supported in this minimal implementation.</p>
     */
    @Override
    public LocationalSoundPacket toLocationalSoundPacket(Position position) {
        // Return null - locational packets not supported in minimal implementation
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>Not supported in this minimal implementation.</p>
     */
    @Override
    public StaticSoundPacket toStaticSoundPacket() {
        // Return null - static packets not supported in minimal implementation
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>Not supported in this minimal implementation.</p>
     */
    @Override
    public EntitySoundPacket.Builder<?> entitySoundPacketBuilder() {
        // Return null - builder pattern not supported in minimal implementation
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>Not supported in this minimal implementation.</p>
     */
    @Override
    public LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder() {
        // Return null - builder pattern not supported in minimal implementation
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>Not supported in this minimal implementation.</p>
     */
    @Override
    public StaticSoundPacket.Builder<?> staticSoundPacketBuilder() {
        // Return null - builder pattern not supported in minimal implementation
        return null;
    }
}
