// Stand-in for Bukkit's MemoryConfiguration: a root section with defaults and copyDefaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends ConfigurationSection {

    private MemoryConfiguration defaults;
    private final Options options = new Options();

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
        copyDefaults();
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public Options options() {
        return options;
    }

    // Missing keys are copied in at once, so get, getKeys and save all see them.
    private void copyDefaults() {
        if (options.copyDefaults && defaults != null) addDefaults(defaults);
    }

    public final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            MemoryConfiguration.this.copyDefaults();
            return this;
        }
    }
}
