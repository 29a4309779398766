/*
 * Answers PlaceholderAPI requests under the identifier "basisera". It fetches the economy and afk
 * modules from the plugin's module registry on every request, so results track whichever modules
 * are registered at that moment. Missing modules produce fallback values instead of errors.
 */
package org.elnovan.basisERA.modules.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.modules.afk.AfkModule;
import org.elnovan.basisERA.modules.economy.EconomyModule;

/** Placeholders:
 * {@code %basisera_balance%}, {@code %basisera_balance_formatted%}, {@code %basisera_afk%}. */
public final class BasisExpansion extends PlaceholderExpansion {

    private final BasisERA plugin;

    public BasisExpansion(BasisERA plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "basisera";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Requests without a player get an empty string instead of null, which would leave the
        // placeholder untouched.
        if (player == null) {
            return "";
        }
        // Lowercasing lets %basisera_BALANCE% resolve like %basisera_balance%.
        return switch (params.toLowerCase()) {
            // Without an economy module, both balance placeholders become empty.
            case "balance" -> economy() == null ? "" :
                    economy().service().cachedBalance(player.getUniqueId()).toPlainString();
            case "balance_formatted" -> economy() == null ? "" :
                    economy().service().format(economy().service().cachedBalance(player.getUniqueId()));
            // Without an afk module, every player reads as "no".
            case "afk" -> afk() != null && afk().isAfk(player.getUniqueId()) ? "yes" : "no";
            default -> null; // unknown placeholder -> PAPI leaves it as-is
        };
    }

    private EconomyModule economy() {
        // Null when no module is registered under this id. The "economy" id is assumed to belong
        // to an EconomyModule.
        return plugin.modules().get("economy");
    }

    private AfkModule afk() {
        // Same registry lookup as economy; null when no "afk" module is registered.
        return plugin.modules().get("afk");
    }
}
