/*
 * Starts a StandIn server with the "--folia" argument and checks that the plugin reports Folia,
 * still routes Alice's speech, and still draws distance particles.
 */
package net.valvatia.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On Folia, whose BukkitScheduler refuses every task; run with Folia's class on the class path.
 */
class FoliaTest {

    @TempDir
    File dir;

    @Test
    void runsOnFoliasSchedulers() throws Exception {
        try (StandIn server = new StandIn(dir, "--folia")) {
            assertTrue(server.output().contains("initialized successfully on Folia (Regionized)"), server.output());
            server.aliceAndBob().run("svc talk Alice hi", "as Alice vdist", "wait 11", "uvc");
            server.await("Alice's entity source sends #1: hi within 32 blocks");
            // Expects the particle line exactly three times, the same text and count JobsTest
            // expects on Paper for a 32-block distance.
            assertEquals(3, server.count("[particles to Alice] 96 NOTE 32.0 blocks away"), server.output());
        }
    }
}
