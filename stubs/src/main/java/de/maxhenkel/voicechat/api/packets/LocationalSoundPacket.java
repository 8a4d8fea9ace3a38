/* Stand-in (stubs/): audio that a listener hears from a position. */
package de.maxhenkel.voicechat.api.packets;

/**
 * One frame of audio played as coming from a position.
 */
public interface LocationalSoundPacket {

    /**
     * Builds locational sound packets.
     */
    interface Builder<T extends Builder<T>> {
    }
}
