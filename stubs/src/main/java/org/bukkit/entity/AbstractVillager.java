// Stand-in for Paper's API.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public abstract class AbstractVillager extends Entity implements Merchant {

    private List<MerchantRecipe> recipes = List.of();

    protected AbstractVillager(Location location) {
        super(location);
    }

    public List<MerchantRecipe> getRecipes() {
        return recipes;
    }

    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public int getRecipeCount() {
        return recipes.size();
    }
}
