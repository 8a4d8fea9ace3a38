/* Stand-in (stubs/): a player's microphone sends audio to Simple Voice Chat. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/**
 * Fired for each microphone packet; cancelling it stops Simple Voice Chat from forwarding it.
 */
public class MicrophonePacketEvent {

    private final VoicechatConnection senderConnection;
    private final MicrophonePacket packet;
    private boolean cancelled;

    public MicrophonePacketEvent(VoicechatConnection senderConnection, MicrophonePacket packet) {
        this.senderConnection = senderConnection;
        this.packet = packet;
    }

    public VoicechatConnection getSenderConnection() {
        return senderConnection;
    }

    public MicrophonePacket getPacket() {
        return packet;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
