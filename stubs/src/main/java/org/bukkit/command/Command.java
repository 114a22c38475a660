// Stand-in for Bukkit's Command: a command a plug-in declared in its plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name;

    /** Server side: made from plugin.yml. */
    public Command(String name) { this.name = name; }

    /** The name in plugin.yml, whatever alias was typed. */
    public String getName() { return name; }
}
