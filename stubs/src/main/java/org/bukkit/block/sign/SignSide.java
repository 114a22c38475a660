// Stand-in for Bukkit's SignSide: four lines of text.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public class SignSide {
    private final Component[] lines;

    /** Server side: made by a Sign state around a copy of its lines. */
    public SignSide(Component[] lines) { this.lines = lines; }

    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line; }
}
