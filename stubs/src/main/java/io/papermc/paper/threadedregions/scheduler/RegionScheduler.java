/* Stand-in (stubs/): Folia's scheduler for the region that owns a location. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the tick thread of the region that owns a location.
 */
public interface RegionScheduler {

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);
}
