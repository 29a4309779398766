/*
 * Holds two insertion-ordered maps: registered maps id to class name in registration order, and
 * active maps id to live instance in enable order. enableAll checks modules.<id>, builds each
 * module through its public (BasisERA) constructor, calls onEnable and records it only if all of
 * that succeeds. A failure of any kind, such as a missing class, a class that is not a BasisModule
 * or an exception in onEnable, is logged and skipped, so the remaining modules still load.
 * Disabling runs in reverse enable order, and reloading runs in enable order over active modules
 * only.
 */
package org.elnovan.basisERA.core.module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.elnovan.basisERA.BasisERA;

/**
 * Loads feature modules by fully-qualified class name so a module class is
 * only loaded when that module is enabled in config. Modules are disabled in
 * reverse order of enabling.
 */
public final class ModuleManager {

    private final BasisERA plugin;
    private final Map<String, String> registered = new LinkedHashMap<>();
    private final Map<String, BasisModule> active = new LinkedHashMap<>();

    public ModuleManager(BasisERA plugin) {
        this.plugin = plugin;
    }

    public void register(String id, String className) {
        // Registering an existing id replaces its class name but keeps its original position,
        // because LinkedHashMap keeps insertion order on re-put.
        registered.put(id, className);
    }

    public void enableAll() {
        for (Map.Entry<String, String> entry : registered.entrySet()) {
            String id = entry.getKey();
            // A missing key counts as enabled, so only an explicit false skips a module.
            if (!plugin.getConfig().getBoolean("modules." + id, true)) {
                plugin.getLogger().info("Module '" + id + "' disabled in config; skipping load.");
                continue;
            }
            try {
                Class<?> cls = Class.forName(entry.getValue());
                BasisModule module = (BasisModule) cls.getConstructor(BasisERA.class).newInstance(plugin);
                module.onEnable();
                // A module is stored only after onEnable returns. One that throws is never active
                // and gets no onDisable or onReload.
                active.put(id, module);
                plugin.getLogger().info("Enabled module '" + id + "'.");
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Failed to enable module '" + id + "'", t);
            }
        }
    }

    public void disableAll() {
        // The ids are copied to an array because removing from active while iterating its keySet
        // would throw ConcurrentModificationException. For example, enabling utility, teleport and
        // economy in that order disables them as economy, teleport, utility.
        String[] ids = active.keySet().toArray(new String[0]);
        for (int i = ids.length - 1; i >= 0; i--) {
            // Each entry is removed, so after this runs isActive is false for every id and get
            // returns null.
            BasisModule module = active.remove(ids[i]);
            try {
                module.onDisable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error disabling module '" + ids[i] + "'", t);
            }
        }
    }

    public void reloadAll() {
        // Modules skipped at startup stay unloaded even if their toggle is now true.
        for (BasisModule module : active.values()) {
            try {
                module.onReload();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error reloading module '" + module.id() + "'", t);
            }
        }
    }

    public boolean isActive(String id) {
        return active.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends BasisModule> T get(String id) {
        // Returns null for an inactive id. Because the cast is unchecked, a wrong T fails with
        // ClassCastException where the caller assigns the result, not here.
        return (T) active.get(id);
    }
}
