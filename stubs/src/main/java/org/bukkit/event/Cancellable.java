// Stand-in for Bukkit's Cancellable: an event a listener can call off.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
