// Stand-in for Paper's API.
package org.bukkit.inventory;

import java.util.List;

public class MerchantRecipe {

    private final ItemStack result;
    /**
     * Fixed once built here; Paper's recipe also has setters for uses and the other counts.
     */
    private final int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    private final float priceMultiplier;
    private final int demand;
    private int specialPrice;
    private final boolean ignoreDiscounts;
    private List<ItemStack> ingredients = List.of();

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier, int demand, int specialPrice, boolean ignoreDiscounts) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPrice = specialPrice;
        this.ignoreDiscounts = ignoreDiscounts;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getDemand() {
        return demand;
    }

    public int getSpecialPrice() {
        return specialPrice;
    }

    public void setSpecialPrice(int specialPrice) {
        this.specialPrice = specialPrice;
    }

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }

    public List<ItemStack> getIngredients() {
        return ingredients.stream().map(ItemStack::clone).toList();
    }

    /**
     * Takes any number of ingredients, while Paper allows at most two.
     */
    public void setIngredients(List<ItemStack> ingredients) {
        this.ingredients = ingredients.stream().map(ItemStack::clone).toList();
    }
}
