// Stand-in for Paper's API: a section of a configuration, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    // A null value removes the path; a map becomes a section, and a dotted path makes its sections.
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = values.get(path.substring(0, dot));
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                values.put(path.substring(0, dot), child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection s = new ConfigurationSection();
            map.forEach((k, v) -> s.set(String.valueOf(k), v));
            values.put(path, s);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public String getString(String path) {
        // Falls back to null, whereas Bukkit's getString first tries the configuration's default
        // section, which this stub lacks.
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        // Gives 0 without looking up a default section, unlike Bukkit.
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
