// Stand-in for a plug-in that is present but does nothing of its own here (Vault, the economy plug-in).
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class SimplePlugin implements Plugin {
    private final String name;
    private final PluginManager manager;

    SimplePlugin(String name, PluginManager manager) {
        this.name = name;
        this.manager = manager;
    }

    @Override public String getName() { return name; }
    /**
     * Asks the manager, whereas JavaPlugin keeps its own enabled flag.
     */
    @Override public boolean isEnabled() { return manager.isPluginEnabled(this); }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
