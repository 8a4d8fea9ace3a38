/* Stand-in (stubs/): how a YAML configuration is saved. */
package org.bukkit.configuration.file;

/**
 * The header written above the values, and whether defaults are written in.
 */
public class YamlConfigurationOptions {

    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
