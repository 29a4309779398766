package org.elnovan.basisERA.modules.economy.vault;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.elnovan.basisERA.modules.economy.EconomyService;

/**
 * Registers the Vault economy provider, backed by {@link EconomyService}, with Bukkit's
 * service manager at the highest priority.
 */
public final class VaultHook {

    private VaultHook() {
    }

    /**
     * The provider registers at Highest priority, so anything resolving Vault's Economy through
     * the services manager prefers it over lower-priority providers.
     */
    public static void register(Plugin plugin, EconomyService service, int fractionalDigits) {
        Bukkit.getServicesManager().register(
                Economy.class,
                new VaultEconomyProvider(service, fractionalDigits),
                plugin,
                ServicePriority.Highest);
    }
}
