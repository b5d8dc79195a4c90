// Stand-in for Paper's API: an enchantment; the registry holds a handful of the game's own.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/**
 * Values are fixed fields here, whereas Paper reads them from the game's enchantment data and
 * tags.
 */
public class Enchantment {

    public static final Enchantment PROTECTION = new Enchantment("protection", 4, false, true);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, false, true);
    public static final Enchantment MENDING = new Enchantment("mending", 1, true, true);
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker", 2, true, true);
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed", 3, true, false);

    private final NamespacedKey key;
    private final int maxLevel;
    private final boolean treasure;
    private final boolean tradeable;

    private Enchantment(String key, int maxLevel, boolean treasure, boolean tradeable) {
        this.key = new NamespacedKey("minecraft", key);
        this.maxLevel = maxLevel;
        this.treasure = treasure;
        this.tradeable = tradeable;
    }

    public NamespacedKey getKey() {
        return key;
    }

    // Every enchantment of the game starts at level 1.
    public int getStartLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isTreasure() {
        return treasure;
    }

    public boolean isTradeable() {
        return tradeable;
    }
}
