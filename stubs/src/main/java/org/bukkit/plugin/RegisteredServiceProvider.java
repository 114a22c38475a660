// Stand-in for Bukkit's RegisteredServiceProvider: a service implementation and the plug-in that registered it.
package org.bukkit.plugin;

/**
 * Bukkit's also holds service class and priority.
 */
public class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;

    RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
