/* Stand-in (stubs/): services that plugins offer each other. */
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One provider per service type.
 */
public class ServicesManager {

    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, provider);
    }

    /**
     * The provider of the service, or null when none is registered.
     */
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
