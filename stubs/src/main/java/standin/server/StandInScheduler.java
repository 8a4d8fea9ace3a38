/*
 * Stand-in (stubs/): the scheduler of the stand-in server. It serves the BukkitScheduler and
 * Folia's global region, region and async schedulers, as Paper does; on Folia the BukkitScheduler
 * refuses every task, as Folia's does.
 */
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run on the main thread at the tick they are due; async tasks run on a thread pool,
 * in real time.
 */
public class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private final boolean folia;
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> due = new ArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    /**
     * A task and, for a sync task, the tick it runs next; a period of zero or less runs it once.
     */
    private static final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final long period;
        private final Consumer<Task> body;
        private long nextTick;

        private Task(Plugin plugin, long period, Consumer<Task> body) {
            this.plugin = plugin;
            this.period = period;
            this.body = body;
        }
    }

    public StandInScheduler(boolean folia) {
        this.folia = folia;
    }

    /**
     * Runs, on the main thread, every sync task that is due at this tick.
     */
    void tick(long tick) {
        currentTick = tick;
        for (Task task; (task = added.poll()) != null; ) {
            due.add(task);
        }
        for (Iterator<Task> it = due.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (!task.plugin.isEnabled()) {
                it.remove();
            } else if (task.nextTick <= tick) {
                run(task);
                if (task.period > 0) {
                    task.nextTick = tick + task.period;
                } else {
                    it.remove();
                }
            }
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    private Task sync(Plugin plugin, long delay, long period, Consumer<Task> body) {
        Task task = new Task(plugin, period, body);
        task.nextTick = currentTick + Math.max(1, delay);
        added.add(task);
        return task;
    }

    private Task async(Plugin plugin, long delay, long period, TimeUnit unit, Consumer<Task> body) {
        Task task = new Task(plugin, period, body);
        async.scheduleAtFixedRate(() -> {
            // A disabled plugin's async task stays scheduled and only skips its body, whereas
            // Bukkit cancels all of a plugin's tasks when the plugin is disabled.
            if (plugin.isEnabled()) {
                run(task);
            }
        }, delay, period, unit);
        return task;
    }

    private static void run(Task task) {
        try {
            task.body.accept(task);
        } catch (Throwable t) {
            task.plugin.getLogger().severe("A task threw " + t);
        }
    }

    private void refuseOnFolia() {
        if (folia) {
            throw new UnsupportedOperationException("Folia does not serve the BukkitScheduler; use its region schedulers");
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        refuseOnFolia();
        return sync(plugin, 0, 0, t -> task.run());
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        refuseOnFolia();
        return sync(plugin, delay, 0, t -> task.run());
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        refuseOnFolia();
        return sync(plugin, delay, period, t -> task.run());
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        refuseOnFolia();
        // Delay and period become wall-clock milliseconds, 50 per tick, so async timers keep real
        // time even while the main loop lags; Bukkit counts them in server ticks.
        return async(plugin, delay * 50, period * 50, TimeUnit.MILLISECONDS, t -> task.run());
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return sync(plugin, initialDelayTicks, periodTicks, task::accept);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        // The location is ignored: the task runs on the main thread among the other sync tasks,
        // not on the thread of the region that owns the location as on Folia.
        return sync(plugin, delayTicks, 0, task::accept);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return async(plugin, initialDelay, period, unit, task::accept);
    }
}
