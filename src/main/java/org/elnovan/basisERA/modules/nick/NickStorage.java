/*
 * Persists one nickname row per player UUID through the shared Database helper. Every method
 * returns a CompletableFuture and prepares and closes its own statements inside the callback it
 * passes to the helper.
 */
package org.elnovan.basisERA.modules.nick;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

/** Persists nicknames. Table: {@code basis_nicks(uuid PRIMARY KEY, nick)}. */
public final class NickStorage {

    private final Database database;

    public NickStorage(Database database) {
        this.database = database;
    }

    public CompletableFuture<Void> initSchema() {
        // IF NOT EXISTS lets this run on every enable. The UUID is stored in its 36-character
        // string form.
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_nicks ("
                            + "uuid VARCHAR(36) PRIMARY KEY, "
                            + "nick VARCHAR(64) NOT NULL)")) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** The stored nickname for a player, or {@code null} if none is set. */
    public CompletableFuture<String> getNick(UUID uuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT nick FROM basis_nicks WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The primary key allows at most one row, so only the first row is read, and
                    // no row yields null.
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    public CompletableFuture<Void> setNick(UUID uuid, String nick) {
        return database.execute(connection -> {
            // A set is done as delete followed by insert, so repeated calls for the same UUID do
            // not hit the primary-key constraint. Both statements use the same connection.
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM basis_nicks WHERE uuid = ?")) {
                del.setString(1, uuid.toString());
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO basis_nicks (uuid, nick) VALUES (?, ?)")) {
                ins.setString(1, uuid.toString());
                ins.setString(2, nick);
                ins.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Deleting a UUID with no row affects zero rows and completes normally.
     */
    public CompletableFuture<Void> removeNick(UUID uuid) {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM basis_nicks WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }
}
