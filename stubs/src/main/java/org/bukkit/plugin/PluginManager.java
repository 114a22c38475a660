// Stand-in for Bukkit's PluginManager: the plug-ins by name, enabling and disabling, listeners and firing events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import standin.ServerImpl;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> event, EventPriority priority, boolean ignoreCancelled) {}

    private final ServerImpl server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Server side. */
    public PluginManager(ServerImpl server) { this.server = server; }

    /** The plug-in of that exact name, or null. */
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Server side: makes a plug-in known (not yet enabled); replaces one of the same name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Server side: forgets a disabled plug-in. */
    public void removePlugin(Plugin plugin) { plugins.remove(plugin.getName(), plugin); }

    /**
     * Bukkit asks the plug-in's own isEnabled; here this set is the record, and
     * JavaPlugin.isEnabled asks it.
     */
    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }

    /** Marks it enabled, then calls onEnable; if that throws, the error is logged and it is disabled. */
    public void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) return;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            server.error("Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops its listeners, tasks and services. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.error("Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    /** Registers each method marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
    }

    /**
     * Runs the handlers declared for exactly this event's class, LOWEST first and MONITOR last, in
     * registration order within a priority; ignoreCancelled ones are skipped once it is cancelled.
     */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(Handler::priority));
        for (Handler h : list) {
            if (h.event() != event.getClass() || !isPluginEnabled(h.plugin())) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e);
            }
        }
    }
}
