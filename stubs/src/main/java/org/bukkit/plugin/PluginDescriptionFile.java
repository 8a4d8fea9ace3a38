/* Stand-in (stubs/): what a plugin's plugin.yml declares. */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * A plugin's name, version, main class, dependencies, soft dependencies, commands and permission defaults.
 */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    /**
     * Reads plugin.yml.
     */
    public PluginDescriptionFile(Reader reader) {
        this.yaml = new Yaml().load(reader);
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    @SuppressWarnings("unchecked")
    public List<String> getDepend() {
        return (List<String>) yaml.getOrDefault("depend", Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() {
        return (List<String>) yaml.getOrDefault("softdepend", Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        return ((Map<String, Object>) yaml.getOrDefault("commands", Collections.emptyMap())).keySet();
    }

    /**
     * The {@code default} that plugin.yml gives a permission (true, false, op, not op), or null
     * where it does not declare it.
     */
    @SuppressWarnings("unchecked")
    public String getPermissionDefault(String permission) {
        Map<String, Object> permissions = (Map<String, Object>) yaml.getOrDefault("permissions", Collections.emptyMap());
        Object declared = permissions.get(permission);
        return declared instanceof Map ? String.valueOf(((Map<String, Object>) declared).get("default")) : null;
    }
}
