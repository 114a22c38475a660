// Stand-in for Bukkit's Inventory: numbered slots of item stacks with a holder; a double chest's joins two chests' slots.
package org.bukkit.inventory;

import java.util.HashMap;
import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final Inventory first, second;

    /** Server side: an inventory of its own slots. */
    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
        this.first = this.second = null;
    }

    /** Server side: a view over two inventories, the first's slots then the second's. */
    public Inventory(InventoryHolder holder, Inventory first, Inventory second) {
        this.holder = holder;
        this.title = null;
        this.slots = null;
        this.first = first;
        this.second = second;
    }

    public InventoryHolder getHolder() { return holder; }

    /** Server side: the title given to Bukkit.createInventory, or null. */
    public Component title() { return title; }

    public int getSize() { return slots != null ? slots.length : first.getSize() + second.getSize(); }

    /** The stack itself (changes to it change the inventory), or null for an empty slot. */
    public ItemStack getItem(int index) {
        if (slots != null) return slots[index];
        return index < first.getSize() ? first.getItem(index) : second.getItem(index - first.getSize());
    }

    public void setItem(int index, ItemStack item) {
        if (slots == null) {
            if (index < first.getSize()) first.setItem(index, item);
            else second.setItem(index - first.getSize(), item);
            return;
        }
        // The stack is kept as given, so later changes to it change the slot, whereas Bukkit
        // stores a copy.
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] all = new ItemStack[getSize()];
        for (int i = 0; i < all.length; i++) all[i] = getItem(i);
        return all;
    }

    /**
     * Adds copies of the stacks: first onto similar stacks with room, then into empty slots, never
     * past the material's stack size. Returns what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int i = 0; i < getSize() && left > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int put = Math.min(left, max - s.getAmount());
                    s.setAmount(s.getAmount() + put);
                    left -= put;
                }
            }
            for (int i = 0; i < getSize() && left > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack s = item.clone();
                    s.setAmount(Math.min(left, max));
                    setItem(i, s);
                    left -= s.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }
}
