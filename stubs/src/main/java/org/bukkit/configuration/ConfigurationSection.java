/* Stand-in (stubs/): a section of a configuration, read and written by dotted paths. */
package org.bukkit.configuration;

import java.util.Set;

/**
 * Values under dotted paths such as {@code distance.default}.
 */
public interface ConfigurationSection {

    /**
     * The keys directly under this section.
     */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    boolean isSet(String path);

    /**
     * Sets a value; null removes the path.
     */
    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path, long def);
}
