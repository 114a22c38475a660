// Stand-in for Bukkit's Event: anything the server fires to the plug-ins' listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
