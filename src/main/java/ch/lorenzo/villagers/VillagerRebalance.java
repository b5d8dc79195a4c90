/*
 * Rebalances villager trading through four event handlers that share one config. It caps trade
 * discounts when a villager's trade screen opens, swaps newly rolled enchanted-book trades that
 * fail a per-enchantment chance, delays re-taking a job after losing one, and blocks trading with
 * villagers that lack room to move or, optionally, a home bed. onEnable migrates an old config,
 * loads messages and the chance table, then registers the handlers; the reload command refreshes
 * those same sources.
 */
package ch.lorenzo.villagers;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.entity.VillagerCareerChangeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class VillagerRebalance extends JavaPlugin implements Listener {

    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private Messages messages;
    /**
     * Persistent key on each villager holding the wall-clock milliseconds at which it last lost
     * its job.
     */
    private NamespacedKey keyJobLost;

    /**
     * Maps an enchantment key without namespace, such as "mending", to a chance clamped to 0..1.
     */
    private final Map<String, Double> bookChance = new HashMap<>();

    @Override
    public void onEnable() {
        // Migration runs before saveDefaultConfig so the old file is examined before any default
        // is written.
        ConfigMigrator.migrate(this, new File(getDataFolder(), "config.yml"), Map.ofEntries(
                Map.entry("sconto.attivo", "discount-cap.enabled"),
                Map.entry("sconto.massimo", "discount-cap.max-discount"),
                Map.entry("sconto.prezzo-minimo", "discount-cap.min-price"),
                Map.entry("libri.probabilita", "rare-books.chance"),
                Map.entry("libri.attivo", "rare-books.enabled"),
                Map.entry("cambio-lavoro.attivo", "job-change-cooldown.enabled"),
                Map.entry("cambio-lavoro.pausa-secondi", "job-change-cooldown.seconds"),
                Map.entry("gabbia.attivo", "caged-villagers.enabled"),
                Map.entry("gabbia.spazio-minimo", "caged-villagers.min-free-space"),
                Map.entry("gabbia.raggio", "caged-villagers.check-radius"),
                Map.entry("gabbia.richiedi-letto", "caged-villagers.require-bed"),
                Map.entry("lingua-predefinita", "default-language")
        ), null);
        saveDefaultConfig();
        // Messages reads default-language from the config, so it is built after the config is in
        // place.
        this.messages = new Messages(this);
        this.keyJobLost = new NamespacedKey(this, "lavoro_perso");
        loadBookChances();
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Rebuilds the table from scratch, so entries removed from the config disappear on reload.
     */
    private void loadBookChances() {
        bookChance.clear();
        ConfigurationSection s = getConfig().getConfigurationSection("rare-books.chance");
        if (s != null) {
            for (String k : s.getKeys(false)) {
                // "minecraft:mending: 0.1" and "mending: 0.1" both end up under "mending"; a value
                // of 1.5 is stored as 1 and -0.2 as 0.
                String id = k.toLowerCase(Locale.ROOT).replace("minecraft:", "");
                bookChance.put(id, Math.max(0, Math.min(1, s.getDouble(k))));
            }
        }
    }

    /* 1. Anti iper-sconto: limita lo sconto */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTradeOpen(InventoryOpenEvent e) {
        if (!getConfig().getBoolean("discount-cap.enabled", true)) return;
        if (!(e.getInventory() instanceof MerchantInventory mi)) return;
        if (!(mi.getMerchant() instanceof AbstractVillager villager)) return;

        double maxDiscount = Math.max(0, Math.min(1, getConfig().getDouble("discount-cap.max-discount", 0.30)));
        int minPrice = Math.max(1, getConfig().getInt("discount-cap.min-price", 1));

        for (MerchantRecipe r : villager.getRecipes()) {
            if (r.shouldIgnoreDiscounts() || r.getIngredients().isEmpty()) continue;
            // Only the first ingredient's amount is treated as the price; demand adds floor(base ×
            // demand × multiplier), never below zero.
            int base = r.getIngredients().get(0).getAmount();
            int demandBonus = Math.max(0, (int) Math.floor(base * r.getDemand() * r.getPriceMultiplier()));
            int full = base + demandBonus;
            // Example: base 10, no demand, max-discount 0.30 gives full 10 and floor ceil(7.0) =
            // 7; a special price of -9 (cost 1) is raised to -3, so the trade costs 7.
            int floor = Math.max(minPrice, (int) Math.ceil(full * (1 - maxDiscount)));
            // Only discounts deeper than the floor are touched; smaller discounts and surcharges
            // stay as they are.
            if (full + r.getSpecialPrice() < floor) {
                r.setSpecialPrice(floor - full);
            }
        }
    }

    /* 2. Libri incantati rari: sostituisce i libri che non superano la probabilità */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNewTrade(VillagerAcquireTradeEvent e) {
        if (!getConfig().getBoolean("rare-books.enabled", true)) return;
        if (bookChance.isEmpty()) return;
        if (!(e.getEntity() instanceof Villager)) return;

        MerchantRecipe r = e.getRecipe();
        ItemStack result = r.getResult();
        if (result.getType() != Material.ENCHANTED_BOOK) return;
        if (!(result.getItemMeta() instanceof EnchantmentStorageMeta meta)) return;

        boolean replace = false;
        // Any listed enchantment on the book whose roll fails replaces the whole trade;
        // enchantments with no configured chance never trigger it.
        for (Enchantment ench : meta.getStoredEnchants().keySet()) {
            Double chance = bookChance.get(ench.getKey().getKey());
            // nextDouble lies in [0, 1), so chance 1 always passes and chance 0 always fails; with
            // 0.1, a roll of 0.42 fails.
            if (chance != null && ThreadLocalRandom.current().nextDouble() >= chance) {
                replace = true;
            }
        }
        if (!replace) return;

        MerchantRecipe replacement = randomBookTrade(r);
        // With no eligible enchantment the original book trade stays.
        if (replacement != null) {
            e.setRecipe(replacement);
        }
    }

    /**
     * Builds a book with one random tradeable enchantment that has no configured chance or a
     * chance of 1, so the substitute never needs another roll, and keeps the original's use
     * counters, experience and pricing settings.
     */
    private MerchantRecipe randomBookTrade(MerchantRecipe original) {
        List<Enchantment> pool = new ArrayList<>();
        for (Enchantment en : RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT)) {
            Double chance = bookChance.get(en.getKey().getKey());
            if (en.isTradeable() && (chance == null || chance >= 1.0)) pool.add(en);
        }
        if (pool.isEmpty()) return null;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Enchantment picked = pool.get(rnd.nextInt(pool.size()));
        // Picks a level uniformly between the start level and the max level inclusive.
        int level = picked.getStartLevel() + rnd.nextInt(picked.getMaxLevel() - picked.getStartLevel() + 1);

        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta bm = (EnchantmentStorageMeta) book.getItemMeta();
        bm.addStoredEnchant(picked, level, true);
        book.setItemMeta(bm);

        // Level 3 gives 2 + (0 to 34) + 9, so 11 to 45; treasure enchantments double that, and the
        // result is capped at 64, one stack.
        int cost = 2 + rnd.nextInt(5 + level * 10) + 3 * level;
        if (picked.isTreasure()) cost *= 2;
        cost = Math.min(cost, 64);

        MerchantRecipe out = new MerchantRecipe(book,
                original.getUses(), original.getMaxUses(),
                original.hasExperienceReward(), original.getVillagerExperience(),
                original.getPriceMultiplier(), original.getDemand(),
                original.getSpecialPrice(), original.shouldIgnoreDiscounts());

        List<ItemStack> ingredients = new ArrayList<>();
        // Cloned so that changing the amount leaves the original recipe's stacks unchanged.
        for (ItemStack ing : original.getIngredients()) ingredients.add(ing.clone());
        // With no original ingredients, the price becomes emeralds plus a book.
        if (ingredients.isEmpty()) {
            ingredients.add(new ItemStack(Material.EMERALD, cost));
            ingredients.add(new ItemStack(Material.BOOK));
        } else {
            ingredients.get(0).setAmount(cost);
        }
        out.setIngredients(ingredients);
        return out;
    }

    /* 3. Raffreddamento cambio lavoro */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCareerChange(VillagerCareerChangeEvent e) {
        if (!getConfig().getBoolean("job-change-cooldown.enabled", true)) return;
        Villager v = e.getEntity();
        long now = System.currentTimeMillis();

        // Losing a job only records the time; later career changes are then checked against that
        // record.
        if (e.getReason() == VillagerCareerChangeEvent.ChangeReason.LOSING_JOB) {
            v.getPersistentDataContainer().set(keyJobLost, PersistentDataType.LONG, now);
            return;
        }
        Long lost = v.getPersistentDataContainer().get(keyJobLost, PersistentDataType.LONG);
        if (lost == null) return;

        // Example: 600 seconds is 600000 ms; a villager that lost its job 300000 ms ago is
        // refused, and once the pause has passed the record is removed and the change goes
        // through. The wall-clock time is stored on the entity, so the pause also runs while the
        // server is offline.
        long pause = getConfig().getLong("job-change-cooldown.seconds", 600) * 1000L;
        if (now - lost < pause) {
            e.setCancelled(true);
        } else {
            v.getPersistentDataContainer().remove(keyJobLost);
        }
    }

    /* 4. Niente trade su villager in gabbia */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVillagerClick(PlayerInteractEntityEvent e) {
        if (!getConfig().getBoolean("caged-villagers.enabled", true)) return;
        if (!(e.getRightClicked() instanceof Villager v)) return;
        // Villagers with no trades are left alone.
        if (v.getRecipeCount() == 0) return;
        Player p = e.getPlayer();
        if (p.hasPermission("villagerrebalance.bypass")) return;

        // Caging is checked first, so a caged villager reports "caged" even when it also lacks a
        // bed; both values are message keys.
        String reason = null;
        if (isCaged(v)) reason = "caged";
        else if (getConfig().getBoolean("caged-villagers.require-bed", false)
                && v.getMemory(MemoryKey.HOME) == null) reason = "no-home";
        if (reason == null) return;

        e.setCancelled(true);
        // The event fires once per hand; both hands are cancelled, but only the main hand gives
        // feedback, so the message does not appear twice.
        if (e.getHand() == EquipmentSlot.HAND) {
            v.shakeHead();
            messages.actionBar(p, reason);
        }
    }

    /** Flood-fill a piedi. Porte e blocchi alti al massimo mezzo blocco non bloccano. */
    public boolean isCaged(Villager v) {
        // A villager riding any vehicle counts as caged.
        if (v.isInsideVehicle()) return true;

        int need = Math.max(1, getConfig().getInt("caged-villagers.min-free-space", 6));
        int radius = Math.max(1, getConfig().getInt("caged-villagers.check-radius", 3));
        Block start = v.getLocation().getBlock();
        // When the villager's own block cannot be stood in but the one above can, the search
        // starts one block higher.
        if (!standable(start) && standable(start.getRelative(BlockFace.UP))) {
            start = start.getRelative(BlockFace.UP);
        }

        Set<Block> seen = new HashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        // found counts the start cell; with need 6, a villager in a one-cell pit finds only 1 and
        // is caged.
        int found = 1;

        while (!queue.isEmpty()) {
            Block cur = queue.poll();
            for (BlockFace f : SIDES) {
                Block side = cur.getRelative(f);
                Block next = null;
                // Each horizontal neighbour can be reached at the same level, one step up when the
                // side block is at most one block tall and there is head room two above the
                // current cell for the jump, or one step down when the side block itself leaves
                // head room.
                if (standable(side)) {
                    next = side;
                } else if (topOf(side) <= 1 // a step up onto a fence (1.5 tall) is more than one block
                        && standable(side.getRelative(BlockFace.UP)) && clearHead(cur.getRelative(BlockFace.UP, 2))) {
                    next = side.getRelative(BlockFace.UP);
                } else if (standable(side.getRelative(BlockFace.DOWN)) && clearHead(side)) {
                    next = side.getRelative(BlockFace.DOWN);
                }
                if (next == null || seen.contains(next)) continue;
                // The search stays inside a box reaching radius blocks from the start on each
                // axis, so space farther away does not count.
                if (Math.abs(next.getX() - start.getX()) > radius
                        || Math.abs(next.getZ() - start.getZ()) > radius
                        || Math.abs(next.getY() - start.getY()) > radius) continue;
                seen.add(next);
                // Returns as soon as enough distinct cells are reached, without exploring the
                // rest.
                if (++found >= need) return false;
                queue.add(next);
            }
        }
        // The reachable cells ran out before reaching min-free-space.
        return true;
    }

    /**
     * Height of the tallest collision box in block units: 0 for air, 0.5 for a bottom slab, 1.5
     * for a fence.
     */
    private static double topOf(Block b) {
        VoxelShape shape = b.getCollisionShape();
        double top = 0;
        for (BoundingBox box : shape.getBoundingBoxes()) top = Math.max(top, box.getMaxY());
        return top;
    }

    private static boolean isDoor(Block b) {
        return Tag.MOB_INTERACTABLE_DOORS.isTagged(b.getType());
    }

    /**
     * Feet space allows doors and anything at most half a block tall, such as slabs or carpets.
     */
    private static boolean clearFeet(Block b) {
        return isDoor(b) || topOf(b) <= 0.5;
    }

    /**
     * Head space must have no collision at all unless it is a door.
     */
    private static boolean clearHead(Block b) {
        return isDoor(b) || b.getCollisionShape().getBoundingBoxes().isEmpty();
    }

    /**
     * A cell is standable when feet and head are clear and there is a floor: either a low block in
     * the cell itself, such as a slab, a block below taller than half a block, or water below.
     */
    private static boolean standable(Block b) {
        if (!clearFeet(b) || !clearHead(b.getRelative(BlockFace.UP))) return false;
        boolean ownFloor = topOf(b) > 0;
        Block below = b.getRelative(BlockFace.DOWN);
        boolean floorBelow = topOf(below) > 0.5 || below.getType() == Material.WATER;
        return ownFloor || floorBelow;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The config is reloaded first because messages and book chances both read it.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            messages.reload();
            loadBookChances();
            messages.chat(sender, "cmd-reload");
            return true;
        }
        // Returning false makes the server show the command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests "reload" only while the typed text is a case-insensitive prefix of it.
        return args.length == 1 && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))
                ? List.of("reload") : List.of();
    }
}
