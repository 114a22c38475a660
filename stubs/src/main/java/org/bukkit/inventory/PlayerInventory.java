// Stand-in for Bukkit's PlayerInventory: 36 slots, slot 0 being the main hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    /** Server side: made for each player. */
    public PlayerInventory() { super(null, 36, null); }

    /** The stack in the main hand, or an air stack when it is empty. */
    public ItemStack getItemInMainHand() {
        // Bukkit uses the selected hotbar slot.
        ItemStack s = getItem(0);
        return s != null ? s : new ItemStack(Material.AIR, 0);
    }
}
