/* Stand-in (stubs/): audio that a listener hears with no direction. */
package de.maxhenkel.voicechat.api.packets;

/**
 * One frame of audio played with no direction.
 */
public interface StaticSoundPacket {

    /**
     * Builds static sound packets.
     */
    interface Builder<T extends Builder<T>> {
    }
}
