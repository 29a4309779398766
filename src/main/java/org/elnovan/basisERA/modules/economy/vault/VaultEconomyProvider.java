package org.elnovan.basisERA.modules.economy.vault;

import java.math.BigDecimal;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.elnovan.basisERA.modules.economy.EconomyService;

/**
 * Vault's Economy over {@link EconomyService}. Vault's API is synchronous, so every call waits for
 * the service's future; callers should not use it on a thread that must not block.
 */
public final class VaultEconomyProvider implements Economy {

    private final EconomyService service;
    private final int fractionalDigits;

    public VaultEconomyProvider(EconomyService service, int fractionalDigits) {
        this.service = service;
        this.fractionalDigits = fractionalDigits;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "BasisERA";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return fractionalDigits;
    }

    @Override
    public String format(double amount) {
        return service.format(BigDecimal.valueOf(amount));
    }

    /** Accounts are created on first use, so every player has one. */
    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return true;
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        service.balance(player.getUniqueId(), player.getName()).join();
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return service.balance(player.getUniqueId(), player.getName()).join().doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = service.deposit(player.getUniqueId(), player.getName(),
                BigDecimal.valueOf(amount), "vault-deposit").join();
        return new EconomyResponse(amount, balance.doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = service.withdraw(player.getUniqueId(), player.getName(),
                BigDecimal.valueOf(amount), "vault-withdraw").join();
        // The service refuses the whole amount when the balance does not cover it.
        if (balance == null) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
        }
        return new EconomyResponse(amount, balance.doubleValue(), ResponseType.SUCCESS, null);
    }
}
