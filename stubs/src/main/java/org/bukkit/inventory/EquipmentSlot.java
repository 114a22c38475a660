// Stand-in for Bukkit's EquipmentSlot: the hand a player interacts with.
package org.bukkit.inventory;

/**
 * Bukkit also has OFF_HAND and armour slots.
 */
public enum EquipmentSlot { HAND }
