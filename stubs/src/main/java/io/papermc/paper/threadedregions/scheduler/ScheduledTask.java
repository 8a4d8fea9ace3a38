/* Stand-in (stubs/): a task that one of Folia's schedulers took. */
package io.papermc.paper.threadedregions.scheduler;

/**
 * A scheduled task.
 */
public interface ScheduledTask {
}
