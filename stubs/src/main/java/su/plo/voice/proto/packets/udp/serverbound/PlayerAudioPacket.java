/* Stand-in (stubs/): audio that a Plasmo Voice client sends. */
package su.plo.voice.proto.packets.udp.serverbound;

/**
 * One encrypted frame of a player's audio, with the distance the player speaks at.
 */
public class PlayerAudioPacket {

    private final long sequenceNumber;
    private final byte[] data;
    private final short distance;

    public PlayerAudioPacket(long sequenceNumber, byte[] data, short distance) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.distance = distance;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    public short getDistance() {
        return distance;
    }
}
