// Stand-in for Bukkit's ConfigurationSection: dotted paths over an ordered map, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    /** The root section of a configuration. */
    protected ConfigurationSection() {
        this.root = (MemoryConfiguration) this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.path = parent.full(key);
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private Object defaultValue(String key) {
        MemoryConfiguration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(full(key));
    }

    /** The value here, else the defaults' value at the same path. */
    public Object get(String key) {
        return get(key, defaultValue(key));
    }

    /** The value here, else def (the defaults are not asked, as in Bukkit). */
    public Object get(String key, Object def) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            Object value = map.get(key);
            return value == null ? def : value;
        }
        ConfigurationSection section = getConfigurationSection(key.substring(0, dot));
        return section == null ? def : section.get(key.substring(dot + 1), def);
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    /** A section only present in the defaults is given as an empty section that reads through to them. */
    public ConfigurationSection getConfigurationSection(String key) {
        Object value = get(key, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return defaultValue(key) instanceof ConfigurationSection ? new ConfigurationSection(this, key) : null;
    }

    public String getString(String key) {
        return string(get(key), null);
    }

    public String getString(String key, String def) {
        return string(get(key, def), def);
    }

    private static String string(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String key, int def) {
        return get(key, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String key, long def) {
        return get(key, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String key, double def) {
        return get(key, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        return get(key, def) instanceof Boolean b ? b : def;
    }

    /** Scalars of the list as text; empty when there is no list. */
    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** Keys in insertion order; deep adds the dotted paths of nested keys. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(c -> keys.add(k + "." + c));
        });
        return keys;
    }

    /** Null removes; a map becomes a section; missing sections on the way are created. */
    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            ConfigurationSection section = map.get(head) instanceof ConfigurationSection s ? s : null;
            if (section == null) {
                if (value == null) return;
                section = new ConfigurationSection(this, head);
                map.put(head, section);
            }
            section.set(key.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection section = new ConfigurationSection(this, key);
            m.forEach((k, v) -> section.set(String.valueOf(k), v));
            map.put(key, section);
        } else {
            map.put(key, value);
        }
    }

    /** Adds the keys of defaults missing here, deeply; values already here stay. */
    protected void addDefaults(ConfigurationSection defaults) {
        defaults.map.forEach((k, v) -> {
            Object own = map.get(k);
            if (v instanceof ConfigurationSection d && (own == null || own instanceof ConfigurationSection)) {
                ConfigurationSection section = own == null ? new ConfigurationSection(this, k) : (ConfigurationSection) own;
                section.addDefaults(d);
                map.put(k, section);
            } else if (own == null) {
                map.put(k, v);
            }
        });
    }

    /** Plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
