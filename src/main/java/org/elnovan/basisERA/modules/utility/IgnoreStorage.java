/*
 * Persists ignore pairs, stored as UUID strings, in the basis_ignores table through the Database
 * execute and query callbacks, each returning a CompletableFuture. initSchema creates the table
 * and must finish before the other methods can find it. list reads one player's ignored set, add
 * writes a pair by deleting then inserting, and remove deletes a pair and reports whether it
 * existed.
 */
package org.elnovan.basisERA.modules.utility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

/** Persists ignore lists in the basis_ignores table. */
public final class IgnoreStorage {

    private final Database database;

    public IgnoreStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        return database.execute(connection -> {
            // The composite key (uuid, ignored) allows each pair once; 36 characters fit the
            // canonical hyphenated UUID text.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_ignores ("
                            + "uuid VARCHAR(36) NOT NULL, "
                            + "ignored VARCHAR(36) NOT NULL, "
                            + "PRIMARY KEY (uuid, ignored))")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Returns the set of UUIDs {@code uuid} is ignoring. */
    public CompletableFuture<Set<UUID>> list(UUID uuid) {
        return database.query(connection -> {
            // Empty when the player ignores nobody.
            Set<UUID> out = new HashSet<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT ignored FROM basis_ignores WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A stored value not in UUID form makes fromString throw
                        // IllegalArgumentException.
                        out.add(UUID.fromString(rs.getString(1)));
                    }
                }
            }
            return out;
        });
    }

    /** Adds the ignore pair, replacing any existing identical row. */
    public CompletableFuture<Void> add(UUID uuid, UUID ignored) {
        return database.execute(connection -> {
            // Deleting first means inserting an existing pair does not break the primary key, so
            // adding the same pair twice leaves exactly one row.
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM basis_ignores WHERE uuid = ? AND ignored = ?")) {
                del.setString(1, uuid.toString());
                del.setString(2, ignored.toString());
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_ignores (uuid, ignored) VALUES (?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, ignored.toString());
                ins.executeUpdate();
            }
            return null;
        });
    }

    /** Removes the ignore pair. Returns true if a row was removed. */
    public CompletableFuture<Boolean> remove(UUID uuid, UUID ignored) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM basis_ignores WHERE uuid = ? AND ignored = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, ignored.toString());
                // executeUpdate returns the number of deleted rows, so a pair that was never
                // stored yields false.
                return ps.executeUpdate() > 0;
            }
        });
    }
}
