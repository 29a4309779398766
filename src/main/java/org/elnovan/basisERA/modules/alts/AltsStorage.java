package org.elnovan.basisERA.modules.alts;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

/** The addresses each player has logged in from: one row per uuid and address. */
public final class AltsStorage {

    private final Database database;

    public AltsStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        return database.execute(connection -> {
            // 45 characters fit the longest textual IPv6 address.
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_alts (uuid VARCHAR(36) NOT NULL, "
                            + "address VARCHAR(45) NOT NULL, name VARCHAR(16) NOT NULL, "
                            + "PRIMARY KEY (uuid, address))")) {
                ps.executeUpdate();
            }
            // Serves the join on address in altNames().
            database.createIndex(connection, "idx_alts_address", "basis_alts", "address");
            return null;
        });
    }

    /** Records a login, and refreshes the player's name on all their rows. */
    public CompletableFuture<Void> record(UUID uuid, String name, String address) {
        return database.execute(connection -> {
            // A replace is a delete followed by an insert, which needs no dialect-specific upsert.
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM basis_alts WHERE uuid = ? AND address = ?")) {
                del.setString(1, uuid.toString());
                del.setString(2, address);
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_alts (uuid, address, name) VALUES (?, ?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, address);
                ins.setString(3, name);
                ins.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE basis_alts SET name = ? WHERE uuid = ?")) {
                ps.setString(1, name);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * The names of other players seen from any address the named player used, in name order.
     * The name matches case-insensitively; an unknown name gives an empty list.
     */
    public CompletableFuture<List<String>> altNames(String name) {
        // p is the named player's rows, o the other players' rows on the same addresses.
        return database.query(connection -> {
            List<String> names = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT DISTINCT o.name FROM basis_alts p "
                            + "JOIN basis_alts o ON o.address = p.address AND o.uuid <> p.uuid "
                            + "WHERE LOWER(p.name) = LOWER(?) ORDER BY o.name")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
            return names;
        });
    }
}
