/*
 * Forwards voice packets from one voice system to nearby players of every other registered
 * provider. The route method applies quick filters on the caller's thread (routing enabled, packet
 * age, dual-client conflict) and hands accepted packets to the worker pool. There, processRouting
 * visits each provider, skips the packet's own source and any unavailable provider, and sends to
 * the set that calculateRecipients builds from the shared spatial cache.
 */
package net.valvatia.uvc.core.router;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.provider.VoiceProvider;
import net.valvatia.uvc.api.router.VoiceRouter;
import net.valvatia.uvc.core.cache.PlayerSpatialCache;
import net.valvatia.uvc.core.config.UvcConfiguration;
import net.valvatia.uvc.core.conflict.DualClientManager;
import net.valvatia.uvc.core.distance.PlayerDistanceManager;
import net.valvatia.uvc.core.model.PlayerLocationSnapshot;
import net.valvatia.uvc.core.queue.VoicePacketWorkerPool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultVoiceRouter implements VoiceRouter {

    private final Supplier<UvcConfiguration> configSupplier;
    private final PlayerSpatialCache spatialCache;
    private final DualClientManager dualClientManager;
    private final VoicePacketWorkerPool workerPool;
    private final PlayerDistanceManager distanceManager;

    /**
     * Keyed by provider ID, so registering a second provider with the same ID replaces the first.
     */
    private final Map<String, VoiceProvider> providers = new ConcurrentHashMap<>();

    public DefaultVoiceRouter(
            @NotNull Supplier<UvcConfiguration> configSupplier,
            @NotNull PlayerSpatialCache spatialCache,
            @NotNull DualClientManager dualClientManager,
            @NotNull VoicePacketWorkerPool workerPool
    ) {
        // Without a distance manager, per-player custom distances are never consulted and the
        // configured default applies instead.
        this(configSupplier, spatialCache, dualClientManager, workerPool, null);
    }

    public DefaultVoiceRouter(
            @NotNull Supplier<UvcConfiguration> configSupplier,
            @NotNull PlayerSpatialCache spatialCache,
            @NotNull DualClientManager dualClientManager,
            @NotNull VoicePacketWorkerPool workerPool,
            @Nullable PlayerDistanceManager distanceManager
    ) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier cannot be null");
        this.spatialCache = Objects.requireNonNull(spatialCache, "spatialCache cannot be null");
        this.dualClientManager = Objects.requireNonNull(dualClientManager, "dualClientManager cannot be null");
        this.workerPool = Objects.requireNonNull(workerPool, "workerPool cannot be null");
        this.distanceManager = distanceManager;
    }

    @Nullable
    public PlayerDistanceManager getDistanceManager() {
        return distanceManager;
    }

    public void registerProvider(@NotNull VoiceProvider provider) {
        providers.put(provider.getId(), provider);
    }

    public void unregisterProvider(@NotNull String providerId) {
        providers.remove(providerId);
    }

    @NotNull
    public Collection<VoiceProvider> getProviders() {
        return Collections.unmodifiableCollection(providers.values());
    }

    @Override
    public void route(@NotNull UniversalVoicePacket packet) {
        // Read once here and handed to the worker task, so the enabled, age and debug settings for
        // one packet stay consistent even if the supplier changes in the meantime.
        UvcConfiguration config = configSupplier.get();
        if (!config.isEnabled()) {
            return;
        }

        if (packet.isExpired(config.getMaxPacketAgeMs())) {
            return;
        }

        if (!dualClientManager.shouldProcessPacket(packet.getSenderUuid(), packet.getSource())) {
            return;
        }

        // Only the recipient search and the sending run off the calling thread; if the pool's
        // queue is full, its oldest queued task is dropped.
        workerPool.submit(() -> processRouting(packet, config));
    }

    /**
     * Static, so one logger serves every router instance; while it is null, debug messages are
     * discarded.
     */
    private static volatile Consumer<String> debugLogger = null;

    public static void setDebugLogger(Consumer<String> logger) {
        debugLogger = logger;
    }

    private void logDebug(String message) {
        // Copied to a local so that a concurrent change to null between the check and the call
        // cannot cause a null dereference.
        Consumer<String> logger = debugLogger;
        if (logger != null) {
            logger.accept(message);
        }
    }

    /**
     * Shared across all providers and packets to throttle debug output: a routed message is logged
     * at counts 1, 26, 51 and so on, and an empty-recipient message when the count leaves
     * remainder 1 modulo 50.
     */
    private final AtomicLong debugCounter = new AtomicLong(0);

    private void processRouting(@NotNull UniversalVoicePacket packet, @NotNull UvcConfiguration config) {
        VoiceSource originSource = packet.getSource();

        for (VoiceProvider targetProvider : providers.values()) {
            // Skipping providers of the packet's own source keeps audio from being sent back into
            // the system it arrived from.
            if (targetProvider.getVoiceSource() == originSource) {
                continue;
            }

            if (!targetProvider.isAvailable()) {
                // Only reads the counter, so this logs whenever the current count is a multiple of
                // 50, including before anything has been counted.
                if (config.isDebugLogging() && debugCounter.get() % 50 == 0) {
                    logDebug("[UVC-DEBUG] Target provider " + targetProvider.getId() + " is NOT available, skipping.");
                }
                continue;
            }

            Set<UUID> recipients = calculateRecipients(packet, targetProvider);

            if (!recipients.isEmpty()) {
                targetProvider.sendVoice(packet, recipients);
                if (config.isDebugLogging() && debugCounter.incrementAndGet() % 25 == 1) {
                    logDebug("[UVC-DEBUG] Routed " + packet.getOpusData().length + "B voice from "
                            + packet.getSenderUuid() + " (" + originSource + ")"
                            + " -> " + targetProvider.getId()
                            + " (" + recipients.size() + " nearby recipient(s))");
                }
            } else {
                if (config.isDebugLogging() && debugCounter.incrementAndGet() % 50 == 1) {
                    logDebug("[UVC-DEBUG] 0 recipients in range for "
                            + packet.getSenderUuid()
                            + " in provider " + targetProvider.getId()
                            + " (connected in provider: " + targetProvider.getConnectedPlayers().size() + ")");
                }
            }
        }
    }

    @Override
    @NotNull
    public Set<UUID> calculateRecipients(@NotNull UniversalVoicePacket packet, @NotNull VoiceProvider targetProvider) {
        // Fetches the configuration again rather than using the one captured in route, so the
        // radius settings come from the supplier at the moment of this call.
        UvcConfiguration config = configSupplier.get();

        double maxDistance;
        // The radius is chosen in this order: the whisper distance, then a positive distance
        // carried by the packet, then the sender's custom distance, then the configured default.
        // For example, a non-whispering packet with distance 0 from a sender whose custom distance
        // is 20 gets a radius of 20.
        if (packet.isWhispering()) {
            maxDistance = config.getWhisperDistance();
        } else if (packet.getDistance() > 0) {
            maxDistance = packet.getDistance();
        } else if (distanceManager != null && distanceManager.getCustomDistance(packet.getSenderUuid()).isPresent()) {
            maxDistance = distanceManager.getCustomDistance(packet.getSenderUuid()).get();
        } else {
            maxDistance = config.getDefaultDistance();
        }

        // Squared once so each candidate can be compared without a square root; a radius of 20
        // gives 400.
        double maxDistSq = maxDistance * maxDistance;

        PlayerLocationSnapshot senderLocation = spatialCache.getLocation(packet.getSenderUuid());

        // If the cache has no entry for the sender but the packet names a world, a snapshot is
        // built from the packet's own coordinates.
        if (senderLocation == null && packet.getWorldUid() != null) {
            senderLocation = new PlayerLocationSnapshot(
                    packet.getSenderUuid(),
                    packet.getWorldUid(),
                    packet.getX(),
                    packet.getY(),
                    packet.getZ()
            );
        }

        // With no sender position or world to measure from, nobody hears the packet.
        if (senderLocation == null || senderLocation.getWorldUid() == null) {
            return Collections.emptySet();
        }

        Set<UUID> connectedInTarget = targetProvider.getConnectedPlayers();
        if (connectedInTarget.isEmpty()) {
            return Collections.emptySet();
        }

        Set<UUID> validRecipients = new HashSet<>();
        UUID senderUuid = packet.getSenderUuid();

        for (UUID candidateUuid : connectedInTarget) {
            if (candidateUuid.equals(senderUuid)) {
                continue;
            }

            PlayerLocationSnapshot candidateLoc = spatialCache.getLocation(candidateUuid);
            if (candidateLoc == null) {
                continue;
            }

            if (senderLocation.distanceSquared(candidateLoc) <= maxDistSq) {
                validRecipients.add(candidateUuid);
            }
        }

        return validRecipients;
    }
}
