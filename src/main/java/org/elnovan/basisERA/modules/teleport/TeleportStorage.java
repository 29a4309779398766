package org.elnovan.basisERA.modules.teleport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;
import org.elnovan.basisERA.modules.teleport.model.LocationData;

/**
 * Homes per player, warps and the single server spawn. Names arrive lower-cased from the module.
 */
public final class TeleportStorage {

    /** The location columns of every table that stores a location, in the order bind and read use them. */
    public static final String LOCATION_COLUMNS =
            "world VARCHAR(64) NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL, "
                    + "yaw DOUBLE NOT NULL, pitch DOUBLE NOT NULL";

    private final Database database;

    public TeleportStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        return database.execute(connection -> {
            // The (uuid, name) key also serves the per-player lookup in homes().
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_homes (uuid VARCHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, "
                            + LOCATION_COLUMNS + ", PRIMARY KEY (uuid, name))")) {
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_warps (name VARCHAR(64) PRIMARY KEY, " + LOCATION_COLUMNS + ")")) {
                ps.executeUpdate();
            }
            // Holds at most one row, the spawn.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_spawn (" + LOCATION_COLUMNS + ")")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    // ---- homes ----

    /** A player's homes by name, in name order; empty when there are none. */
    public CompletableFuture<Map<String, LocationData>> homes(UUID uuid) {
        return database.query(connection -> {
            Map<String, LocationData> homes = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT name, world, x, y, z, yaw, pitch FROM basis_homes WHERE uuid = ? ORDER BY name")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        homes.put(rs.getString("name"), read(rs));
                    }
                }
            }
            return homes;
        });
    }

    /** Creates or moves a home and returns how many homes the player has afterwards. */
    public CompletableFuture<Integer> setHome(UUID uuid, String name, LocationData data) {
        return database.query(connection -> {
            // A replace is a delete followed by an insert, which needs no dialect-specific upsert.
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM basis_homes WHERE uuid = ? AND name = ?")) {
                del.setString(1, uuid.toString());
                del.setString(2, name);
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_homes (uuid, name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, name);
                bind(ins, 3, data);
                ins.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM basis_homes WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    /** True only when a home was actually removed. */
    public CompletableFuture<Boolean> deleteHome(UUID uuid, String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM basis_homes WHERE uuid = ? AND name = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    // ---- warps ----

    /** The warp's location, or null for an unknown name. */
    public CompletableFuture<LocationData> warp(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT world, x, y, z, yaw, pitch FROM basis_warps WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? read(rs) : null;
                }
            }
        });
    }

    public CompletableFuture<Void> setWarp(String name, LocationData data) {
        return database.execute(connection -> {
            try (PreparedStatement del = connection.prepareStatement("DELETE FROM basis_warps WHERE name = ?")) {
                del.setString(1, name);
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_warps (name, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ins.setString(1, name);
                bind(ins, 2, data);
                ins.executeUpdate();
            }
            return null;
        });
    }

    /** True only when a warp was actually removed. */
    public CompletableFuture<Boolean> deleteWarp(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM basis_warps WHERE name = ?")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /** Every warp name in alphabetical order, used for listing and suggestions. */
    public CompletableFuture<List<String>> warpNames() {
        return database.query(connection -> {
            List<String> names = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM basis_warps ORDER BY name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            return names;
        });
    }

    // ---- spawn ----

    /** The stored spawn, or null when none has been set. */
    public CompletableFuture<LocationData> spawn() {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT world, x, y, z, yaw, pitch FROM basis_spawn");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        });
    }

    public CompletableFuture<Void> setSpawn(LocationData data) {
        return database.execute(connection -> {
            // Clearing the table first keeps it at a single row.
            try (PreparedStatement del = connection.prepareStatement("DELETE FROM basis_spawn")) {
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_spawn (world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?)")) {
                bind(ins, 1, data);
                ins.executeUpdate();
            }
            return null;
        });
    }

    // ---- location columns ----

    /** Binds world, x, y, z, yaw and pitch starting at parameter index first. */
    public static void bind(PreparedStatement ps, int first, LocationData data) throws SQLException {
        ps.setString(first, data.world());
        ps.setDouble(first + 1, data.x());
        ps.setDouble(first + 2, data.y());
        ps.setDouble(first + 3, data.z());
        ps.setDouble(first + 4, data.yaw());
        ps.setDouble(first + 5, data.pitch());
    }

    /** Reads world, x, y, z, yaw and pitch from the current row. */
    public static LocationData read(ResultSet rs) throws SQLException {
        return new LocationData(rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                rs.getFloat("yaw"), rs.getFloat("pitch"));
    }
}
