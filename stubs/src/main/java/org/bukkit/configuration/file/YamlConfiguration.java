/* Stand-in (stubs/): a YAML file configuration; SnakeYAML reads and writes the text. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A configuration kept as YAML.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    /**
     * Reads a file; a missing or unreadable file gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    /**
     * Replaces the values with those the YAML text holds.
     */
    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        map.clear();
        if (loaded instanceof Map) {
            map.putAll((Map<String, Object>) loaded);
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * A value written into the file on save when copyDefaults is on and the path is unset.
     */
    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults()) {
            defaults.forEach((path, value) -> {
                if (!isSet(path)) {
                    set(path, value);
                }
            });
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        return text.append(map.isEmpty() ? "" : new Yaml(dumper).dump(map)).toString();
    }
}
