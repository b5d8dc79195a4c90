/*
 * Runs the plug-in end to end on the stub server: a test writes files under a fresh temporary
 * folder, start() loads and enables the plug-in there, and fired Bukkit events show what its
 * handlers change on events, recipes, villagers and players. Config edits go through set(), which
 * saves config.yml and runs the reload command, so the plug-in sees them only after that round
 * trip. Console replies collect as plain text in console, and players keep their own messages and
 * action bars. cell() builds each villager's small world, and its walls decide what the cage check
 * finds.
 */
package ch.lorenzo.villagers;

import static org.bukkit.Material.*;
import static org.bukkit.event.entity.VillagerCareerChangeEvent.ChangeReason.*;
import static org.bukkit.inventory.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerRebalanceTest {

    @TempDir
    File root;
    final Server server = new Server();
    final List<String> console = new ArrayList<>();
    final CommandSender consoleSender = message -> console.add(plain(message));
    VillagerRebalance plugin;

    static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    /**
     * Same folder that Server.load gives the plug-in (plugins/ plus the name in plugin.yml), so
     * tests can write files before start() and read them after.
     */
    File data(String path) {
        return new File(root, "plugins/VillagerRebalance/" + path);
    }

    void write(String path, String text) throws IOException {
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text);
    }

    void start() throws Exception {
        plugin = (VillagerRebalance) server.load(root);
    }

    // Edits config.yml as an owner would, then reloads it with the command.
    void set(String path, Object value) throws IOException {
        plugin.getConfig().set(path, value);
        // Saved before the reload because the reload command reads config.yml from disk, as the
        // reload test shows.
        plugin.getConfig().save(data("config.yml"));
        server.dispatchCommand(consoleSender, "villagerrebalance reload");
    }

    <E extends Event> E fire(E event) {
        // Returns the same event so callers can read what the handlers left on it, such as the
        // cancelled flag or a replaced recipe.
        server.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * A book trade costing base emeralds at multiplier 0.05; handlers change it in place, so tests
     * read its special price afterwards.
     */
    static MerchantRecipe trade(int base, int demand, int specialPrice, boolean ignoreDiscounts) {
        MerchantRecipe r = new MerchantRecipe(new ItemStack(BOOK), 0, 12, true, 1, 0.05f, demand, specialPrice, ignoreDiscounts);
        r.setIngredients(List.of(new ItemStack(EMERALD, base)));
        return r;
    }

    // A trader on a stone floor, walled in two blocks high but for the east side, which holds feet and head.
    static Villager cell(Material feet, Material head) {
        World w = new World();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                w.setType(x, 0, z, STONE);
                // The eight blocks at Chebyshev distance 1 from (0, 0) get walls at y 1 and 2,
                // ringing the villager's block on the 9 by 9 floor.
                if (Math.max(Math.abs(x), Math.abs(z)) == 1) {
                    w.setType(x, 1, z, STONE);
                    w.setType(x, 2, z, STONE);
                }
            }
        }
        // So cell(AIR, AIR) leaves a two-high gap at x 1, z 0, and cell(STONE, STONE) leaves a
        // closed ring.
        w.setType(1, 1, 0, feet);
        w.setType(1, 2, 0, head);
        // Puts the villager in block (0, 1, 0), on the floor inside the ring.
        Villager v = new Villager(new Location(w, 0.5, 1, 0.5));
        // One trade, because a villager with none is not refused, as the click test shows.
        v.setRecipes(List.of(trade(10, 0, 0, false)));
        return v;
    }

    boolean click(Player p, Villager v, EquipmentSlot hand) {
        return fire(new PlayerInteractEntityEvent(p, v, hand)).isCancelled();
    }

    static List<String> bars(Player p) {
        return p.getActionBars().stream().map(VillagerRebalanceTest::plain).toList();
    }

    @Test
    void startWritesMissingFilesAndKeepsExistingOnes() throws Exception {
        write("lang/en.yml", "cmd-reload: edited");
        start();
        for (String f : List.of("config.yml", "lang/it.yml", "lang/de.yml", "lang/fr.yml")) assertTrue(data(f).isFile(), f);
        assertEquals("cmd-reload: edited", Files.readString(data("lang/en.yml").toPath()));
    }

    @Test
    void oldItalianConfigIsConvertedOnce() throws Exception {
        String old = "sconto:\n  massimo: 0.5\nlibri:\n  probabilita:\n    sharpness: 0.1\nlingua-predefinita: it\n";
        write("config.yml", old);
        start();
        assertEquals(0.5, plugin.getConfig().getDouble("discount-cap.max-discount"));
        assertEquals(Set.of("sharpness"), plugin.getConfig().getConfigurationSection("rare-books.chance").getKeys(true));
        assertEquals("it", plugin.getConfig().getString("default-language"));
        // The default 0 proves that conversion wrote the missing key with 3.
        assertEquals(3, plugin.getConfig().getInt("caged-villagers.check-radius", 0));
        assertFalse(plugin.getConfig().contains("sconto"));
        assertEquals(old, Files.readString(data("config-old-italian.yml").toPath()));

        // With the backup gone, a second server on the same folder must neither convert again nor
        // rewrite the backup, and the fr just set must survive.
        data("config-old-italian.yml").delete();
        set("default-language", "fr");
        new Server().load(root);
        assertEquals("fr", YamlConfiguration.loadConfiguration(data("config.yml")).getString("default-language"));
        assertFalse(data("config-old-italian.yml").exists());
    }

    /**
     * Fires the open event for a merchant inventory holding r and returns the special price the
     * handlers left on it.
     */
    int open(MerchantRecipe r) {
        Villager v = cell(AIR, AIR);
        v.setRecipes(List.of(r));
        fire(new InventoryOpenEvent(new MerchantInventory(v)));
        return r.getSpecialPrice();
    }

    @Test
    void discountCapRaisesOnlyPricesBelowTheFloor() throws Exception {
        start();
        // Under the shipped settings, a -5 special price on base 10 with demand 2 is raised to -3;
        // -2 is above the floor and stays; a trade that ignores discounts keeps -5.
        assertEquals(-3, open(trade(10, 2, -5, false)));
        assertEquals(-2, open(trade(10, 2, -2, false)));
        assertEquals(-5, open(trade(10, 2, -5, true)));
        set("discount-cap.min-price", 5);
        // Base 4, demand 0 and special 0 cost 4, below the floor of 5, so the special price
        // becomes 1 and the cost 4 + 1 = 5.
        assertEquals(1, open(trade(4, 0, 0, false)));
        set("discount-cap.enabled", false);
        assertEquals(-5, open(trade(10, 2, -5, false)));
    }

    /**
     * Distinctive uses, experience, multiplier, demand and special price let a test check that a
     * replacement carries them all over.
     */
    static MerchantRecipe book(Enchantment enchantment) {
        ItemStack book = new ItemStack(ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        meta.addStoredEnchant(enchantment, 1, true);
        book.setItemMeta(meta);
        MerchantRecipe r = new MerchantRecipe(book, 3, 12, true, 5, 0.2f, 4, -2, false);
        r.setIngredients(List.of(new ItemStack(EMERALD, 9), new ItemStack(BOOK)));
        return r;
    }

    MerchantRecipe acquire(MerchantRecipe r) {
        return fire(new VillagerAcquireTradeEvent(cell(AIR, AIR), r)).getRecipe();
    }

    @Test
    void failedRollReplacesTheBookWithAnUnlistedTradeableOne() throws Exception {
        start();
        set("rare-books.chance", Map.of("minecraft:MENDING", 0, "sharpness", 1.5));
        // Thirty rounds, because the replacement is random.
        for (int i = 0; i < 30; i++) {
            MerchantRecipe r = acquire(book(Enchantment.MENDING));
            var stored = ((EnchantmentStorageMeta) r.getResult().getItemMeta()).getStoredEnchants().entrySet().iterator().next();
            Enchantment e = stored.getKey();
            int level = stored.getValue();
            int cost = r.getIngredients().get(0).getAmount();
            assertTrue(e.isTradeable() && e != Enchantment.MENDING && level >= 1 && level <= e.getMaxLevel());
            // For example, sharpness level 3 costs at least 2 + 3 × 3 = 11 emeralds, and frost
            // walker level 2, a treasure, at least (2 + 6) × 2 = 16; every cost is at most 64.
            assertTrue(cost >= Math.min(64, (2 + 3 * level) * (e.isTreasure() ? 2 : 1)) && cost <= 64);
            assertEquals(List.of(EMERALD, BOOK), r.getIngredients().stream().map(ItemStack::getType).toList());
            assertEquals(List.of(3, 12, true, 5, 0.2f, 4, -2), List.of(r.getUses(), r.getMaxUses(), r.hasExperienceReward(),
                    r.getVillagerExperience(), r.getPriceMultiplier(), r.getDemand(), r.getSpecialPrice()));
        }
        MerchantRecipe sharp = book(Enchantment.SHARPNESS);
        assertSame(sharp, acquire(sharp));
    }

    @Test
    void bookIsKeptWhenThePoolIsEmptyOrTheJobIsOff() throws Exception {
        start();
        Map<String, Object> all = new HashMap<>();
        // Chance 0 for every registry enchantment leaves nothing to swap in, so the book stays the
        // same object.
        for (Enchantment e : RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT)) all.put(e.getKey().getKey(), 0);
        set("rare-books.chance", all);
        MerchantRecipe r = book(Enchantment.MENDING);
        assertSame(r, acquire(r));
        set("rare-books.chance", Map.of("mending", 0));
        set("rare-books.enabled", false);
        // With the feature switched off, even a chance-0 book is kept.
        assertSame(r, acquire(r));
    }

    @Test
    void jobChangeWithinTheCooldownIsCancelledAndTheMarkClearedAfter() throws Exception {
        start();
        Villager v = cell(AIR, AIR);
        // Losing the job starts the cooldown, so a new job right after, under the default length,
        // is cancelled.
        fire(new VillagerCareerChangeEvent(v, LOSING_JOB));
        assertTrue(fire(new VillagerCareerChangeEvent(v, EMPLOYED)).isCancelled());
        set("job-change-cooldown.seconds", 0);
        // Zero seconds lets the change pass, and passing clears the mark, so a 600-second cooldown
        // afterwards no longer blocks this villager.
        assertFalse(fire(new VillagerCareerChangeEvent(v, EMPLOYED)).isCancelled());
        set("job-change-cooldown.seconds", 600);
        assertFalse(fire(new VillagerCareerChangeEvent(v, EMPLOYED)).isCancelled());
    }

    @Test
    void clickOnACagedVillagerIsRefusedWithHeadShakeAndActionBar() throws Exception {
        start();
        Villager v = cell(STONE, STONE);
        Player p = new Player(Locale.ITALY);
        assertTrue(click(p, v, HAND));
        assertEquals(List.of("Questo villager è in gabbia e non commercia."), bars(p));
        assertTrue(click(p, v, OFF_HAND));
        // Both counts must be 1: the off-hand click is refused without a second bar or head shake.
        assertEquals(1, p.getActionBars().size() * v.getHeadShakes());
        assertFalse(click(new Player(Locale.ITALY, "villagerrebalance.bypass"), v, HAND));
        v.setRecipes(List.of());
        assertFalse(click(p, v, HAND));
        v.setRecipes(List.of(trade(1, 0, 0, false)));
        // With an empty caged message, the refusal below shows no bar, so the count stays 1.
        write("lang/it.yml", "caged: ''\nno-home: senza letto");
        set("caged-villagers.require-bed", true);
        assertTrue(click(p, v, HAND));
        assertEquals(1, p.getActionBars().size());

        Villager free = cell(AIR, AIR);
        assertTrue(click(p, free, HAND));
        // Only the bed rule can refuse the open cell, and its message is the second bar.
        assertEquals("senza letto", bars(p).get(1));
        // A HOME memory counts as a bed.
        free.setMemory(MemoryKey.HOME, free.getLocation());
        assertFalse(click(p, free, HAND));
    }

    @Test
    void floodFillPassesWoodenDoorsLowBlocksStepsAndWater() throws Exception {
        start();
        // Oak doors are in MOB_INTERACTABLE_DOORS and let the search out; iron doors are not.
        assertFalse(plugin.isCaged(cell(OAK_DOOR, OAK_DOOR)));
        assertTrue(plugin.isCaged(cell(IRON_DOOR, IRON_DOOR)));
        // A half-high slab and a one-block stone step with air above it pass; a fence, 1.5 high,
        // does not.
        assertFalse(plugin.isCaged(cell(STONE_SLAB, AIR)));
        assertFalse(plugin.isCaged(cell(STONE, AIR)));
        assertTrue(plugin.isCaged(cell(OAK_FENCE, AIR)));
        Villager v = cell(AIR, AIR);
        World w = v.getLocation().world();
        // A hole with nothing below cages the villager; stone one block lower makes it a step down
        // and frees it.
        w.setType(1, 0, 0, AIR);
        assertTrue(plugin.isCaged(v));
        w.setType(1, -1, 0, STONE);
        assertFalse(plugin.isCaged(v));
        // Water in the gap, with nothing under it, is a way out too.
        w.setType(1, -1, 0, AIR);
        w.setType(1, 0, 0, WATER);
        assertFalse(plugin.isCaged(v));
        // Riding a vehicle cages the villager whatever its surroundings.
        v.setInsideVehicle(true);
        assertTrue(plugin.isCaged(v));
        set("caged-villagers.check-radius", 1);
        assertTrue(plugin.isCaged(cell(AIR, AIR)));
    }

    @Test
    void reloadCommandAnswersAndOtherArgumentsGetTheUsage() throws Exception {
        start();
        // Written after start, so console-language de applies only after the reload.
        write("config.yml", "console-language: de\n");
        write("lang/de.yml", "cmd-reload: <b>neu</b>");
        server.dispatchCommand(consoleSender, "villagerrebalance reload");
        // An unknown argument gets the usage line, with <command> filled in by the server.
        server.dispatchCommand(consoleSender, "villagerrebalance foo");
        // The bold tag is parsed, not shown as text.
        assertEquals(List.of("neu", "/villagerrebalance reload"), console);
    }

    @Test
    void tabCompletionOffersReload() throws Exception {
        start();
        assertEquals(List.of("reload"), plugin.onTabComplete(consoleSender, null, "villagerrebalance", new String[] {"RE"}));
        assertEquals(List.of(), plugin.onTabComplete(consoleSender, null, "villagerrebalance", new String[] {"x"}));
    }

    @Test
    void messagesFollowTheReadersLanguageThenFallBack() throws Exception {
        write("lang/pt_BR.yml", "cmd-reload: brasil");
        write("lang/pt.yml", "cmd-reload: portugal\nhi: 'Hi {name}'");
        write("lang/de.yml", "caged: x");
        write("lang/it.yml", "in-gabbia: old\nsenza-letto: old\nno-home: new");
        write("config.yml", "default-language: de\nconsole-language: fr\n");
        start();
        List<String> got = new ArrayList<>();
        // pt-BR finds pt_BR.yml, pt-PT falls back to pt.yml, and ja ends at the built-in English,
        // because the default de lacks cmd-reload.
        for (String tag : List.of("pt-BR", "pt-PT", "ja")) {
            Player p = new Player(Locale.forLanguageTag(tag));
            server.dispatchCommand(p, "villagerrebalance reload");
            got.add(plain(p.getMessages().get(0)));
        }
        server.dispatchCommand(consoleSender, "villagerrebalance reload");
        assertEquals(List.of("brasil", "portugal", "VillagerRebalance reloaded."), got);
        assertEquals(List.of("VillagerRebalance rechargé."), console);
        YamlConfiguration it = YamlConfiguration.loadConfiguration(data("lang/it.yml"));
        // The old keys in it.yml are renamed, and the existing no-home value wins over
        // senza-letto.
        assertEquals(Set.of("caged", "no-home"), it.getKeys(true));
        assertEquals("old new", it.getString("caged") + " " + it.getString("no-home"));
        Messages messages = new Messages(plugin);
        Player pt = new Player(Locale.forLanguageTag("pt"));
        // {name} takes the argument, and the argument's bold tag is parsed rather than shown.
        assertEquals("Hi Bob", plain(messages.get(pt, "hi", "name", "<b>Bob</b>")));
        // A key missing in pt comes from the default de; a key found nowhere gives back its own
        // name.
        assertEquals("x nope", plain(messages.get(pt, "caged")) + " " + plain(messages.get(pt, "nope")));
    }
}
