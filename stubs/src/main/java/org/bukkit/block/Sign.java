// Stand-in for Bukkit's Sign state: a copy of the sign's text and wax, written back by update().
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private final SignSide front;
    private boolean waxed;

    Sign(Block block) {
        super(block);
        front = new SignSide(block.lines.clone());
        waxed = block.waxed;
    }

    /**
     * The side argument is ignored and the front is always returned, though Bukkit signs also have
     * a back side.
     */
    public SignSide getSide(Side side) { return front; }
    public boolean isWaxed() { return waxed; }
    public void setWaxed(boolean waxed) { this.waxed = waxed; }

    /**
     * Writes the text and wax to the block. Fails if the block is no longer a sign, unless forced,
     * which makes it a sign again.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        Block b = getBlock();
        if (b.getType() != Material.OAK_WALL_SIGN) {
            if (!force) return false;
            b.setType(Material.OAK_WALL_SIGN, applyPhysics);
        }
        for (int i = 0; i < 4; i++) b.lines[i] = front.line(i);
        b.waxed = waxed;
        return true;
    }
}
