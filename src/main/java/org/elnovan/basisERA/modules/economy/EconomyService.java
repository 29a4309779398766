package org.elnovan.basisERA.modules.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.elnovan.basisERA.BasisERA;

/**
 * Business logic for the economy. Holds the cached balance for each loaded player and
 * does every mutation through {@link EconomyStorage}.
 *
 * <p>Balances are stored as scaled {@code long} units to keep arithmetic exact; the
 * {@link Money} class converts at the boundary.
 */
public final class EconomyService {

    private final BasisERA plugin;
    private final EconomyStorage storage;
    /**
     * Holds only loaded players. Mutations update an entry only if it is already present, so
     * offline accounts never enter the cache.
     */
    private final ConcurrentMap<UUID, Long> cache = new ConcurrentHashMap<>();
    private long startingUnits;
    private String symbol;
    private DecimalFormat format;

    public EconomyService(BasisERA plugin, EconomyStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        reload();
    }

    /** Re-read config: starting balance (scaled), currency symbol, display pattern. */
    public void reload() {
        var eco = plugin.getConfig().getConfigurationSection("economy");
        // With no economy section, the starting balance is 0, with 2 decimals and "$" as the
        // symbol.
        double starting = eco == null ? 0D : eco.getDouble("starting-balance", 0D);
        int decimals = eco == null ? 2 : eco.getInt("decimals", 2);
        this.symbol = eco == null ? "$" : eco.getString("currency-symbol", "$");
        // Converted once here, so a starting-balance change applies to new accounts only after a
        // reload.
        this.startingUnits = Money.toUnits(BigDecimal.valueOf(starting));

        // US symbols fix grouping to a comma and the decimal mark to a dot, whatever the server
        // locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        StringBuilder pattern = new StringBuilder("#,##0");
        // For example, 2 decimals gives "#,##0.00" and 1234.5 shows as "1,234.50". 0 or fewer
        // decimals gives "#,##0".
        if (decimals > 0) pattern.append('.').append("0".repeat(decimals));
        this.format = new DecimalFormat(pattern.toString(), symbols);
    }

    public long startingUnits() {
        return startingUnits;
    }

    // ----------------------------------------------------------------- lifecycle

    /** Load (or create) the account, prime the cache, return the balance. */
    public CompletableFuture<Long> load(UUID uuid, String name) {
        // Overwrites any cached value with the stored one.
        return storage.getOrCreate(uuid, name, startingUnits).thenApply(units -> {
            cache.put(uuid, units);
            return units;
        });
    }

    /** Drop a player's cache entry; their persisted balance stays in the database. */
    public void unload(UUID uuid) {
        cache.remove(uuid);
    }

    /** Synchronous cached read; returns zero if the player isn't loaded. */
    public BigDecimal cachedBalance(UUID uuid) {
        // An unloaded player reads as zero, the same as a real zero balance; use isLoaded to tell
        // them apart.
        return Money.fromUnits(cache.getOrDefault(uuid, 0L));
    }

    public boolean isLoaded(UUID uuid) {
        return cache.containsKey(uuid);
    }

    // ----------------------------------------------------------------- reads

    /** Stored balance for a player, creating the account if needed. */
    public CompletableFuture<BigDecimal> balance(UUID uuid, String name) {
        return storage.getOrCreate(uuid, name, startingUnits).thenApply(units -> {
            // Only an existing cache entry is refreshed, so looking up an offline player does not
            // load them.
            if (cache.containsKey(uuid)) cache.put(uuid, units);
            return Money.fromUnits(units);
        });
    }

    public CompletableFuture<List<EconomyStorage.Entry>> top(int limit) {
        return storage.top(limit);
    }

    // ----------------------------------------------------------------- mutations

    public CompletableFuture<BigDecimal> deposit(UUID uuid, String name, BigDecimal amount, String reason) {
        return storage.deposit(uuid, name, Money.toUnits(amount), startingUnits, reason)
                .thenApply(units -> refresh(uuid, units));
    }

    public CompletableFuture<BigDecimal> withdraw(UUID uuid, String name, BigDecimal amount, String reason) {
        return storage.withdraw(uuid, name, Money.toUnits(amount), startingUnits, reason)
                .thenApply(units -> units == null ? null : refresh(uuid, units));
    }

    public CompletableFuture<BigDecimal> set(UUID uuid, String name, BigDecimal amount, String reason) {
        return storage.set(uuid, name, Money.toUnits(amount), startingUnits, reason)
                .thenApply(units -> refresh(uuid, units));
    }

    /** Offline-pending payment plumbing. */
    public CompletableFuture<Void> addPending(UUID uuid, BigDecimal amount, String fromName) {
        return storage.addPending(uuid, Money.toUnits(amount), fromName);
    }

    public CompletableFuture<List<EconomyStorage.Pending>> takePending(UUID uuid) {
        return storage.takePending(uuid);
    }

    private BigDecimal refresh(UUID uuid, long units) {
        if (cache.containsKey(uuid)) cache.put(uuid, units);
        return Money.fromUnits(units);
    }

    // ----------------------------------------------------------------- display

    /** Format an amount as {@code <symbol><number>} with the configured decimal places. */
    public String format(BigDecimal amount) {
        // Rounding is done explicitly with HALF_UP. For example, with 2 decimals, 1.005 shows as
        // 1.01.
        return symbol + format.format(amount.setScale(format.getMaximumFractionDigits(), RoundingMode.HALF_UP));
    }

    public String format(long units) {
        return format(Money.fromUnits(units));
    }

    public String symbol() {
        return symbol;
    }
}
