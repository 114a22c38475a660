// Stand-in for Bukkit's ServicesManager: one provider per service class (the latest registered wins).
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Bukkit's register also takes a ServicePriority and keeps every provider.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    /** The registration for the service, or null if none. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.getPlugin() == plugin);
    }
}
