package org.elnovan.basisERA.core.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.elnovan.basisERA.BasisERA;

/**
 * Loads config.yml and performs config-version migration: ensures newly added
 * keys are written to disk on first start after an update, never overwrites
 * user-edited values.
 */
public final class ConfigManager {

    /**
     * Files whose config-version is below this get missing keys filled from the bundled defaults
     * and are stamped with this number.
     */
    public static final int CURRENT_VERSION = 7;

    private final BasisERA plugin;

    public ConfigManager(BasisERA plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // This only writes config.yml when no file exists yet.
        plugin.saveDefaultConfig();
        migrate();
    }

    private void migrate() {
        FileConfiguration config = plugin.getConfig();
        // A missing key counts as 0, so a file without config-version always migrates.
        int version = config.getInt("config-version", 0);
        if (version >= CURRENT_VERSION) {
            return;
        }
        plugin.getLogger().info("Migrating config from version " + version + " to " + CURRENT_VERSION + ".");
        // copyDefaults adds only missing keys. Existing values are kept.
        config.options().copyDefaults(true);
        config.set("config-version", CURRENT_VERSION);
        plugin.saveConfig();
    }
}
