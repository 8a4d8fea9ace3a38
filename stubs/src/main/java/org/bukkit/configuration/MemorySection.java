/* Stand-in (stubs/): a configuration section held in nested maps. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A section over a live map: a nested map is a child section, and writes go through to it.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map;

    public MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * The keys directly under this section; the deep listing is not served.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored in this stub, unlike Bukkit, where true also lists every nested
        // path under this section.
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof Map ? section(child).get(path.substring(dot + 1)) : null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new LinkedHashMap<String, Object>();
            map.put(key, child);
        }
        section(child).set(path.substring(dot + 1), value);
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? section(value) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @SuppressWarnings("unchecked")
    private static MemorySection section(Object map) {
        // Each lookup wraps the nested map in a new section object, whereas Bukkit hands back the
        // one section it keeps for that path.
        return new MemorySection((Map<String, Object>) map);
    }
}
