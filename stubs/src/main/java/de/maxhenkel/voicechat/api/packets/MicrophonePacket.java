/* Stand-in (stubs/): audio from a player's microphone. */
package de.maxhenkel.voicechat.api.packets;

/**
 * One frame of microphone audio.
 */
public class MicrophonePacket {

    private final byte[] opusEncodedData;
    private final boolean whispering;

    public MicrophonePacket(byte[] opusEncodedData, boolean whispering) {
        this.opusEncodedData = opusEncodedData;
        this.whispering = whispering;
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }

    public boolean isWhispering() {
        return whispering;
    }
}
