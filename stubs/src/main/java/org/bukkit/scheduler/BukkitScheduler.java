// Stand-in for Bukkit's scheduler: runTask queues a task; the server runs the queue after each console line.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Deque<Map.Entry<Plugin, Runnable>> queue = new ArrayDeque<>();

    /**
     * Bukkit returns a BukkitTask and throws IllegalPluginAccessException here.
     */
    public synchronized void runTask(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        queue.add(Map.entry(plugin, task));
    }

    public synchronized void cancelTasks(Plugin plugin) { queue.removeIf(e -> e.getKey() == plugin); }

    /** Server side: the next queued task, or null. */
    public synchronized Map.Entry<Plugin, Runnable> poll() { return queue.poll(); }
}
