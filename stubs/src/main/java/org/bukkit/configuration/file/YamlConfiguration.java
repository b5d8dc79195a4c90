// Stand-in for Paper's API: a configuration loaded from and saved to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    // A file that is missing or can't be read gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        // Fails silently here, whereas Bukkit logs every failure except a missing file.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> map) map.forEach((k, v) -> config.set(String.valueOf(k), v));
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit's save creates missing parent folders first; this one does not.
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
    }
}
