package net.valvatia.uvc.provider.svc;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.provider.VoiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Voice provider implementation for Simple Voice Chat.
 *
 * <p>This provider sends audio via SVC's EntitySoundPacket
 * to each connected recipient.
 */
public class SimpleVoiceChatProvider implements VoiceProvider {

    public static final String ID = "simple_voice_chat";
    public static final String DISPLAY_NAME = "Simple Voice Chat";

    /**
     * Filled by plugin connect events and by fallback lookups in isPlayerConnected.
     */
    private final Set<UUID> connectedPlayers = ConcurrentHashMap.newKeySet();

    private volatile VoicechatServerApi serverApi;

    /**
     * Follows whether setServerApi got a non-null API; cleared by shutdown.
     */
    private volatile boolean available = false;

    /**
     * Both distances are in blocks, used when a packet gives no positive distance.
     */
    private volatile float defaultDistance = 32.0f;
    private volatile float whisperDistance = 8.0f;


    /**
     * Sets the Voice Chat server API reference.
     * Called by {@link SimpleVoiceChatPlugin} during initialization.
     *
     * @param api the server API
     */
    public void setServerApi(@Nullable VoicechatServerApi api) {
        this.serverApi = api;
        this.available = (api != null);
    }


    /**
     * Configures audio distances.
     *
     * @param defaultDistance default voice distance in blocks
     * @param whisperDistance whisper distance in blocks
     */
    public void setDistances(float defaultDistance, float whisperDistance) {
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
        return VoiceSource.SIMPLE_VOICE_CHAT;
    }

    @Override
    public boolean isAvailable() {
        return available && serverApi != null;
    }

    @Override
    public void initialize() {
        // Server-side initialization is handled by the plugin
    }

    @Override
    public void shutdown() {
        this.available = false;
        this.serverApi = null;
        connectedPlayers.clear();
    }

    // Cached reflection initialization flag
    private static volatile boolean reflectionInitialized = false;
    /**
     * Both stay null if either class or constructor is missing, which triggers the fallback
     * packet.
     */
    private static volatile Constructor<?> pspConstructor;
    private static volatile Constructor<?> espiConstructor;

    /**
     * Resolves and caches the SVC implementation constructors used to build EntitySoundPackets.
     *
     * <p>Two classes are needed:
     * <ol>
     *   <li>PlayerSoundPacket: (UUID, UUID, byte[], long, boolean, float, String)</li>
     *   <li>EntitySoundPacketImpl: (PlayerSoundPacket) — wraps a PlayerSoundPacket</li>
     * </ol>
     */
    private static void initReflection() {
        // Double-checked lock: the volatile flag makes lookups run once per class loader, even on
        // failure.
        if (reflectionInitialized) return;
        synchronized (SimpleVoiceChatProvider.class) {
            if (reflectionInitialized) return;
            try {
                Class<?> psp = Class.forName("de.maxhenkel.voicechat.voice.common.PlayerSoundPacket");
                pspConstructor = psp.getConstructor(UUID.class, UUID.class, byte[].class, long.class,
                        boolean.class, float.class, String.class);
                
                Class<?> espi = Class.forName("de.maxhenkel.voicechat.plugins.impl.packets.EntitySoundPacketImpl");
                espiConstructor = espi.getConstructor(psp);
            } catch (Throwable t) {
            }
            // Marked as done even on failure, so a missing class is never looked up again.
            reflectionInitialized = true;
        }
    }

    /**
     * Creates an EntitySoundPacket via the SVC implementation constructors.
     * Falls back to a custom implementation if they are not available.
     */
    private EntitySoundPacket createEntitySoundPacket(
            UUID channelId, UUID entityUuid, byte[] opusData,
            long sequenceNumber, boolean whispering, float distance) {

        initReflection();
        // Both constructors are needed because the implementation wraps the sound packet.
        if (pspConstructor != null && espiConstructor != null) {
            try {
                // Category is passed as null, as in the fallback.
                Object psp = pspConstructor.newInstance(channelId, entityUuid, opusData, sequenceNumber, whispering, distance, null);
                return (EntitySoundPacket) espiConstructor.newInstance(psp);
            } catch (Throwable t) {
            }
        }

        // Fallback: Use our own implementation of EntitySoundPacket
        return new SimpleEntitySoundPacket(
            entityUuid, // Sender is the entity
            channelId,
            opusData,
            sequenceNumber,
            whispering,
            distance,
            null
        );
    }

    @Override
    public void sendVoice(@NotNull UniversalVoicePacket packet, @NotNull Set<UUID> recipients) {
        VoicechatServerApi api = this.serverApi;
        if (api == null || recipients.isEmpty()) {
            return;
        }

        UUID senderUuid = packet.getSenderUuid();
        byte[] opusData = packet.getOpusData();
        long sequenceNumber = packet.getSequenceNumber();
        boolean whispering = packet.isWhispering();

        // Whisper overrides everything; otherwise a positive packet distance wins over the
        // default. For example, 0 with no whisper gives 32.
        float maxDistance = whispering
                ? whisperDistance
                : (packet.getDistance() > 0 ? packet.getDistance() : defaultDistance);

        // Use the sender's UUID as the channel ID
        UUID channelId = senderUuid;

        // Built once and shared by every recipient.
        EntitySoundPacket soundPacket = createEntitySoundPacket(
                channelId, senderUuid, opusData, sequenceNumber, whispering, maxDistance
        );

        // Send to specific recipients
        for (UUID recipientUuid : recipients) {
            VoicechatConnection connection = api.getConnectionOf(recipientUuid);
            if (connection == null) {
                // Recipients without an SVC connection are skipped without tracking.
                continue;  // Recipient not connected to SVC
            }

            try {
                // A send failure for one recipient does not stop delivery to the others.
                api.sendEntitySoundPacketTo(connection, soundPacket);
            } catch (Exception e) {
            }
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
    }

    @Override
    @NotNull
    public Set<UUID> getConnectedPlayers() {
        return Collections.unmodifiableSet(connectedPlayers);
    }

    @Override
    public boolean isPlayerConnected(@NotNull UUID playerUuid) {
        if (connectedPlayers.contains(playerUuid)) {
            return true;
        }

        // Fall back to asking the voice chat server directly
        VoicechatServerApi api = this.serverApi;
        if (api != null) {
            VoicechatConnection connection = api.getConnectionOf(playerUuid);
            if (connection != null) {
                // Caches a connection found directly, so the next check skips the API call.
                connectedPlayers.add(playerUuid);
                return true;
            }
        }

        return false;
    }
}
