// Stand-in for Bukkit's Plugin: a named plug-in the server enables and disables.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
