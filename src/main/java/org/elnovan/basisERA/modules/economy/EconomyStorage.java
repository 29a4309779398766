/*
 * Keeps player balances as whole minor units in SQL tables, records each balance change in a log
 * table, and holds credits queued for a player until they are collected. Every public method hands
 * a lambda to the database and returns the resulting future. The balance-changing methods follow
 * one pattern: create the account row at the given starting amount if it is missing, update it,
 * re-read the balance with selectBalance, then append a log row. initSchema creates the three
 * tables and their indexes, so it must finish before any other method can find them.
 */
package org.elnovan.basisERA.modules.economy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

/**
 * Persistence: account balances plus an append-only transaction log and queued pending credits.
 * All work is submitted through {@link Database}.
 */
public final class EconomyStorage {

    /**
     * Supplies the execute and query entry points that every method here goes through.
     */
    private final Database database;

    public EconomyStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        // Read once, before the lambda runs; it picks the column type for the two millisecond
        // timestamp columns below.
        boolean mysql = database.type().isMySqlFamily();
        return database.execute(connection -> {
            // balance is a BIGINT of minor units, so no floating point is involved.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_accounts (" +
                            "uuid VARCHAR(36) PRIMARY KEY, " +
                            "name VARCHAR(16) NOT NULL, " +
                            "balance BIGINT NOT NULL)")) {
                ps.executeUpdate();
            }
            // Supports the ORDER BY balance DESC used by top.
            database.createIndex(connection, "idx_accounts_balance", "basis_accounts", "balance");
            // Timestamps hold System.currentTimeMillis values, so MySQL-family databases get
            // BIGINT and the others get INTEGER.
            String tsType = mysql ? "BIGINT" : "INTEGER";
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_txlog (" +
                            "uuid VARCHAR(36) NOT NULL, " +
                            "delta BIGINT NOT NULL, " +
                            "balance_after BIGINT NOT NULL, " +
                            "reason VARCHAR(64), " +
                            "ts " + tsType + " NOT NULL)")) {
                ps.executeUpdate();
            }
            // Composite index covers rows filtered by uuid and ordered by ts.
            database.createIndex(connection, "idx_txlog_uuid", "basis_txlog", "uuid, ts");
            // Credits queued for a player until they are taken.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_econ_pending (" +
                            "uuid VARCHAR(36) NOT NULL, " +
                            "units BIGINT NOT NULL, " +
                            "from_name VARCHAR(16) NOT NULL, " +
                            "ts " + tsType + " NOT NULL)")) {
                ps.executeUpdate();
            }
            // takePending both selects and deletes by uuid, and this index serves both statements.
            database.createIndex(connection, "idx_pending_uuid", "basis_econ_pending", "uuid");
            // Null is the only value a Void future can complete with.
            return null;
        });
    }

    // --- Pending credits ---

    public CompletableFuture<Void> addPending(UUID uuid, long units, String fromName) {
        // Each call appends a new row, so several credits for the same player stay as separate
        // rows until takePending collects them.
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO basis_econ_pending (uuid, units, from_name, ts) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, units);
                ps.setString(3, fromName);
                // Insertion time in milliseconds; takePending orders by it.
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * One queued credit: its amount in minor units and the sender name stored with it.
     */
    public record Pending(long units, String fromName) {}

    /** Reads and deletes (consumes) all pending credits for a player. */
    public CompletableFuture<List<Pending>> takePending(UUID uuid) {
        return database.query(connection -> {
            List<Pending> out = new ArrayList<>();
            // Rows come back oldest first by ts, so credits inserted as 500 and then 200 units are
            // returned in that order.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT units, from_name FROM basis_econ_pending WHERE uuid = ? ORDER BY ts")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Pending(rs.getLong("units"), rs.getString("from_name")));
                    }
                }
            }
            // The delete runs only when something was read, so a player with nothing queued costs
            // a single query and gets an empty list.
            if (!out.isEmpty()) {
                try (PreparedStatement del = connection.prepareStatement(
                        "DELETE FROM basis_econ_pending WHERE uuid = ?")) {
                    del.setString(1, uuid.toString());
                    del.executeUpdate();
                }
            }
            return out;
        });
    }

    /** Ensures an account exists, returning its current balance in minor units. */
    public CompletableFuture<Long> getOrCreate(UUID uuid, String name, long startingUnits) {
        return database.query(connection -> {
            // An existing row wins: name and startingUnits are ignored and the stored balance is
            // returned.
            Long existing = selectBalance(connection, uuid);
            if (existing != null) {
                return existing;
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO basis_accounts (uuid, name, balance) VALUES (?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setLong(3, startingUnits);
                ps.executeUpdate();
            }
            // The inserted amount is returned directly rather than read back.
            return startingUnits;
        });
    }

    public CompletableFuture<Long> balance(UUID uuid) {
        // Completes with null when the player has no row; no row is created here.
        return database.query(connection -> selectBalance(connection, uuid));
    }

    /** Adds {@code deltaUnits} (may be negative) and logs it. Returns the new balance. */
    public CompletableFuture<Long> deposit(UUID uuid, String name, long deltaUnits, long startingUnits, String reason) {
        return database.query(connection -> {
            // Creating the row first gives the UPDATE a row to hit; for a new player with
            // startingUnits 1000 and delta -300, the result is 700.
            ensureRow(connection, uuid, name, startingUnits);
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE basis_accounts SET balance = balance + ? WHERE uuid = ?")) {
                ps.setLong(1, deltaUnits);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            // The balance is read back after the update instead of being computed, and that value
            // goes into the log row.
            long balance = selectBalance(connection, uuid);
            log(connection, uuid, deltaUnits, balance, reason);
            return balance;
        });
    }

    /**
     * Subtracts {@code amountUnits} only if the balance covers it.
     * Returns the new balance, or {@code null} if funds were insufficient.
     */
    public CompletableFuture<Long> withdraw(UUID uuid, String name, long amountUnits, long startingUnits, String reason) {
        return database.query(connection -> {
            ensureRow(connection, uuid, name, startingUnits);
            int changed;
            // The balance >= ? guard makes the check and the subtraction one statement: with a
            // balance of 500, withdrawing 600 matches no row and changed is 0, while withdrawing
            // 500 leaves 0.
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE basis_accounts SET balance = balance - ? WHERE uuid = ? AND balance >= ?")) {
                ps.setLong(1, amountUnits);
                ps.setString(2, uuid.toString());
                ps.setLong(3, amountUnits);
                changed = ps.executeUpdate();
            }
            // Nothing was subtracted, so no log row is written and the future completes with null
            // instead of a balance.
            if (changed == 0) {
                return null;
            }
            long balance = selectBalance(connection, uuid);
            // Logged as a negative delta, so withdrawals and deposits read alike in the log.
            log(connection, uuid, -amountUnits, balance, reason);
            return balance;
        });
    }

    /** Overwrites the balance to an exact value. Returns the new balance. */
    public CompletableFuture<Long> set(UUID uuid, String name, long units, long startingUnits, String reason) {
        return database.query(connection -> {
            // For a new account, the starting amount is inserted and then immediately overwritten.
            ensureRow(connection, uuid, name, startingUnits);
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE basis_accounts SET balance = ? WHERE uuid = ?")) {
                ps.setLong(1, units);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            // The previous balance is never read, so the log gets a delta of 0 and balance_after
            // carries the exact new value.
            log(connection, uuid, 0L, units, reason);
            return units;
        });
    }

    /**
     * One leaderboard row: the account name and its balance in minor units.
     */
    public record Entry(String name, long units) {}

    /** Top accounts by balance, descending. */
    public CompletableFuture<List<Entry>> top(int limit) {
        return database.query(connection -> {
            List<Entry> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT name, balance FROM basis_accounts ORDER BY balance DESC LIMIT ?")) {
                // Accounts with equal balances have no defined order among themselves in this
                // query.
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Entry(rs.getString("name"), rs.getLong("balance")));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Shared by every read and update path; it returns null rather than 0 when no row exists, so
     * callers can tell a missing account from an empty one.
     */
    private static Long selectBalance(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT balance FROM basis_accounts WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Inserts the account at startingUnits only when no row is found; an existing row keeps its
     * name and balance.
     */
    private static void ensureRow(Connection connection, UUID uuid, String name, long startingUnits) throws SQLException {
        if (selectBalance(connection, uuid) != null) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO basis_accounts (uuid, name, balance) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setLong(3, startingUnits);
            ps.executeUpdate();
        }
    }

    /**
     * Appends one log row stamped with the current time in milliseconds; the reason column has no
     * NOT NULL, so a null reason is stored as null.
     */
    private static void log(Connection connection, UUID uuid, long delta, long balanceAfter, String reason) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO basis_txlog (uuid, delta, balance_after, reason, ts) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, delta);
            ps.setLong(3, balanceAfter);
            ps.setString(4, reason);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
