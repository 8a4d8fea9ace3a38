/*
 * Keeps players' custom speaking distances in a YAML file in the plugin's data folder, under keys
 * of the form distances.<uuid>. init must run first: it creates the folder and file if needed and
 * loads the file into memory. Until then every method does nothing or returns an empty map. Each
 * write changes the in-memory copy and then rewrites the whole file. All public methods
 * synchronize on the instance so that reads and writes of the shared config don't interleave.
 */
package net.valvatia.uvc.bukkit.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Handles persisting player-specific UVC settings (e.g. speaking distance) to userdata.yml
 * in the plugin's data folder.
 */
public class UserDataStorage {

    private final Plugin plugin;
    private final File dataFile;
    /**
     * Null until init runs; it is then edited in place and never re-read from disk.
     */
    private FileConfiguration config;

    public UserDataStorage(@NotNull Plugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "userdata.yml");
    }

    /**
     * Initialize storage, creating userdata.yml if it doesn't exist.
     */
    public synchronized void init() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        if (!dataFile.exists()) {
            try {
                // A failure here is only logged and the load below still runs, so later saves may
                // fail as well and will also only be logged.
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create userdata.yml: " + e.getMessage());
            }
        }

        this.config = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Loads all player speaking distances from userdata.yml.
     *
     * @return a Map of UUID to custom speaking distances.
     */
    @NotNull
    public synchronized Map<UUID, Float> loadAllDistances() {
        Map<UUID, Float> map = new HashMap<>();
        if (config == null || !config.isConfigurationSection("distances")) {
            return map;
        }

        ConfigurationSection section = config.getConfigurationSection("distances");
        if (section == null) return map;

        // getKeys(false) lists only the direct children of the section, one per saved player.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // getDouble returns 0.0 for a value that is not a number, so such an entry loads
                // as distance 0; only keys that are not valid UUIDs are skipped.
                map.put(uuid, (float) section.getDouble(key));
            } catch (Exception ignored) {
                // Skip any invalid UUID key
            }
        }

        return map;
    }

    /**
     * Saves a specific player's speaking distance to disk.
     *
     * @param playerUuid the UUID of the player
     * @param distance   the speaking distance in blocks
     */
    public synchronized void saveDistance(@NotNull UUID playerUuid, float distance) {
        if (config == null) return;
        // Stored as a double and narrowed back to a float by loadAllDistances.
        config.set("distances." + playerUuid.toString(), (double) distance);
        saveFile();
    }

    /**
     * Removes a player's saved speaking distance.
     *
     * @param playerUuid the UUID of the player
     */
    public synchronized void removeDistance(@NotNull UUID playerUuid) {
        if (config == null) return;
        // Setting null removes the key from the config.
        config.set("distances." + playerUuid.toString(), null);
        saveFile();
    }

    /**
     * Saves all speaking distances to disk.
     *
     * @param distances map of UUID to custom distances
     */
    public synchronized void saveAllDistances(@NotNull Map<UUID, Float> distances) {
        if (config == null) return;
        // wipe out current distances and rewrite
        config.set("distances", null);
        for (Map.Entry<UUID, Float> entry : distances.entrySet()) {
            config.set("distances." + entry.getKey().toString(), (double) entry.getValue());
        }
        saveFile();
    }

    /**
     * Called only from synchronized methods, so it runs under the instance lock and writes on the
     * caller's thread. On an IOException the in-memory change is kept and only a warning is
     * logged.
     */
    private void saveFile() {
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save userdata.yml: " + e.getMessage());
        }
    }
}
