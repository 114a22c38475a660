// Stand-in for Bukkit's CommandSender: a player or the console, who can be told things and hold permissions.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
}
