package net.valvatia.uvc.provider.svc;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.router.VoiceRouter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Voice Chat plugin for UVC integration.
 *
 * <p>This plugin runs inside the Simple Voice Chat server and:
 * <ul>
 *   <li>Listens for microphone packets from players</li>
 *   <li>Creates UVC packets and routes to other providers</li>
 *   <li>Tracks player connections in the provider</li>
 * </ul>
 */
public class SimpleVoiceChatPlugin implements VoicechatPlugin {

    /**
     * Matches the Plasmo Voice addon id.
     */
    public static final String PLUGIN_ID = "universal_voice_connector";

    private final SimpleVoiceChatProvider provider;
    private final Supplier<VoiceRouter> routerSupplier;
    private final BiPredicate<UUID, VoiceSource> packetFilter;
    /**
     * Null means no per-player distance, so receivers use their defaults.
     */
    private final Function<UUID, Float> distanceLookup;

    /** Per-user sequence counters for UVC packets */
    private final Map<UUID, AtomicLong> sequenceCounters = new ConcurrentHashMap<>();

    /**
     * Creates a new Voice Chat plugin.
     *
     * @param provider the Voice Chat provider
     * @param routerSupplier supplier for the VoiceRouter
     * @param packetFilter filter for routing decisions
     */
    public SimpleVoiceChatPlugin(
            @NotNull SimpleVoiceChatProvider provider,
            @NotNull Supplier<VoiceRouter> routerSupplier,
            @NotNull BiPredicate<UUID, VoiceSource> packetFilter) {
        // Delegates with no distance lookup.
        this(provider, routerSupplier, packetFilter, null);
    }

    /**
     * Creates a new Voice Chat plugin with per-player distance lookup.
     *
     * @param provider the Voice Chat provider
     * @param routerSupplier supplier for the VoiceRouter
     * @param packetFilter filter for routing decisions
     * @param distanceLookup function to get per-player custom distance
     */
    public SimpleVoiceChatPlugin(
            @NotNull SimpleVoiceChatProvider provider,
            @NotNull Supplier<VoiceRouter> routerSupplier,
            @NotNull BiPredicate<UUID, VoiceSource> packetFilter,
            @Nullable Function<UUID, Float> distanceLookup) {
        this.provider = provider;
        this.routerSupplier = routerSupplier;
        this.packetFilter = packetFilter;
        this.distanceLookup = distanceLookup;
    }

    @Override
    @NotNull
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only a server API is kept; client APIs leave the provider unavailable.
        if (api instanceof VoicechatServerApi serverApi) {
            provider.setServerApi(serverApi);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Listen for microphone packets
        registration.registerEvent(
                MicrophonePacketEvent.class,
                this::onMicrophonePacket
        );

        // Track player connections
        registration.registerEvent(
                PlayerConnectedEvent.class,
                this::onPlayerConnected
        );

        // Disconnects also reset that player's sequence counter.
        registration.registerEvent(
                PlayerDisconnectedEvent.class,
                this::onPlayerDisconnected
        );

    }

    /**
     * Handles player connection - needed to track players in provider.
     */
    private void onPlayerConnected(PlayerConnectedEvent event) {
        VoicechatConnection conn = event.getConnection();
        if (conn != null && conn.getPlayer() != null) {
            UUID uuid = conn.getPlayer().getUuid();
            provider.trackPlayerConnected(uuid);
        }
    }

    /**
     * Handles player disconnection.
     */
    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        if (event.getPlayerUuid() != null) {
            provider.trackPlayerDisconnected(event.getPlayerUuid());
            // The next session from this UUID starts counting at 1 again.
            sequenceCounters.remove(event.getPlayerUuid());
        }
    }


    /**
     * Handles incoming microphone packets from players.
     */
    private void onMicrophonePacket(MicrophonePacketEvent event) {
        VoicechatConnection conn = event.getSenderConnection();
        if (conn == null || conn.getPlayer() == null) {
            return;
        }

        // Checked before the filter because the filter needs a sender UUID.
        UUID senderUuid = conn.getPlayer().getUuid();

        // When the filter rejects this sender, cancel SVC's native forwarding
        if (!packetFilter.test(senderUuid, VoiceSource.SIMPLE_VOICE_CHAT)) {
            // Cancelling blocks SVC's native forwarding; nothing is routed either.
            event.cancel();
            return;
        }

        MicrophonePacket packet = event.getPacket();
        // A missing packet is dropped without cancelling, so native forwarding is left alone.
        if (packet == null) {
            return;
        }

        // Create sequence number
        long seq = sequenceCounters
                .computeIfAbsent(senderUuid, k -> new AtomicLong(0))
                .incrementAndGet();

        // Create UVC packet
        UniversalVoicePacket.Builder builder = UniversalVoicePacket.builder()
                .senderUuid(senderUuid)
                .source(VoiceSource.SIMPLE_VOICE_CHAT)
                .opusData(packet.getOpusEncodedData())
                .sequenceNumber(seq)
                .whispering(packet.isWhispering());

        // Add per-player distance if configured
        if (distanceLookup != null) {
            // Only positive values are applied; null, 0 or negative leave the packet's distance
            // unset.
            Float customDist = distanceLookup.apply(senderUuid);
            if (customDist != null && customDist > 0) {
                builder.distance(customDist);
            }
        }

        UniversalVoicePacket uvcPacket = builder.build();

        // Route to other providers
        VoiceRouter router = routerSupplier.get();
        // Packets built before the router exists are discarded.
        if (router != null) {
            router.route(uvcPacket);
        }
    }
}
