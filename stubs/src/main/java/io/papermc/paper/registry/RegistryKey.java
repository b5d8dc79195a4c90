// Stand-in for Paper's API.
package io.papermc.paper.registry;

import java.util.List;

import org.bukkit.enchantments.Enchantment;

public record RegistryKey<T>(List<T> entries) {

    /**
     * Only five enchantments, unlike the game's registry, which holds every enchantment.
     */
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>(List.of(Enchantment.PROTECTION,
            Enchantment.SHARPNESS, Enchantment.MENDING, Enchantment.FROST_WALKER, Enchantment.SOUL_SPEED));
}
