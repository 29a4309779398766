package org.elnovan.basisERA.modules.jail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;
import org.elnovan.basisERA.modules.teleport.TeleportStorage;
import org.elnovan.basisERA.modules.teleport.model.LocationData;

/**
 * Jail locations by name, and the jailed players with their sentence. Jail names arrive
 * lower-cased from the module.
 */
public final class JailStorage {

    private final Database database;

    public JailStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_jails (name VARCHAR(64) PRIMARY KEY, "
                            + TeleportStorage.LOCATION_COLUMNS + ")")) {
                ps.executeUpdate();
            }
            // release_at is epoch milliseconds, 0 for a permanent sentence. UNTIL and BY are
            // reserved words in MySQL, hence the column names.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_jailed (uuid VARCHAR(36) PRIMARY KEY, "
                            + "jail VARCHAR(64) NOT NULL, release_at BIGINT NOT NULL, "
                            + "reason VARCHAR(256), jailed_by VARCHAR(16) NOT NULL)")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    // ---- jails ----

    /** Creates or moves a jail. */
    public CompletableFuture<Void> setJail(String name, LocationData data) {
        return database.execute(connection -> {
            // A replace is a delete followed by an insert, which needs no dialect-specific upsert.
            try (PreparedStatement del = connection.prepareStatement("DELETE FROM basis_jails WHERE name = ?")) {
                del.setString(1, name);
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_jails (name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ins.setString(1, name);
                TeleportStorage.bind(ins, 2, data);
                ins.executeUpdate();
            }
            return null;
        });
    }

    /** The jail's location, or null for an unknown name. */
    public CompletableFuture<LocationData> getJail(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT world, x, y, z, yaw, pitch FROM basis_jails WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? TeleportStorage.read(rs) : null;
                }
            }
        });
    }

    /** True only when a jail was actually removed. Players held there stay jailed in storage. */
    public CompletableFuture<Boolean> deleteJail(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM basis_jails WHERE name = ?")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /** Every jail name in alphabetical order, used for listing and suggestions. */
    public CompletableFuture<List<String>> jailNames() {
        return database.query(connection -> {
            List<String> names = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM basis_jails ORDER BY name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            return names;
        });
    }

    // ---- jailed players ----

    /** A stored sentence. until is epoch milliseconds, or 0 for a permanent one; reason may be null. */
    public record Entry(String jail, long until, String reason, String by) {}

    /** Jails a player, replacing any sentence they already have. */
    public CompletableFuture<Void> setJailed(UUID uuid, String jail, long until, String reason, String by) {
        return database.execute(connection -> {
            try (PreparedStatement del = connection.prepareStatement("DELETE FROM basis_jailed WHERE uuid = ?")) {
                del.setString(1, uuid.toString());
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_jailed (uuid, jail, release_at, reason, jailed_by) VALUES (?, ?, ?, ?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, jail);
                ins.setLong(3, until);
                ins.setString(4, reason);
                ins.setString(5, by);
                ins.executeUpdate();
            }
            return null;
        });
    }

    /** The player's sentence, or null when they are not jailed. Expired sentences are returned too. */
    public CompletableFuture<Entry> getJailed(UUID uuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT jail, release_at, reason, jailed_by FROM basis_jailed WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    return new Entry(rs.getString("jail"), rs.getLong("release_at"),
                            rs.getString("reason"), rs.getString("jailed_by"));
                }
            }
        });
    }

    /** True only when the player had a stored sentence. */
    public CompletableFuture<Boolean> removeJailed(UUID uuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM basis_jailed WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                return ps.executeUpdate() > 0;
            }
        });
    }
}
