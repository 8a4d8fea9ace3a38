package net.valvatia.uvc.provider.pv;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.provider.VoiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.player.VoiceServerPlayer;

/**
 * Voice provider implementation for Plasmo Voice.
 *
 * <p>Note: This provider is designed to run on the SERVER side where Plasmo Voice
 * server API is available. It relies on events from {@link PlasmoVoiceAddon}
 * to know which players have the mod without needing client-side detection.
 */
public class PlasmoVoiceProvider implements VoiceProvider {

    public static final String ID = "plasmo_voice";
    public static final String DISPLAY_NAME = "Plasmo Voice";

    /**
     * Players reported by UDP connect events, or found later with voice chat by isPlayerConnected.
     */
    private final Set<UUID> connectedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * One entity source per sender, kept until that sender disconnects or shutdown runs.
     */
    private final Map<UUID, ServerEntitySource> entitySources = new ConcurrentHashMap<>();

    private volatile PlasmoVoiceServer voiceServer;
    private volatile ServerSourceLine proximityLine;

    /**
     * Both distances are in blocks; defaults of 32 and 8 apply until setDistances is called.
     */
    private volatile short defaultDistance = 32;
    private volatile short whisperDistance = 8;


    /**
     * Sets the Plasmo Voice server reference.
     *
     * @param server the server instance
     */
    public void setVoiceServer(@Nullable PlasmoVoiceServer server) {
        this.voiceServer = server;
        // Prefers the line named "proximity"; otherwise takes the first line, or null when none
        // exist.
        if (server != null) {
            // Try to get proximity line by name, fall back to any first line if not found
            this.proximityLine = server.getSourceLineManager()
                    .getLineByName("proximity")
                    .orElseGet(() -> server.getSourceLineManager()
                            .getLines()
                            .stream()
                            .findFirst()
                            .orElse(null));
        } else {
            this.proximityLine = null;
        }
    }

    /**
     * Gets the proximity source line, attempting to resolve it if not yet initialized.
     *
     * @return the proximity line, or null
     */
    @Nullable
    public ServerSourceLine getProximityLine() {
        // A null line is looked up again on every call, so lines registered later are picked up.
        if (proximityLine != null) return proximityLine;
        PlasmoVoiceServer server = this.voiceServer;
        if (server != null) {
            this.proximityLine = server.getSourceLineManager()
                    .getLineByName("proximity")
                    .orElseGet(() -> server.getSourceLineManager()
                            .getLines()
                            .stream()
                            .findFirst()
                            .orElse(null));
        }
        return proximityLine;
    }


    /**
     * Configures distances for audio.
     *
     * @param defaultDistance default voice distance
     * @param whisperDistance whisper distance
     */
    public void setDistances(short defaultDistance, short whisperDistance) {
        this.defaultDistance = defaultDistance;
        this.whisperDistance = whisperDistance;
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    @NotNull
    public VoiceSource getVoiceSource() {
        return VoiceSource.PLASMO_VOICE;
    }

    @Override
    public boolean isAvailable() {
        // True only once a server is set and some source line can be resolved.
        return voiceServer != null && getProximityLine() != null;
    }

    @Override
    public void initialize() {
        // Server-side initialization is handled by PlasmoVoiceAddon
    }

    @Override
    public void shutdown() {
        this.voiceServer = null;
        this.proximityLine = null;
        connectedPlayers.clear();
        entitySources.clear();
    }

    @Override
    public void sendVoice(@NotNull UniversalVoicePacket packet, @NotNull Set<UUID> recipients) {
        PlasmoVoiceServer server = this.voiceServer;
        ServerSourceLine line = getProximityLine();

        if (server == null || line == null || recipients.isEmpty()) {
            return;
        }

        UUID senderUuid = packet.getSenderUuid();
        byte[] opusData = packet.getOpusData();
        long sequenceNumber = packet.getSequenceNumber();

        // Whisper overrides everything; otherwise a positive packet distance, cast to short, wins
        // over the default. A distance of 40.7 becomes 40.
        short maxDistance = packet.isWhispering()
                ? this.whisperDistance
                : (packet.getDistance() > 0 ? (short) packet.getDistance() : this.defaultDistance);

        // The entity source needs a live player; a sender not on this server is dropped.
        McServerPlayer mcPlayer = server.getMinecraftServer().getPlayerById(senderUuid);
        if (mcPlayer == null) {
            return;
        }

        try {
            // A null from the factory stores no mapping, so creation is retried on the next frame.
            ServerEntitySource source = entitySources.computeIfAbsent(senderUuid, uuid -> {
                try {
                    return line.createEntitySource(mcPlayer, false);
                } catch (Exception e) {
                    return null;
                }
            });

            if (source != null) {
                // Encrypt the payload with the server's default encryption when present
                byte[] payloadToSend = opusData;
                // Outbound audio is encrypted the same way inbound audio was decrypted; if
                // encryption fails, plain data is sent.
                if (server.getDefaultEncryption() != null && opusData != null) {
                    try {
                        payloadToSend = server.getDefaultEncryption().encrypt(opusData);
                    } catch (Throwable t) {
                    }
                }
                // The recipients set only gates the empty check; delivery follows the source's own
                // distance rules.
                source.sendAudioFrame(payloadToSend, sequenceNumber, maxDistance);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tracks a player connecting.
     *
     * @param playerUuid the player's UUID
     */
    public void trackPlayerConnected(@NotNull UUID playerUuid) {
        connectedPlayers.add(playerUuid);
    }

    /**
     * Tracks a player disconnecting.
     *
     * @param playerUuid the player's UUID
     */
    public void trackPlayerDisconnected(@NotNull UUID playerUuid) {
        connectedPlayers.remove(playerUuid);
        // Dropping the source makes the next frame from this UUID create a new one.
        entitySources.remove(playerUuid);
    }

    @Override
    @NotNull
    public Set<UUID> getConnectedPlayers() {
        // A read-only live view that reflects later connects and disconnects.
        return Collections.unmodifiableSet(connectedPlayers);
    }

    @Override
    public boolean isPlayerConnected(@NotNull UUID playerUuid) {
        if (connectedPlayers.contains(playerUuid)) {
            return true;
        }

        // Check the voice server directly in case we missed an event or sync is delayed
        PlasmoVoiceServer server = this.voiceServer;
        if (server != null) {
            // Tries the server's own player list when a connect event was missed, and caches a hit
            // in connectedPlayers.
            VoiceServerPlayer player = server.getPlayerManager().getPlayerById(playerUuid).orElse(null);
            if (player != null && player.hasVoiceChat()) {
                connectedPlayers.add(playerUuid);
                return true;
            }
        }

        return false;
    }
}
