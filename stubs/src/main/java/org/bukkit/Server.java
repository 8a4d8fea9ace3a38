/* Stand-in (stubs/): the server interface; standin.server.StandInServer implements it. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server.
 */
public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID uuid);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    /** Folia's scheduler for the global region; Paper serves it too. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    /** Folia's scheduler for tasks off the tick threads; Paper serves it too. */
    AsyncScheduler getAsyncScheduler();

    /** Folia's scheduler for the region that owns a location; Paper serves it too. */
    RegionScheduler getRegionScheduler();
}
