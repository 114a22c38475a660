// Stand-in for Bukkit's Vector: a velocity (x, y, z).
package org.bukkit.util;

/**
 * No getters, unlike Bukkit.
 */
public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
