/*
 * Registers BasisExpansion with PlaceholderAPI only when PapiSupport reports it available, and
 * keeps the instance so onDisable can unregister it. The field stays null when PlaceholderAPI is
 * absent, which onDisable checks.
 */
package org.elnovan.basisERA.modules.placeholder;

import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.hook.PapiSupport;
import org.elnovan.basisERA.core.module.BasisModule;

/** Registers the {@code %basisera_...%} PlaceholderAPI expansion. */
public final class PlaceholdersModule extends BasisModule {

    private BasisExpansion expansion;

    public PlaceholdersModule(BasisERA plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "placeholders";
    }

    @Override
    public void onEnable() {
        if (!PapiSupport.available()) {
            plugin.getLogger().info("PlaceholderAPI not found; %basisera_...% placeholders disabled.");
            return;
        }
        expansion = new BasisExpansion(plugin);
        expansion.register();
        plugin.getLogger().info("Registered PlaceholderAPI expansion 'basisera'.");
    }

    @Override
    public void onDisable() {
        if (expansion != null) {
            expansion.unregister();
            // Clearing the reference makes a repeated disable a no-op.
            expansion = null;
        }
    }
}
