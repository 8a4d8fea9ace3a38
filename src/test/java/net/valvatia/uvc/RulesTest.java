/*
 * Checks the rules beneath the end-to-end jobs by building core objects directly, with no server.
 * It covers distance parsing and clamping, dual-client filtering, configuration fallbacks,
 * recipient range and world checks, snapshot distances and userdata round trips. Routers come from
 * the router helper, which fixes default 32, whisper 8 and a 100 ms age. Packets come from packet,
 * which puts the sender at 0 64 0.
 */
package net.valvatia.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.bukkit.storage.UserDataStorage;
import net.valvatia.uvc.core.cache.PlayerSpatialCache;
import net.valvatia.uvc.core.config.UvcConfiguration;
import net.valvatia.uvc.core.conflict.DualClientManager;
import net.valvatia.uvc.core.conflict.DualClientMode;
import net.valvatia.uvc.core.distance.PlayerDistanceManager;
import net.valvatia.uvc.core.model.PlayerLocationSnapshot;
import net.valvatia.uvc.core.queue.VoicePacketWorkerPool;
import net.valvatia.uvc.core.router.DefaultVoiceRouter;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on.
 */
class RulesTest {

    private static final UUID WORLD = new UUID(9, 9);
    private static final UUID SENDER = new UUID(0, 1);

    @TempDir
    File dir;

    /**
     * Parsing maps preset names to 8, 32 or 48, ignoring case and surrounding spaces, and passes
     * numbers through unclamped. setDistance then clamps into 4 to 48, so 60 becomes 48 and 1
     * becomes 4.
     */
    @Test
    void distanceInputAcceptsPresetsTheirOtherNamesAndNumbersAndClamps() {
        PlayerDistanceManager distances = new PlayerDistanceManager();
        assertEquals(Optional.of(8f), distances.parseDistance("bisik"));
        assertEquals(Optional.of(32f), distances.parseDistance("default"));
        assertEquals(Optional.of(48f), distances.parseDistance(" SHOUT "));
        assertEquals(Optional.of(60f), distances.parseDistance("60"));
        assertEquals(Optional.empty(), distances.parseDistance("far"));
        assertEquals(48f, distances.setDistance(SENDER, 60f));
        assertEquals(4f, distances.setDistance(SENDER, 1f));
    }

    /**
     * loadDistances replaces the whole map: SENDER's 16 disappears, 100 is clamped to 48, and the
     * null entry is skipped.
     */
    @Test
    void loadingDistancesReplacesThemClampedAndSkipsNulls() {
        PlayerDistanceManager distances = new PlayerDistanceManager();
        distances.setDistance(SENDER, 16f);
        Map<UUID, Float> loaded = new HashMap<>();
        loaded.put(new UUID(0, 2), 100f);
        loaded.put(new UUID(0, 3), null);
        distances.loadDistances(loaded);
        assertEquals(Map.of(new UUID(0, 2), 48f), distances.getAllDistances());
    }

    /**
     * Unknown names and null fall back to PV.
     */
    @Test
    void dualClientModeNamesIgnoreCaseAndFallBackToPv() {
        assertEquals(DualClientMode.SVC, DualClientMode.fromString("svc"));
        assertEquals(DualClientMode.REJECT, DualClientMode.fromString("Reject"));
        assertEquals(DualClientMode.PV, DualClientMode.fromString("both"));
        assertEquals(DualClientMode.PV, DualClientMode.fromString(null));
    }

    @Test
    void onlyPlayersOnBothClientsAreFilteredByTheMode() {
        // On one client, SENDER passes in any mode. On both, REJECT drops both sources, PV keeps
        // only Plasmo Voice and SVC only Simple Voice Chat. After leaving Plasmo Voice he is
        // single-client again and passes.
        DualClientManager manager = new DualClientManager(DualClientMode.REJECT);
        manager.setPlayerConnectedSvc(SENDER, true);
        assertTrue(manager.shouldProcessPacket(SENDER, VoiceSource.SIMPLE_VOICE_CHAT));
        manager.setPlayerConnectedPv(SENDER, true);
        assertFalse(manager.shouldProcessPacket(SENDER, VoiceSource.SIMPLE_VOICE_CHAT));
        assertFalse(manager.shouldProcessPacket(SENDER, VoiceSource.PLASMO_VOICE));
        manager.setMode(DualClientMode.PV);
        assertTrue(manager.shouldProcessPacket(SENDER, VoiceSource.PLASMO_VOICE));
        assertFalse(manager.shouldProcessPacket(SENDER, VoiceSource.SIMPLE_VOICE_CHAT));
        manager.setMode(DualClientMode.SVC);
        assertTrue(manager.shouldProcessPacket(SENDER, VoiceSource.SIMPLE_VOICE_CHAT));
        assertFalse(manager.shouldProcessPacket(SENDER, VoiceSource.PLASMO_VOICE));
        manager.setPlayerConnectedPv(SENDER, false);
        assertTrue(manager.shouldProcessPacket(SENDER, VoiceSource.PLASMO_VOICE));
    }

    @Test
    void configurationFallsBackOnlyForValuesThatAreNotPositive() {
        // Arguments are enabled, default, whisper, mode, debug and max age; 0, NaN and -1 are not
        // positive, so they become 32, 8 and 100.
        UvcConfiguration unset = new UvcConfiguration(true, 0, Double.NaN, DualClientMode.PV, false, -1);
        assertEquals(32.0, unset.getDefaultDistance());
        assertEquals(8.0, unset.getWhisperDistance());
        assertEquals(100L, unset.getMaxPacketAgeMs());
        UvcConfiguration set = new UvcConfiguration(true, 20, 4, DualClientMode.PV, false, 250);
        assertEquals(20.0, set.getDefaultDistance());
        assertEquals(4.0, set.getWhisperDistance());
        assertEquals(250L, set.getMaxPacketAgeMs());
    }

    /**
     * Listeners stand 8, 10, 20, 32 and 33 blocks east of the sender; the sender speaks at a
     * custom distance of 20.
     */
    @Test
    void rangeIsWhisperThenPacketDistanceThenCustomThenDefaultAndInclusive() {
        PlayerSpatialCache cache = new PlayerSpatialCache();
        PlayerDistanceManager distances = new PlayerDistanceManager();
        RecordingProvider target = new RecordingProvider(VoiceSource.PLASMO_VOICE);
        // Sized 34 so each listener's index equals its x coordinate; the sender stands at index 0.
        UUID[] at = new UUID[34];
        for (int x : new int[] {0, 8, 10, 20, 32, 33}) {
            at[x] = new UUID(1, x);
            cache.updateLocation(at[x], WORLD, x, 64, 0);
            target.connected.add(at[x]);
        }
        distances.setDistance(at[0], 20f);
        DefaultVoiceRouter router = router(cache, distances);
        // Whisper beats the packet's 40: only x 8 is within 8, showing the bound is inclusive.
        assertEquals(Set.of(at[8]), router.calculateRecipients(packet(at[0]).whispering(true).distance(40).build(), target));
        // A packet distance of 10 beats the custom 20 and includes x 10 exactly.
        assertEquals(Set.of(at[8], at[10]), router.calculateRecipients(packet(at[0]).distance(10).build(), target));
        // Without a packet distance, the custom 20 applies; x 20 is in and x 32 out.
        assertEquals(Set.of(at[8], at[10], at[20]), router.calculateRecipients(packet(at[0]).build(), target));
        distances.resetDistance(at[0]);
        // After reset the default 32 applies, so x 32 is in and x 33, one block past, is out.
        assertEquals(Set.of(at[8], at[10], at[20], at[32]), router.calculateRecipients(packet(at[0]).build(), target));
    }

    @Test
    void recipientsLeaveOutOtherWorldsUnknownPositionsAndTheSender() {
        PlayerSpatialCache cache = new PlayerSpatialCache();
        UUID otherWorld = new UUID(1, 1);
        UUID uncached = new UUID(1, 2);
        UUID near = new UUID(1, 3);
        // otherWorld is cached in another world and near 2 blocks east in WORLD, while uncached
        // never enters the cache.
        cache.updateLocation(otherWorld, new UUID(8, 8), 1, 64, 0);
        cache.updateLocation(near, WORLD, 2, 64, 0);
        RecordingProvider target = new RecordingProvider(VoiceSource.PLASMO_VOICE, SENDER, otherWorld, uncached, near);
        DefaultVoiceRouter router = router(cache, null);
        // SENDER is not cached and this packet has no world, so nobody is in range.
        assertEquals(Set.of(), router.calculateRecipients(packet(SENDER).build(), target), "a sender of no known world");
        // With the packet's world and position, only near qualifies; SENDER is left out though
        // connected.
        assertEquals(Set.of(near), router.calculateRecipients(packet(SENDER).worldUid(WORLD).build(), target));
        // Once SENDER is cached at x 100, that position wins over the packet's 0 64 0, and near,
        // 98 blocks off, drops out.
        cache.updateLocation(SENDER, WORLD, 100, 64, 0);
        assertEquals(Set.of(), router.calculateRecipients(packet(SENDER).worldUid(WORLD).build(), target),
                "the cached position comes before the packet's");
    }

    @Test
    void snapshotsInDifferentOrUnknownWorldsAreNeverInRange() {
        PlayerLocationSnapshot here = new PlayerLocationSnapshot(SENDER, WORLD, 0, 64, 0);
        // A 3-4-5 triangle: 9 plus 16 gives 25.
        assertEquals(25.0, here.distanceSquared(new PlayerLocationSnapshot(SENDER, WORLD, 3, 64, 4)));
        assertEquals(Double.POSITIVE_INFINITY, here.distanceSquared(new PlayerLocationSnapshot(SENDER, new UUID(8, 8), 0, 64, 0)));
        // Two null worlds are not treated as the same world.
        assertEquals(Double.POSITIVE_INFINITY, new PlayerLocationSnapshot(SENDER, null, 0, 64, 0)
                .distanceSquared(new PlayerLocationSnapshot(SENDER, null, 0, 64, 0)));
    }

    @Test
    void userDataRoundTripsAndSkipsKeysThatAreNotUuids() throws Exception {
        // The proxy answers getDataFolder with the temporary folder and any other call with a
        // Logger.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getDataFolder") ? dir : Logger.getAnonymousLogger());
        // A key that is not a UUID must be skipped rather than fail the load.
        Files.writeString(dir.toPath().resolve("userdata.yml"), "distances:\n  not-a-uuid: 12.0\n");
        UserDataStorage storage = new UserDataStorage(plugin);
        storage.init();
        assertEquals(Map.of(), storage.loadAllDistances());
        storage.saveAllDistances(Map.of(SENDER, 20f));
        // The saved map must come back after init runs again.
        storage.init();
        assertEquals(Map.of(SENDER, 20f), storage.loadAllDistances());
    }

    private static DefaultVoiceRouter router(PlayerSpatialCache cache, PlayerDistanceManager distances) {
        // distances may be null, as the recipients test passes it.
        UvcConfiguration config = new UvcConfiguration(true, 32, 8, DualClientMode.PV, false, 100);
        return new DefaultVoiceRouter(() -> config, cache, new DualClientManager(DualClientMode.PV),
                new VoicePacketWorkerPool(2), distances);
    }

    private static UniversalVoicePacket.Builder packet(UUID sender) {
        // Every packet starts at 0 64 0 from Simple Voice Chat with empty audio; tests add world,
        // distance or whisper as needed.
        return UniversalVoicePacket.builder().senderUuid(sender).source(VoiceSource.SIMPLE_VOICE_CHAT)
                .opusData(new byte[0]).position(0, 64, 0);
    }
}
