// Stand-in for Paper's API.
package org.bukkit;

import java.util.Set;

public interface Tag<T> {

    /**
     * Only two doors here; the game's tag holds every wooden door.
     */
    Tag<Material> MOB_INTERACTABLE_DOORS = Set.of(Material.OAK_DOOR, Material.SPRUCE_DOOR)::contains;

    boolean isTagged(T item);
}
