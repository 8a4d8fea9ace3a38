package net.valvatia.uvc.provider.pv;

import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.router.VoiceRouter;

import org.jetbrains.annotations.NotNull;

import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.event.EventPriority;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * Plasmo Voice addon for UVC.
 *
 * <p>This addon runs inside the Plasmo Voice server and:
 * <ul>
 *   <li>Listens for player speak events</li>
 *   <li>Decrypts and reads raw Opus data from the audio packets</li>
 *   <li>Creates UVC packets and routes to other providers</li>
 *   <li>Tracks UDP client connections in the provider</li>
 * </ul>
 */
@Addon(
        id = "universal_voice_connector",
        name = "UniversalVoiceConnector",
        version = "0.1.0",
        scope = AddonLoaderScope.SERVER,
        authors = "example-author"
)
public class PlasmoVoiceAddon implements AddonInitializer {

    /**
     * Reports UDP connections to this provider and receives outbound frames from the router
     * through it.
     */
    private final PlasmoVoiceProvider provider;
    private final Supplier<VoiceRouter> routerSupplier;
    private final BiPredicate<UUID, VoiceSource> packetFilter;

    /**
     * Filled by Plasmo Voice injection when loaded as an addon, or set by init when wired by hand.
     */
    @InjectPlasmoVoice
    private PlasmoVoiceServer voiceServer;


    /**
     * Creates a new Plasmo Voice addon.
     *
     * @param provider the PV provider for tracking connections
     * @param routerSupplier supplier for the VoiceRouter (may be unavailable at construction)
     * @param packetFilter filter for routing decisions
     */
    public PlasmoVoiceAddon(
            @NotNull PlasmoVoiceProvider provider,
            @NotNull Supplier<VoiceRouter> routerSupplier,
            @NotNull BiPredicate<UUID, VoiceSource> packetFilter) {
        this.provider = provider;
        this.routerSupplier = routerSupplier;
        this.packetFilter = packetFilter;
    }

    /**
     * Guards init so listeners are put on the event bus at most once until shutdown takes them
     * off again.
     */
    private boolean registered = false;

    /**
     * Manually initializes the addon with the server instance.
     *
     * @param server the Plasmo Voice server instance
     */
    public synchronized void init(@NotNull PlasmoVoiceServer server) {
        // Runs on every call, so a repeated init swaps in a new server and line even after
        // listeners exist.
        this.voiceServer = server;
        this.provider.setVoiceServer(server);

        if (!registered) {
            // Register listeners directly on the event bus
            try {
                // Speak events take HIGHEST priority so the filter can cancel them before Plasmo
                // Voice processes the audio natively.
                server.getEventBus().register(this, PlayerSpeakEvent.class, EventPriority.HIGHEST, e -> this.onPlayerSpeak(e));
                server.getEventBus().register(this, UdpClientConnectedEvent.class, EventPriority.NORMAL, e -> this.onUdpClientConnected(e));
                server.getEventBus().register(this, UdpClientDisconnectedEvent.class, EventPriority.NORMAL, e -> this.onUdpClientDisconnected(e));
            } catch (Throwable t) {
                // Fall back to the annotation-based registration
                try {
                    // Registers the @EventSubscribe methods instead, only where the explicit form
                    // failed, so each event reaches one handler.
                    server.getEventBus().unregister(this);
                    server.getEventBus().register(this, this);
                } catch (Throwable ignored) {
                    // Left unregistered, so a later init tries again.
                    return;
                }
            }
            
            // Set once either registration succeeded.
            this.registered = true;
        }
    }

    @Override
    public void onAddonInitialize() {
        if (this.voiceServer != null) {
            // Does nothing when injection left the server null; init must then be called by hand.
            init(this.voiceServer);
        }
    }


    @Override
    public void onAddonShutdown() {
        if (this.voiceServer != null) {
            try {
                // Removes every listener registered with this instance as owner, from either
                // registration path.
                this.voiceServer.getEventBus().unregister(this);
            } catch (Exception ignored) {}
            // A later init registers the listeners again.
            this.registered = false;
        }

        // Clears the provider's server, line and tracked players, so sendVoice does nothing until
        // init runs again.
        provider.shutdown();
    }

    @EventSubscribe
    public void onUdpClientConnected(UdpClientConnectedEvent event) {
        // Connections without a bound player are skipped, since no UUID is available to track.
        if (event.getConnection() != null && event.getConnection().getPlayer() != null) {
            UUID uuid = event.getConnection().getPlayer().getInstance().getUuid();
            provider.trackPlayerConnected(uuid);
        }
    }

    @EventSubscribe
    public void onUdpClientDisconnected(UdpClientDisconnectedEvent event) {
        if (event.getConnection() != null && event.getConnection().getPlayer() != null) {
            UUID uuid = event.getConnection().getPlayer().getInstance().getUuid();
            provider.trackPlayerDisconnected(uuid);
        }
    }

    @EventSubscribe
    public void onPlayerSpeak(PlayerSpeakEvent event) {
        VoicePlayer player = event.getPlayer();
        // Audio without a backing game player cannot be attributed and is dropped without routing.
        if (player == null || player.getInstance() == null) {
            return;
        }

        UUID senderUuid = player.getInstance().getUuid();

        // When the filter rejects this sender, cancel PV's native audio processing
        if (!packetFilter.test(senderUuid, VoiceSource.PLASMO_VOICE)) {
            // Cancelling keeps Plasmo Voice from delivering this frame natively; nothing is routed
            // either.
            event.setCancelled(true);
            return;
        }

        PlayerAudioPacket packet = event.getPacket();
        if (packet == null) {
            return;
        }

        // Get decrypted Opus audio data from packet
        // The packet data is encrypted, so we need to decrypt it
        byte[] rawOpus = packet.getData();
        // Decryption failures are swallowed and the still-encrypted bytes are routed unchanged.
        if (voiceServer != null && rawOpus != null) {
            try {
                
                if (voiceServer.getDefaultEncryption() != null) {
                    rawOpus = voiceServer.getDefaultEncryption().decrypt(rawOpus);
                }
            } catch (Throwable t) {
            }
        }

        // Get distance from packet
        short distance = packet.getDistance();
        // Distances 1 through 8 count as whispering; 0 or negative never does. For example, 8
        // whispers and 9 does not.
        boolean whispering = distance > 0 && distance <= 8;

        // Create UVC packet
        UniversalVoicePacket.Builder builder = UniversalVoicePacket.builder()
                .senderUuid(senderUuid)
                .source(VoiceSource.PLASMO_VOICE)
                .opusData(rawOpus)
                .sequenceNumber(packet.getSequenceNumber())
                .whispering(whispering);

        // Try to get player position for spatial audio
        if (voiceServer != null) {
            // Position is omitted when the player is not found, so the packet carries no
            // coordinates.
            McServerPlayer serverPlayer = voiceServer.getMinecraftServer().getPlayerById(senderUuid);
            if (serverPlayer != null) {
                ServerPos3d pos = serverPlayer.getServerPosition();
                builder.position(pos.getX(), pos.getY(), pos.getZ());
            }
        }

        UniversalVoicePacket uvcPacket = builder.build();

        // Route to other providers
        VoiceRouter router = routerSupplier.get();
        // The router may not be ready yet; frames arriving before then are dropped.
        if (router != null) {
            router.route(uvcPacket);
        }
    }
}
