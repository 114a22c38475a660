// Stand-in for Bukkit's Sound: the sounds ShopMaster plays.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND,
    BLOCK_CHEST_LOCKED,
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK
}
