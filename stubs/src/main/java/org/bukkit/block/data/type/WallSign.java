// Stand-in for Bukkit's WallSign block data: a sign on a wall, facing away from the block it hangs on.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

public class WallSign extends Directional {
    public WallSign(Material material, BlockFace facing) { super(material, facing); }
}
