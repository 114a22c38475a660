// Stand-in for Bukkit's BlockData: a copy of a block's data, applied with Block.setBlockData.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
