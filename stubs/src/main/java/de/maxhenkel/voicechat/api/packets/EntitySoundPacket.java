/* Stand-in (stubs/): audio that a listener hears from an entity. */
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

/**
 * One frame of audio played as coming from an entity.
 */
public interface EntitySoundPacket {

    UUID getEntityUuid();

    boolean isWhispering();

    float getDistance();

    UUID getChannelId();

    UUID getSender();

    byte[] getOpusEncodedData();

    long getSequenceNumber();

    String getCategory();

    EntitySoundPacket toEntitySoundPacket(UUID entityUuid, boolean whispering);

    LocationalSoundPacket toLocationalSoundPacket(Position position);

    StaticSoundPacket toStaticSoundPacket();

    Builder<?> entitySoundPacketBuilder();

    LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder();

    StaticSoundPacket.Builder<?> staticSoundPacketBuilder();

    /**
     * Builds entity sound packets.
     */
    interface Builder<T extends Builder<T>> {
    }
}
