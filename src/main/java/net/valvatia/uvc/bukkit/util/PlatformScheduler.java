package net.valvatia.uvc.bukkit.util;

import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the plugin's repeating and delayed tasks on Folia's regionized schedulers when the server
 * is Folia, and on the BukkitScheduler everywhere else.
 */
public final class PlatformScheduler {

    /**
     * A server tick lasts 50 ms.
     */
    private static final long MILLIS_PER_TICK = 50L;

    private final Plugin plugin;

    public PlatformScheduler(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Folia is recognised by its regionized server class, which no other server has.
     */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Repeats a task on the global region (Folia) or the main thread.
     */
    public void runGlobalTimer(@NotNull Runnable task, long delayTicks, long periodTicks) {
        if (isFolia()) {
            plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks);
        } else {
            plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
    }

    /**
     * Repeats a task off the main thread; the BukkitScheduler counts in ticks, so the milliseconds
     * are turned into ticks there.
     */
    public void runAsyncTimer(@NotNull Runnable task, long delayMs, long periodMs) {
        if (isFolia()) {
            plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
        } else {
            plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task,
                    delayMs / MILLIS_PER_TICK, periodMs / MILLIS_PER_TICK);
        }
    }

    /**
     * Runs a task once after a delay, on the region that owns the location (Folia) or the main
     * thread.
     */
    public void runRegionTaskLater(@NotNull Location location, @NotNull Runnable task, long delayTicks) {
        if (isFolia()) {
            plugin.getServer().getRegionScheduler().runDelayed(plugin, location, t -> task.run(), delayTicks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }
}
