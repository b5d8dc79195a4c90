/*
 * Converts a legacy config whose keys use Italian names into the bundled default layout, carrying
 * old values across under their new paths. The old file is loaded into memory and copied to a
 * backup, then the target is replaced by the packaged default, and each mapped value is written
 * over that default before saving and reloading. Nothing happens unless the old file holds at
 * least one key that the map actually renames.
 */
package ch.lorenzo.villagers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class ConfigMigrator {

    private ConfigMigrator() {}

    static void migrate(JavaPlugin plugin, File source, Map<String, String> oldToNew,
                        BiFunction<String, Object, Object> valueFix) {
        if (!source.isFile()) return;
        YamlConfiguration old = YamlConfiguration.loadConfiguration(source);
        // Entries whose old and new names match are ignored here, so a config already in the new
        // layout is left untouched.
        boolean italian = oldToNew.entrySet().stream()
                .anyMatch(e -> !e.getKey().equals(e.getValue()) && old.contains(e.getKey()));
        if (!italian) return;

        File target = new File(plugin.getDataFolder(), "config.yml");
        File backup = new File(plugin.getDataFolder(), "config-old-italian.yml");
        plugin.getDataFolder().mkdirs();
        try {
            Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The old contents are already in memory, so removing the target is harmless even when
            // source and target are the same file, as in onEnable; removing it lets
            // saveDefaultConfig write a fresh copy.
            if (target.isFile()) target.delete();
            plugin.saveDefaultConfig();
            YamlConfiguration fresh = YamlConfiguration.loadConfiguration(target);
            int moved = 0;
            for (Map.Entry<String, String> e : oldToNew.entrySet()) {
                if (!old.contains(e.getKey())) continue;
                if (old.isConfigurationSection(e.getKey())) {
                    // The default section is cleared so only entries from the old section remain
                    // under the new path.
                    fresh.set(e.getValue(), null);
                    ConfigurationSection sec = old.getConfigurationSection(e.getKey());
                    // Deep keys include intermediate sections, so only leaves are copied; for
                    // example old "libri.probabilita.mending" becomes "rare-books.chance.mending".
                    for (String sub : sec.getKeys(true)) {
                        if (!sec.isConfigurationSection(sub)) fresh.set(e.getValue() + "." + sub, sec.get(sub));
                    }
                    moved++;
                    continue;
                }
                Object v = old.get(e.getKey());
                if (valueFix != null) v = valueFix.apply(e.getValue(), v);
                fresh.set(e.getValue(), v);
                moved++;
            }
            fresh.save(target);
            plugin.reloadConfig();
            plugin.getLogger().info("Converted the old Italian config to English (" + moved
                    + " settings kept). The old file is saved as " + backup.getName() + ".");
        } catch (Exception ex) {
            // Any failure is only logged, so the plugin goes on enabling with whatever config is
            // on disk.
            plugin.getLogger().warning("Could not convert the old config: " + ex.getMessage());
        }
    }
}
