// Stand-in for Bukkit's ItemStack: a material, an amount and an optional meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Unlike Bukkit's ItemStack, equals and hashCode are not overridden, so stacks compare by
 * identity.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta (a blank one if none was set), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        if (type.isAir()) return false;
        meta = newMeta == null ? null : newMeta.clone();
        return true;
    }

    /** Same material and same meta; the amount does not matter. */
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) return false;
        ItemMeta a = meta != null ? meta : new ItemMeta();
        ItemMeta b = other.meta != null ? other.meta : new ItemMeta();
        return a.equals(b);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }
}
