/*
 * Stores each player's vanish state in a one-column table, where a row holding the player's UUID
 * string means vanished and no row means visible. Each method passes its JDBC work to the database
 * helper and returns a future, so callers choose whether to block on it or chain onto it. The
 * table must exist before isVanished or set can work, so initSchema has to run first.
 */
package org.elnovan.basisERA.modules.vanish;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

public final class VanishStorage {

    private final Database database;

    public VanishStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_vanished (uuid VARCHAR(36) PRIMARY KEY)")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Boolean> isVanished(UUID uuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT 1 FROM basis_vanished WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The UUID is the primary key, so at most one row matches, and next() reports
                    // whether that row exists.
                    return rs.next();
                }
            }
        });
    }

    public CompletableFuture<Void> set(UUID uuid, boolean vanished) {
        return database.execute(connection -> {
            // Deleting first lets an already stored UUID be set to vanished again without breaking
            // the primary key.
            if (vanished) {
                // Upsert by delete-then-insert, without dialect-specific syntax.
                try (PreparedStatement del = connection.prepareStatement(
                        "DELETE FROM basis_vanished WHERE uuid = ?")) {
                    del.setString(1, uuid.toString());
                    del.executeUpdate();
                }
                try (PreparedStatement ins = connection.prepareStatement(
                        "INSERT INTO basis_vanished (uuid) VALUES (?)")) {
                    ins.setString(1, uuid.toString());
                    ins.executeUpdate();
                }
            } else {
                // Unvanishing a UUID that has no row deletes nothing and is not an error.
                try (PreparedStatement del = connection.prepareStatement(
                        "DELETE FROM basis_vanished WHERE uuid = ?")) {
                    del.setString(1, uuid.toString());
                    del.executeUpdate();
                }
            }
            return null;
        });
    }
}
