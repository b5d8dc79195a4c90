// Stand-in for Paper's API.
package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {

    private Map<Enchantment, Integer> stored = new HashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() {
        return Map.copyOf(stored);
    }

    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Returns true even when that level was already stored, unlike Paper.
        if (!ignoreLevelRestriction && level > ench.getMaxLevel()) return false;
        stored.put(ench, level);
        return true;
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new HashMap<>(stored);
        return copy;
    }
}
