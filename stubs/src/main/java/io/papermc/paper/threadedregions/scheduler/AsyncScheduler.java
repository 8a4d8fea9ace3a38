/* Stand-in (stubs/): Folia's scheduler for tasks off the tick threads. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks off the tick threads, timed in real time.
 */
public interface AsyncScheduler {

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
}
