// Stand-in for Paper's API.
package org.bukkit;

public enum Material {
    AIR, STONE, WATER, STONE_SLAB, WHITE_CARPET, OAK_FENCE, OAK_DOOR, SPRUCE_DOOR, IRON_DOOR, EMERALD, BOOK, ENCHANTED_BOOK
}
