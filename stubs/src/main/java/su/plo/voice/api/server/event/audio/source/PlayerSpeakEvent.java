/* Stand-in (stubs/): a Plasmo Voice player speaks. */
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * Fired for each audio packet; cancelling it stops Plasmo Voice from sending it on.
 */
public class PlayerSpeakEvent {

    private final VoiceServerPlayer player;
    private final PlayerAudioPacket packet;
    private boolean cancelled;

    public PlayerSpeakEvent(VoiceServerPlayer player, PlayerAudioPacket packet) {
        this.player = player;
        this.packet = packet;
    }

    public VoiceServerPlayer getPlayer() {
        return player;
    }

    public PlayerAudioPacket getPacket() {
        return packet;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
