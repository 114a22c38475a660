// Stand-in for Bukkit's JavaPlugin: the plug-in's main class, handed its server, logger and data folder when the server creates it.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import standin.ServerImpl;

public abstract class JavaPlugin implements Plugin {
    private final ServerImpl server;
    private final String name;
    private final File dataFolder;
    private final Logger logger;

    /** Only the server that loads the plug-in can create it. */
    protected JavaPlugin() {
        ServerImpl.PluginInit init = ServerImpl.pluginInit();
        if (init == null) throw new IllegalStateException("A JavaPlugin is created by the server that loads it");
        this.server = init.server();
        this.name = init.name();
        this.dataFolder = init.dataFolder();
        this.logger = init.logger();
    }

    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    /** plugins/NAME/ under the server's folder; the plug-in creates it when it needs it. */
    public File getDataFolder() { return dataFolder; }

    @Override
    public String getName() { return name; }

    /**
     * Bukkit keeps this as a flag in the plug-in itself; this stub asks the plug-in manager
     * instead.
     */
    @Override
    public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    /** A command of this plug-in's plugin.yml; label is the name or alias typed. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
