/* Stand-in (stubs/): a plugin as the server and other plugins see it. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * A plugin of the server.
 */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    Server getServer();
}
