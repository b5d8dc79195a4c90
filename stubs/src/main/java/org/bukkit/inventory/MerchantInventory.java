// Stand-in for Paper's API.
package org.bukkit.inventory;

/**
 * A record here; Paper's MerchantInventory is an interface.
 */
public record MerchantInventory(Merchant merchant) implements Inventory {

    public Merchant getMerchant() {
        return merchant;
    }
}
