// Stand-in for Paper's API.
package org.bukkit.inventory.meta;

/**
 * Holds no data, unlike Paper's ItemMeta.
 */
public class ItemMeta implements Cloneable {

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
