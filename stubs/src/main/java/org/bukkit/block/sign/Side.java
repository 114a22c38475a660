// Stand-in for Bukkit's sign Side: ShopMaster writes the front.
package org.bukkit.block.sign;

/**
 * Bukkit also has BACK.
 */
public enum Side { FRONT }
