/* Stand-in (stubs/): a task that the BukkitScheduler took. */
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {
}
