/*
 * Persists kits and per-player last-use times in two SQL tables through the shared Database
 * helper. Each method wraps its JDBC work in database.execute when no value comes back or
 * database.query when one does, and returns the resulting future to KitModule. initSchema has to
 * have created the tables before the other methods can succeed. Rows are replaced by a delete
 * followed by an insert, with no dialect-specific upsert.
 */
package org.elnovan.basisERA.modules.kit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

public final class KitStorage {

    private final Database database;

    public KitStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        // A MySQL BLOB holds at most 65,535 bytes, so MySQL-family databases get LONGBLOB for
        // serialized kits, while other dialects use BLOB.
        String blob = database.type().isMySqlFamily() ? "LONGBLOB" : "BLOB";
        return database.execute((Connection c) -> {
            // name is the primary key, so at most one row exists per lowercased name, and names
            // longer than 32 characters do not fit this column.
            try (PreparedStatement ps = c.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_kits (" +
                            "name VARCHAR(32) PRIMARY KEY, items " + blob + " NOT NULL, cooldown INTEGER NOT NULL)")) {
                ps.executeUpdate();
            }
            // One row per player and kit; uuid holds the 36-character hyphenated UUID string.
            try (PreparedStatement ps = c.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_kit_uses (" +
                            "uuid VARCHAR(36) NOT NULL, kit VARCHAR(32) NOT NULL, last_used BIGINT NOT NULL, " +
                            "PRIMARY KEY (uuid, kit))")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    // ---- kit definitions ----

    public CompletableFuture<Void> saveKit(String name, byte[] items, int cooldownSeconds) {
        // Deleting first lets the same call create a new kit or overwrite an old one, since
        // deleting a missing row changes nothing.
        return database.execute((Connection c) -> {
            try (PreparedStatement del = c.prepareStatement("DELETE FROM basis_kits WHERE name = ?")) {
                del.setString(1, name);
                del.executeUpdate();
            }
            try (PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO basis_kits (name, items, cooldown) VALUES (?, ?, ?)")) {
                ins.setString(1, name);
                ins.setBytes(2, items);
                ins.setInt(3, cooldownSeconds);
                ins.executeUpdate();
            }
            return null;
        });
    }

    /**
     * True when a row was removed; because name is the primary key, at most one can be.
     */
    public CompletableFuture<Boolean> deleteKit(String name) {
        return database.query((Connection c) -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM basis_kits WHERE name = ?")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /**
     * Completes with null when no row matches, which KitModule reports as an unknown kit; the
     * record's name is the argument, not a value read from the row.
     */
    public CompletableFuture<Kit> getKit(String name) {
        return database.query((Connection c) -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT items, cooldown FROM basis_kits WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    return new Kit(name, rs.getBytes("items"), rs.getInt("cooldown"));
                }
            }
        });
    }

    /**
     * Sorted alphabetically by name; an empty table gives an empty list, not null.
     */
    public CompletableFuture<List<String>> kitNames() {
        return database.query((Connection c) -> {
            List<String> names = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT name FROM basis_kits ORDER BY name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            return names;
        });
    }

    // ---- per-player cooldown tracking ----

    /** Returns the epoch-millis a player last used a kit, or null if never. */
    public CompletableFuture<Long> lastUsed(UUID uuid, String kit) {
        return database.query((Connection c) -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT last_used FROM basis_kit_uses WHERE uuid = ? AND kit = ?")) {
                // The UUID is matched through its toString form to fit the VARCHAR column that
                // markUsed writes the same way.
                ps.setString(1, uuid.toString());
                ps.setString(2, kit);
                try (ResultSet rs = ps.executeQuery()) {
                    // The ternary boxes the long into a Long, so a missing row completes the
                    // future with null.
                    return rs.next() ? rs.getLong(1) : null;
                }
            }
        });
    }

    /**
     * timestamp is the epoch-millis time the caller took before its cooldown check, not the time
     * this write runs.
     */
    public CompletableFuture<Void> markUsed(UUID uuid, String kit, long timestamp) {
        return database.execute((Connection c) -> {
            // Delete then insert keeps one row per uuid and kit; a first use deletes nothing.
            try (PreparedStatement del = c.prepareStatement(
                    "DELETE FROM basis_kit_uses WHERE uuid = ? AND kit = ?")) {
                del.setString(1, uuid.toString());
                del.setString(2, kit);
                del.executeUpdate();
            }
            try (PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO basis_kit_uses (uuid, kit, last_used) VALUES (?, ?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, kit);
                ins.setLong(3, timestamp);
                ins.executeUpdate();
            }
            return null;
        });
    }
}
