package net.valvatia.uvc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;

import standin.server.StandInServer;

/**
 * The stand-in server, started in-process on a folder with the plugin from the test class path:
 * types console lines and reads what the server printed.
 */
final class StandIn implements AutoCloseable {

    private static final long TIMEOUT_MS = 10_000;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final File folder;
    private final StandInServer server;

    StandIn(File folder, String... args) throws Exception {
        this.folder = folder;
        this.server = StandInServer.start(folder, new PrintStream(printed, true, StandardCharsets.UTF_8),
                List.of(args), StandIn.class.getClassLoader());
    }

    /**
     * Types each line and waits until the main thread has run it.
     */
    StandIn run(String... lines) throws Exception {
        for (String line : lines) {
            server.dispatch(line).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    /**
     * Alice joins at 0 64 0 on Simple Voice Chat, Bob at 6 64 0 on Plasmo Voice, and the
     * position cache catches up.
     */
    StandIn aliceAndBob() throws Exception {
        return run("join Alice world 0 64 0", "join Bob world 6 64 0", "svc connect Alice", "pv connect Bob", "wait 3");
    }

    String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    int count(String text) {
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Waits until the text has been printed, and returns all that was printed.
     */
    String await(String text) {
        await(() -> output().contains(text), "never printed: " + text);
        return output();
    }

    void await(BooleanSupplier condition, String failure) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(failure + "\n" + output());
            }
            LockSupport.parkNanos(5_000_000L);
        }
    }

    /**
     * A file under the server's plugins folder.
     */
    String read(String path) throws IOException {
        return Files.readString(new File(folder, "plugins/" + path).toPath());
    }

    void write(String path, String text) throws IOException {
        Files.writeString(new File(folder, "plugins/" + path).toPath(), text);
    }

    static UUID uuid(String name) {
        return Bukkit.getServer().getPlayer(name).getUniqueId();
    }

    @Override
    public void close() throws Exception {
        server.dispatch("stop");
        if (!server.awaitStop(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            fail("the stand-in server did not stop");
        }
    }
}
