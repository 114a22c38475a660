// Stand-in for Bukkit's BlockFace: the six faces of a block and their offsets.
package org.bukkit.block;

public enum BlockFace {
    /**
     * Bukkit also has diagonal faces and SELF, and this stub has only these six.
     */
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }

    /** True for a face along one axis. */
    public boolean isCartesian() { return Math.abs(modX) + Math.abs(modY) + Math.abs(modZ) == 1; }

    public BlockFace getOppositeFace() {
        for (BlockFace f : values()) {
            if (f.modX == -modX && f.modY == -modY && f.modZ == -modZ) return f;
        }
        throw new IllegalStateException();
    }
}
