/*
 * Exercises the economy module through commands, the Vault provider and the Money and
 * EconomyService helpers. Amounts are held as whole units of 0.0001, so rounding and range limits
 * are tested on both conversion and formatting. One test moves to MariaDB to reach a credit that
 * no longer fits the column.
 */
package org.elnovan.basisERA.modules.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class EconomyTest extends ServerTest {

    @Test
    void balanceShowsOwnAndOthersToPermittedSenders() {
        run("join Alice", "join Bob", "op Alice", "Alice /eco set Bob 12");
        await("Alice", "Balance of Bob is now $12.00.");
        // Without permission the form with a name is hidden, so Bob's /balance Alice is unknown to
        // him.
        run("Bob /balance", "Bob /balance Alice");
        await("Bob", "Balance: $12.00");
        await("Bob", "Unknown or incomplete command");
        // Bob's balance is read while he is offline, and a name never seen gets its own message.
        run("quit Bob", "Alice /balance", "Alice /balance Bob", "Alice /balance Nobody");
        await("Alice", "Balance: $0.00");
        await("Alice", "Balance of Bob: $12.00");
        await("Alice", "No player called Nobody has played here.");
    }

    @Test
    void payMovesMoneyAndTellsAnOfflineTargetOnNextJoin() {
        run("join Alice", "join Bob", "op Alice", "Alice /eco give Alice 100");
        await("Alice", "is now $100.00");
        run("Alice /pay Bob 10.5");
        await("Alice", "Sent $10.50 to Bob.");
        await("Bob", "Received $10.50 from Alice.");
        // A payment to an offline player is kept for his next join; the balances end at 100-10.5-2
        // = 87.50 and 10.5+2 = 12.50.
        run("quit Bob", "Alice /pay Bob 2");
        await("Alice", "Sent $2.00 to Bob.");
        run("join Bob", "Alice /balance", "Bob /balance");
        await("Bob", "While you were away, Alice sent you $2.00.");
        await("Alice", "Balance: $87.50");
        await("Bob", "Balance: $12.50");
        // On MariaDB a credit past the BIGINT range fails after the withdraw, and the payer is refunded.
        restartOn("mariadb", "basisera_test_pay");
        // In units of 0.0001, Bob's 922,000,000,000,000 is 9.22e18, and adding 400,000,000,000
        // gives 9.224e18, past the BIGINT maximum of about 9.2234e18.
        run("join Alice", "join Bob", "/eco set Bob 922000000000000", "/eco set Alice 500000000000");
        await("CONSOLE", "Balance of Alice is now");
        run("Alice /pay Bob 400000000000");
        await("Alice", "The payment failed");
        run("Alice /balance");
        await("Alice", "Balance: $500,000,000,000.00");
    }

    @Test
    void baltopRanksRichestFirst() {
        run("join Alice", "join Bob", "op Alice", "Alice /eco set Alice 5", "Alice /eco set Bob 20");
        await("Alice", "Balance of Bob is now");
        run("Alice /baltop");
        await("Alice", "Richest players:");
        // await returns the whole matched line, so each rank line is checked exactly.
        assertEquals("1. Bob - $20.00", await("Alice", "1. "));
        assertEquals("2. Alice - $5.00", await("Alice", "2. "));
    }

    @Test
    void ecoGiveTakeSetForAdminsOnly() {
        run("join Alice", "join Bob", "op Alice", "Alice /eco give Bob 10");
        await("Alice", "Balance of Bob is now $10.00.");
        run("Alice /eco take Bob 4");
        await("Alice", "Balance of Bob is now $6.00.");
        // Taking 7 from a balance of 6 is refused.
        run("Alice /eco take Bob 7");
        await("Alice", "Not enough money.");
        run("Alice /eco set Bob 2.5");
        await("Alice", "Balance of Bob is now $2.50.");
        run("Bob /eco give Bob 5");
        await("Bob", "Unknown command");
    }

    @Test
    void vaultProviderServesOnlineAndOfflinePlayers() {
        // The starting balance reaches both the online and the offline player through Vault; the
        // failed withdraw reports amount 0.0 and leaves 75.5.
        restart(config -> config.set("economy.starting-balance", 50));
        run("join Alice", "join Bob", "quit Bob");
        for (String name : new String[] {"Alice", "Bob"}) {
            run("vault balance " + name, "vault deposit " + name + " 25.5", "vault withdraw " + name + " 1000000",
                    "vault balance " + name, "vault has " + name + " 10");
            await("CONSOLE", "vault balance " + name + ": 50.0");
            await("CONSOLE", "vault deposit " + name + ": success, amount 25.5, balance 75.5");
            await("CONSOLE", "vault withdraw " + name + ": failure, amount 0.0, balance 75.5, type FAILURE, error Insufficient funds");
            await("CONSOLE", "vault balance " + name + ": 75.5");
            await("CONSOLE", "vault has " + name + ": 10 true");
        }
        run("op Alice", "Alice /balance", "Alice /balance Bob");
        await("Alice", "Balance: $75.50");
        await("Alice", "Balance of Bob: $75.50");
    }

    @Test
    void payRefusesTooSmallSelfAndUncoveredAmounts() {
        // None of the three payments moves money: 0.005 is below the minimum, alice is the sender
        // in another case, and Alice has nothing to pay 1 with.
        run("join Alice", "join Bob", "Alice /pay Bob 0.005", "Alice /pay alice 1", "Alice /pay Bob 1");
        await("Alice", "The smallest payment is $0.01.");
        await("Alice", "You cannot pay yourself.");
        await("Alice", "Not enough money.");
        run("vault balance Bob");
        await("CONSOLE", "vault balance Bob: 0.0");
    }

    @Test
    void moneyRoundsHalfUpToFourPlacesAndRefusesOverflow() {
        // Rounding is half-up to four places, so 1.23456 gives 1.2346 and -1.23455 goes away from
        // zero to -1.2346; 1e15 times 10,000 is past the long range.
        assertEquals(12346, Money.toUnits(new BigDecimal("1.23456")));
        assertEquals(-12346, Money.toUnits(new BigDecimal("-1.23455")));
        assertEquals(new BigDecimal("1.2346"), Money.fromUnits(12346));
        assertThrows(ArithmeticException.class, () -> Money.toUnits(new BigDecimal("1e15")));
    }

    @Test
    void formatRoundsHalfUpGroupsAndFollowsConfig() {
        // Two decimals by default, rounded half-up on the exact decimal, so 1.005 gives $1.01.
        assertEquals("$1,234.50", service().format(new BigDecimal("1234.5")));
        assertEquals("$1.01", service().format(new BigDecimal("1.005")));
        restart(config -> {
            config.set("economy.decimals", 0);
            config.set("economy.currency-symbol", "€");
        });
        // With decimals set to 0, 1234.5 rounds to 1,235 and Vault's 2.5 to 3, and Vault reports
        // the configured digits.
        assertEquals("€1,235", service().format(new BigDecimal("1234.5")));
        Economy vault = Bukkit.getServicesManager().load(Economy.class);
        assertEquals(0, vault.fractionalDigits());
        assertEquals("€3", vault.format(2.5));
    }

    private EconomyService service() {
        return ((EconomyModule) plugin().modules().get("economy")).service();
    }
}
