/*
 * Drives the plugin end to end. Each test starts a StandIn server on a fresh folder, types console
 * lines with run, and asserts on printed output, on files under plugins, or on the connector
 * fetched from Bukkit's plugin manager. Routed voice is checked with await, since delivery need
 * not be done when run returns. Try-with-resources stops each server. Talking tests build on
 * aliceAndBob: Alice on Simple Voice Chat at x 0 and Bob on Plasmo Voice at x 6, six blocks apart
 * in one world.
 */
package net.valvatia.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import net.valvatia.uvc.api.UniversalVoiceConnector;
import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.provider.VoiceProvider;
import net.valvatia.uvc.provider.pv.PlasmoVoiceAddon;
import net.valvatia.uvc.provider.pv.PlasmoVoiceProvider;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.plasmovoice.PlasmoVoiceStandIn;

/**
 * One test a job of the plugin, as the stand-in server loads it and players and admins use it.
 */
class JobsTest {

    /**
     * JUnit gives each test an empty folder, so config.yml and userdata.yml never carry over
     * between tests; distanceSetBeforeRestartIsInForceAfterIt reuses it for two servers on
     * purpose.
     */
    @TempDir
    File dir;

    /**
     * Reads Bukkit's static server, so it only works once a StandIn has started in this JVM;
     * disableShutsProvidersDown calls it after close.
     */
    private static UniversalVoiceConnector connector() {
        return (UniversalVoiceConnector) Bukkit.getPluginManager().getPlugin("UniversalVoiceConnector");
    }

    /**
     * A default start must hook both voice plugins and report two providers. It must also write a
     * config.yml whose dual-client mode is pv and leave a bStats config holding a serverUuid.
     */
    @Test
    void enableWritesConfigHooksBothVoicePluginsAndStartsBStats() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String log = server.output();
            assertTrue(log.contains("Registered Simple Voice Chat integration plugin."), log);
            assertTrue(log.contains("Registered Plasmo Voice addon integration."), log);
            assertTrue(log.contains("initialized successfully on Paper / Spigot"), log);
            assertTrue(log.contains("Registered providers: 2 (plasmo_voice, simple_voice_chat)"), log);
            assertTrue(server.read("UniversalVoiceConnector/config.yml").contains("dual-client-mode: pv"));
            assertTrue(server.read("bStats/config.yml").contains("serverUuid"), "bStats' Metrics did not construct");
        }
    }

    @Test
    void enableWithoutVoicePluginsStartsIdle() throws Exception {
        // Each "--without" drops one voice plugin, so both integrations must fall back to idle
        // mode and no provider is registered.
        try (StandIn server = new StandIn(dir, "--without", "voicechat", "--without", "PlasmoVoice")) {
            String log = server.run("uvc providers").output();
            assertTrue(log.contains("Simple Voice Chat plugin not detected (idle mode)."), log);
            assertTrue(log.contains("Plasmo Voice plugin not detected (idle mode)."), log);
            assertTrue(log.contains("Registered providers: 0"), log);
        }
    }

    @Test
    void disableShutsProvidersDownAndWritesEveryDistance() throws Exception {
        // Userdata is written before the server starts so that enable loads it; 100.0 lies above
        // the 48-block cap that RulesTest checks.
        Files.createDirectories(dir.toPath().resolve("plugins/UniversalVoiceConnector"));
        Files.writeString(dir.toPath().resolve("plugins/UniversalVoiceConnector/userdata.yml"), "distances:\n  " + new UUID(1, 2) + ": 100.0\n");
        // Kept outside try-with-resources because the assertions below need the server already
        // stopped.
        StandIn server = new StandIn(dir);
        server.close();
        assertTrue(server.output().contains("Universal Voice Connector disabled."));
        // The stored 100.0 comes back as 48.0, so disable writes each loaded distance, clamped,
        // even for a UUID that never joined.
        assertTrue(server.read("UniversalVoiceConnector/userdata.yml").contains("48.0"), "the clamped distance was not written");
        for (VoiceProvider provider : connector().getProviders()) {
            assertFalse(provider.isAvailable(), provider.getId() + " was not shut down");
        }
    }

    @Test
    void statusShowsStateToAdminsAndRefusesOthers() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Alice connects on Simple Voice Chat only, then tries the admin status command as a
            // player without permission.
            String log = server.run("join Alice world 0 64 0", "svc connect Alice", "uvc", "as Alice uvc status").output();
            // These are the defaults: 32 and 8 blocks, mode PV and debug off, matching the
            // fallbacks in RulesTest's configuration test.
            assertTrue(log.contains("Status: RUNNING\nDual-Client Mode: PV\nDistance: 32.0m (Whisper: 8.0m)\nDebug Logging: OFF"), log);
            assertTrue(log.contains("Simple Voice Chat (simple_voice_chat) — Connected: 1"), log);
            assertTrue(log.contains("Plasmo Voice (plasmo_voice) — Connected: 0"), log);
            assertTrue(log.contains("[to Alice] You do not have permission to use this command."), log);
        }
    }

    @Test
    void reloadAppliesEditedConfigToRouterDualClientManagerAndProviders() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Carol at x 3 is on both clients, so the reloaded dual-client mode decides which of
            // her streams is kept.
            server.aliceAndBob().run("join Carol world 3 64 0", "svc connect Carol", "pv connect Carol");
            // The edited file sets default 20, whisper 4 and mode svc; reload must push all three
            // into the running parts without a restart.
            server.write("UniversalVoiceConnector/config.yml",
                    "distance:\n  default: 20.0\n  whisper: 4.0\ncompatibility:\n  dual-client-mode: svc\n");
            // As in aliceAndBob, "wait 3" comes before anyone speaks. Bob asks for 32 blocks, yet
            // Alice must hear him at 20.0, the reloaded default.
            server.run("uvc reload", "uvc status", "wait 3", "svc talk Alice a", "pv talk Bob 32 b", "svc talk Carol c");
            assertTrue(server.output().contains("Dual-Client Mode: SVC\nDistance: 20.0m (Whisper: 4.0m)"));
            server.await("Alice's entity source sends #1: a within 20 blocks");
            server.await("Alice hears Bob: b (distance 20.0, whisper false)");
            assertTrue(server.output().contains("Carol's audio was forwarded natively"));
        }
    }

    @Test
    void debugFlipsSavesAndLogsRouting() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Debug is turned on before Alice speaks, so the routing of her one-byte "a" to Bob's
            // provider is logged with one recipient.
            server.aliceAndBob().run("uvc debug", "svc talk Alice a");
            server.await("[UVC-DEBUG] Routed 1B voice from " + StandIn.uuid("Alice") + " (SIMPLE_VOICE_CHAT) -> plasmo_voice (1 nearby recipient(s))");
            assertTrue(server.output().contains("Debug packet logging is now: ENABLED"));
            assertTrue(server.read("UniversalVoiceConnector/config.yml").contains("logging: true"));
            server.run("uvc debug");
            assertTrue(server.output().contains("Debug packet logging is now: DISABLED"));
            assertTrue(server.read("UniversalVoiceConnector/config.yml").contains("logging: false"));
        }
    }

    @Test
    void providersListsAvailability() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // A provider that reports unavailable is still listed, under the id that getId builds
            // from UNKNOWN.
            RecordingProvider unavailable = new RecordingProvider(VoiceSource.UNKNOWN);
            unavailable.available = false;
            connector().registerProvider(unavailable);
            String log = server.run("uvc providers").output();
            assertTrue(log.contains("- Plasmo Voice [plasmo_voice]: AVAILABLE"), log);
            assertTrue(log.contains("- Simple Voice Chat [simple_voice_chat]: AVAILABLE"), log);
            assertTrue(log.contains("- Recording [recording_unknown]: UNAVAILABLE"), log);
        }
    }

    @Test
    void distanceIsShownSetSavedAndRingedOrRefusedWithAReason() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Both commands are refused: the console is not a player, and Alice has joined but is
            // not connected to voice chat.
            server.run("vdist", "join Alice world 0 64 0", "as Alice vdist 20");
            assertTrue(server.output().contains("This command can only be executed by in-game players."));
            assertTrue(server.output().contains("[to Alice] You must be connected to voice chat"));
            // Once Alice is connected, no argument shows her distance and 100 is clamped to 48.
            // "bisik" under the uvc alias is the 8-block preset, and "abc" under the voicedistance
            // alias is rejected.
            server.run("svc connect Alice", "as Alice vdist", "wait 11", "as Alice vdist 100", "wait 11",
                    "as Alice uvc distance bisik", "as Alice voicedistance abc");
            String log = server.output();
            assertTrue(log.contains("[to Alice] [Voice Distance] Current speaking distance: 32.0m"), log);
            assertTrue(log.contains("[to Alice] [Voice Distance] Speaking distance set to 48.0m."), log);
            assertTrue(log.contains("[to Alice] [Voice Distance] Speaking distance set to 8.0m."), log);
            assertTrue(log.contains("[to Alice] Invalid distance format."), log);
            // Only the last accepted value, 8.0, is left in userdata for Alice.
            assertTrue(server.read("UniversalVoiceConnector/userdata.yml").contains(StandIn.uuid("Alice") + ": 8.0"));
            // Both expected particle counts are three times the distance, 96 for 32 and 144 for
            // 48, and each line is expected three times.
            assertEquals(3, server.count("[particles to Alice] 96 NOTE 32.0 blocks away"), log);
            assertEquals(3, server.count("[particles to Alice] 144 NOTE 48.0 blocks away"), log);
        }
    }

    @Test
    void tabCompletesSubcommandsAndPresets() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Completions filter by prefix: "re" gives reload, an empty argument gives every
            // preset name then number, "l" gives loud, and "4" gives 48, the only number starting
            // with 4.
            server.run("join Alice world 0 64 0", "tab console uvc re", "tab Alice vdist ", "tab Alice uvc distance l", "tab console voicedistance 4");
            assertTrue(server.output().contains("Tab completions: reload\n"
                    + "Tab completions: whisper, normal, loud, 8, 16, 24, 32, 48\n"
                    + "Tab completions: loud\n"
                    + "Tab completions: 48\n"), server.output());
        }
    }

    @Test
    void simpleVoiceChatSpeechReachesPlasmoVoiceInRange() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Bob is 6 blocks away, inside 32, the custom 16 and the 8-block whisper, so each of
            // the three sends carries its own range.
            server.aliceAndBob().run("svc talk Alice hello", "as Alice vdist 16", "svc talk Alice custom", "svc whisper Alice psst");
            server.await("Alice's entity source sends #1: hello within 32 blocks");
            server.await("Alice's entity source sends #2: custom within 16 blocks");
            server.await("Alice's entity source sends #3: psst within 8 blocks");
            // Bob moves to 17 blocks, past Alice's 16, then to the nether, then back to 6; each
            // "wait 3" lets his new position be seen before she speaks.
            server.run("tp Bob world 17 64 0", "wait 3", "svc talk Alice far", "tp Bob nether 1 64 0", "wait 3",
                    "svc talk Alice otherworld", "tp Bob world 6 64 0", "wait 3", "svc talk Alice back");
            server.await("Alice's entity source sends #6: back within 16 blocks");
            assertFalse(server.output().contains(": far "));
            assertFalse(server.output().contains(": otherworld "));
        }
    }

    @Test
    void plasmoVoiceSpeechReachesSimpleVoiceChatInRangeOnce() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Dave is in another world and Eve 40 blocks away, both on Simple Voice Chat, so only
            // Alice at 6 blocks may hear Bob.
            server.aliceAndBob().run("join Dave nether 1 64 0", "svc connect Dave", "join Eve world 40 64 0", "svc connect Eve",
                    "wait 3", "pv talk Bob 32 hi", "pv talk Bob 8 low");
            // At 8 blocks Bob's speech must arrive flagged as a whisper, matching the 8-block
            // whisper distance.
            server.await("[voicechat] Alice hears Bob: low (distance 8.0, whisper true)");
            server.await("[voicechat] Alice hears Bob: hi (distance 32.0, whisper false)");
            // The 32-block line must appear exactly once, so the speech is not delivered twice.
            assertEquals(1, server.count("[voicechat] Alice hears Bob: hi (distance 32.0, whisper false)"));
            assertFalse(server.output().contains("Dave hears"));
            assertFalse(server.output().contains("Eve hears"));
        }
    }

    @Test
    void plasmoVoiceAddonShutDownAndInitializedAgainStillReceivesEvents() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.run("join Bob world 6 64 0");
            // A second provider and addon are built by hand; the third argument accepts every UUID
            // and source.
            PlasmoVoiceProvider provider = new PlasmoVoiceProvider();
            PlasmoVoiceAddon addon = new PlasmoVoiceAddon(provider, connector()::getVoiceRouter, (uuid, source) -> true);
            PlasmoVoiceStandIn.getRunning().load(addon);
            // Loading again after onAddonShutdown must restore the addon's event handling, as
            // Bob's connect reaching this provider shows.
            addon.onAddonShutdown();
            PlasmoVoiceStandIn.getRunning().load(addon);
            server.run("pv connect Bob");
            assertTrue(provider.getConnectedPlayers().contains(StandIn.uuid("Bob")), "the addon received no events");
        }
    }

    @Test
    void connectingDisconnectingAndQuittingChangeWhoHears() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Alice leaves Simple Voice Chat and Carol joins it at x 2, so Carol alone should hear
            // Bob and the connected count stays at one.
            server.aliceAndBob().run("svc disconnect Alice", "join Carol world 2 64 0", "svc connect Carol", "wait 3",
                    "pv talk Bob 32 one", "uvc status");
            server.await("Carol hears Bob: one");
            assertFalse(server.output().contains("Alice hears Bob: one"));
            assertTrue(server.output().contains("Simple Voice Chat (simple_voice_chat) — Connected: 1"));
            // With Bob gone, Carol's "two" has no Plasmo Voice listener. Alice's "three" is still
            // her first send, and Carol, now on both clients, never sends through an entity
            // source.
            server.run("quit Bob", "wait 3", "svc talk Carol two", "svc connect Alice", "pv connect Carol", "wait 3", "svc talk Alice three");
            server.await("Alice's entity source sends #1: three");
            assertFalse(server.output().contains("Carol's entity source sends"));
        }
    }

    @Test
    void dualClientPlayerIsHeardOnlyThroughTheConfiguredClient() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Carol at x 3 is on both clients; under the default PV mode only her Plasmo Voice
            // speech should reach Alice.
            server.aliceAndBob().run("join Carol world 3 64 0", "svc connect Carol", "pv connect Carol", "wait 3",
                    "svc talk Carol s", "pv talk Carol 32 p", "svc talk Alice single");
            server.await("Alice hears Carol: p");
            assertTrue(server.output().contains("Carol's microphone packet was cancelled"));
            assertFalse(server.output().contains("sends #1: s within"));
            assertTrue(server.output().contains("Alice's audio was forwarded natively"));
            // Under reject mode both of Carol's streams must be cancelled, one right after the
            // other.
            server.write("UniversalVoiceConnector/config.yml", "compatibility:\n  dual-client-mode: reject\n");
            server.run("uvc reload", "svc talk Carol s2", "pv talk Carol 32 p2");
            assertTrue(server.output().contains("Carol's microphone packet was cancelled\n[PlasmoVoice] Carol's audio was cancelled"));
        }
    }

    @Test
    void distanceSetBeforeRestartIsInForceAfterIt() throws Exception {
        // The first server stores Alice's 20 blocks; the second, on the same folder, must apply
        // them to her first speech.
        try (StandIn server = new StandIn(dir)) {
            server.run("join Alice world 0 64 0", "svc connect Alice", "as Alice vdist 20");
        }
        try (StandIn server = new StandIn(dir)) {
            server.aliceAndBob().run("svc talk Alice x");
            server.await("Alice's entity source sends #1: x within 20 blocks");
        }
    }

    @Test
    void anotherPluginRegistersAProviderThatReceivesRoutedVoice() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.aliceAndBob();
            RecordingProvider provider = new RecordingProvider(VoiceSource.UNKNOWN, StandIn.uuid("Bob"));
            UniversalVoiceConnector connector = connector();
            // Registering must call initialize and make the provider findable by its id and in the
            // list.
            connector.registerProvider(provider);
            assertTrue(provider.initialized);
            assertSame(provider, connector.getProvider(provider.getId()));
            assertTrue(connector.getProviders().contains(provider));
            server.run("svc talk Alice hi");
            // Routed voice arrives on another thread, so the test polls until the provider records
            // a packet.
            server.await(() -> !provider.received.isEmpty(), "the provider received nothing");
            assertEquals(Set.of(StandIn.uuid("Bob")), provider.recipients.get(0));
            connector.unregisterProvider(provider.getId());
            assertNull(connector.getProvider(provider.getId()));
            assertFalse(connector.getProviders().contains(provider));
        }
    }

    @Test
    void routerDropsDisabledExpiredEchoedAndUnavailableRoutes() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.aliceAndBob().run("join Carol world 1 64 0", "svc connect Carol", "wait 3");
            // An unavailable provider that would list Bob as a recipient must never be sent
            // anything.
            RecordingProvider unavailable = new RecordingProvider(VoiceSource.UNKNOWN, StandIn.uuid("Bob"));
            unavailable.available = false;
            connector().registerProvider(unavailable);
            // Built by hand with a timestamp 1000 ms old, ten times the 100 ms fallback age in
            // UvcConfiguration, so route must drop it.
            UniversalVoicePacket.Builder old = UniversalVoicePacket.builder().senderUuid(StandIn.uuid("Alice"))
                    .source(VoiceSource.SIMPLE_VOICE_CHAT).opusData("old".getBytes()).timestamp(System.currentTimeMillis() - 1000);
            connector().getVoiceRouter().route(old.build());
            // With enabled false, Alice's "off" must not be routed. Carol's Simple Voice Chat
            // speech must never come back into Simple Voice Chat, so nobody "hears" anything.
            server.write("UniversalVoiceConnector/config.yml", "enabled: false\n");
            server.run("uvc reload", "svc talk Alice off", "svc talk Carol echo");
            server.write("UniversalVoiceConnector/config.yml", "enabled: true\n");
            server.run("uvc reload", "svc talk Alice on");
            server.await("Alice's entity source sends #2: on");
            assertFalse(server.output().contains(": old "));
            assertFalse(server.output().contains(": off "));
            assertFalse(server.output().contains("hears"), "audio went back into Simple Voice Chat");
            assertTrue(unavailable.received.isEmpty());
        }
    }
}
