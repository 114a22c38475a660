// Stand-in for Bukkit's Material: the materials ShopMaster names, a few that players trade, and the blocks the world uses.
package org.bukkit;

public enum Material {
    AIR(64, false, false),
    // blocks that are items too
    STONE(64, true, true),
    DIRT(64, true, true),
    COBBLESTONE(64, true, true),
    OAK_LOG(64, true, true),
    CHEST(64, true, true),
    HOPPER(64, true, true),
    BEACON(64, true, true),
    BARRIER(64, true, true),
    GOLD_BLOCK(64, true, true),
    EMERALD_BLOCK(64, true, true),
    LAPIS_BLOCK(64, true, true),
    IRON_BARS(64, true, true),
    OAK_DOOR(64, true, true),
    OAK_FENCE_GATE(64, true, true),
    SUNFLOWER(64, true, true),
    PLAYER_HEAD(64, true, true),
    GRAY_STAINED_GLASS_PANE(64, true, true),
    RED_CONCRETE(64, true, true),
    ORANGE_CONCRETE(64, true, true),
    YELLOW_CONCRETE(64, true, true),
    WHITE_CONCRETE(64, true, true),
    LIME_CONCRETE(64, true, true),
    GREEN_CONCRETE(64, true, true),
    CYAN_CONCRETE(64, true, true),
    // a block only: placed from a sign item, never held
    OAK_WALL_SIGN(64, true, false),
    // items only
    DIAMOND(64, false, true),
    EMERALD(64, false, true),
    IRON_INGOT(64, false, true),
    GOLD_INGOT(64, false, true),
    ARROW(64, false, true),
    BOOK(64, false, true),
    PAPER(64, false, true),
    COMPASS(64, false, true),
    NAME_TAG(64, false, true),
    ITEM_FRAME(64, false, true),
    GLOW_ITEM_FRAME(64, false, true),
    ENDER_EYE(64, false, true),
    ENDER_PEARL(16, false, true),
    DIAMOND_SWORD(1, false, true),
    DIAMOND_PICKAXE(1, false, true);

    private final int maxStackSize;
    private final boolean block;
    private final boolean item;

    Material(int maxStackSize, boolean block, boolean item) {
        this.maxStackSize = maxStackSize;
        this.block = block;
        this.item = item;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return item; }
    /** Server side: whether it can be placed as a block. */
    public boolean isBlock() { return block; }
}
