/*
 * Resolves message keys to Adventure components in each recipient's language, using YAML files in
 * the plugin's lang folder. reload seeds the folder with the bundled languages, renames obsolete
 * keys in each file and indexes every file by its lowercased name. Lookups fall back from the
 * recipient's language to the configured default language and then to the bundled English text.
 * Text gets {name} placeholders replaced and is then parsed as MiniMessage.
 */
package ch.lorenzo.villagers;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {

    private static final List<String> BUILT_IN = List.of("it", "en", "de", "fr");

    private static final Map<String, String> RENAMED_KEYS = Map.of(
            "in-gabbia", "caged",
            "senza-letto", "no-home"
    );

    private final JavaPlugin plugin;
    private final Map<String, YamlConfiguration> langs = new HashMap<>();
    /**
     * Read from the jar, not the data folder, so it still has every key even if the user's en.yml
     * is edited or deleted.
     */
    private YamlConfiguration builtInEnglish;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        langs.clear();
        File dir = new File(plugin.getDataFolder(), "lang");
        for (String code : BUILT_IN) {
            // Only missing files are written, so user edits to the shipped languages are kept.
            if (!new File(dir, code + ".yml").exists()) {
                plugin.saveResource("lang/" + code + ".yml", false);
            }
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File f : files) {
                // "de.yml" becomes language "de"; any extra .yml file dropped into the folder
                // becomes a further language.
                String lang = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
                YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                boolean changed = false;
                for (Map.Entry<String, String> r : RENAMED_KEYS.entrySet()) {
                    if (y.isString(r.getKey())) {
                        // If both keys exist, the new key's text wins and the old key is just
                        // dropped; the file is saved only when something was renamed.
                        if (!y.isString(r.getValue())) {
                            y.set(r.getValue(), y.getString(r.getKey()));
                        }
                        y.set(r.getKey(), null);
                        changed = true;
                    }
                }
                if (changed) {
                    try { y.save(f); } catch (Exception ex) {
                        plugin.getLogger().warning("Could not update " + f.getName() + ": " + ex.getMessage());
                    }
                }
                langs.put(lang, y);
            }
        }
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            // A missing resource or read failure leaves an empty config, so raw then returns the
            // key itself.
            builtInEnglish = in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            builtInEnglish = new YamlConfiguration();
        }
    }

    private String languageOf(CommandSender sender) {
        if (sender instanceof Player p) {
            Locale loc = p.locale();
            if (loc != null) {
                // Locale.toString gives forms such as "de_DE", so a file named "de_de.yml" is
                // preferred over a plain "de.yml".
                String full = loc.toString().toLowerCase(Locale.ROOT);
                if (langs.containsKey(full)) return full;
                String lang = loc.getLanguage().toLowerCase(Locale.ROOT);
                if (langs.containsKey(lang)) return lang;
            }
            return defaultLanguage();
        }
        // The console language is not checked against the loaded files; raw falls back when it has
        // no file.
        return plugin.getConfig().getString("console-language", "en").toLowerCase(Locale.ROOT);
    }

    private String defaultLanguage() {
        return plugin.getConfig().getString("default-language", "en").toLowerCase(Locale.ROOT);
    }

    private String raw(String lang, String key) {
        YamlConfiguration y = langs.get(lang);
        if (y != null && y.isString(key)) return y.getString(key);
        y = langs.get(defaultLanguage());
        // The order is recipient language, default-language, bundled English, then the key text
        // itself, so an unknown key shows as its own name.
        return y != null && y.isString(key) ? y.getString(key) : builtInEnglish.getString(key, key);
    }

    public Component get(CommandSender sender, String key, String... placeholders) {
        String text = raw(languageOf(sender), key);
        // Placeholders come as name, value pairs: ("count", "3") turns "{count}" into "3"; a
        // trailing unpaired name is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return MiniMessage.miniMessage().deserialize(text);
    }

    public void actionBar(Player p, String key, String... placeholders) {
        // An empty string in the language file suppresses the action bar; otherwise get resolves
        // the text again.
        if (!raw(languageOf(p), key).isEmpty()) {
            p.sendActionBar(get(p, key, placeholders));
        }
    }

    public void chat(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(get(sender, key, placeholders));
    }
}
