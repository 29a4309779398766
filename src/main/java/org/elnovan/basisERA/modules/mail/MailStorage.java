/*
 * Keeps offline mail in a single basis_mail table with one row per message: the recipient's UUID
 * string, sender name, text and a millisecond timestamp. Every method wraps its SQL in
 * Database.execute or Database.query and returns a future, so callers chain on the result instead
 * of blocking. The other methods depend on initSchema having created the table and its (uuid, ts)
 * index.
 */
package org.elnovan.basisERA.modules.mail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.elnovan.basisERA.core.storage.Database;

/** Offline messages stored per recipient. */
public final class MailStorage {

  private final Database database;

  public MailStorage(Database database) {
    this.database = database;
  }

  public CompletableFuture<Void> initSchema() {
    // MySQL-family databases get BIGINT because their INTEGER is 32-bit and cannot hold epoch
    // milliseconds; other families get INTEGER.
    String tsType = database.type().isMySqlFamily() ? "BIGINT" : "INTEGER";
    return database.execute(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "CREATE TABLE IF NOT EXISTS basis_mail ("
                      + "uuid VARCHAR(36) NOT NULL, from_name VARCHAR(16) NOT NULL, "
                      + "message VARCHAR(256) NOT NULL, ts " + tsType + " NOT NULL)")) {
            ps.executeUpdate();
          }
          // The composite index serves both the uuid filter and the ORDER BY ts used by inbox.
          database.createIndex(connection, "idx_mail_uuid", "basis_mail", "uuid, ts");
          return null;
        });
  }

  /** Stores a mail for the recipient. */
  public CompletableFuture<Void> send(UUID to, String fromName, String message) {
    return database.execute(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "INSERT INTO basis_mail (uuid, from_name, message, ts) VALUES (?, ?, ?, ?)")) {
            // The UUID is stored in its 36-char text form to fit VARCHAR(36), and every query
            // binds that same form.
            ps.setString(1, to.toString());
            ps.setString(2, fromName);
            ps.setString(3, message);
            // Wall-clock milliseconds set the order that inbox returns, so two mails stored in the
            // same millisecond have no defined order between them.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
          }
          return null;
        });
  }

  /** A stored offline message. */
  public record Mail(String fromName, String message, long ts) {}

  /** All messages of a player, oldest first. */
  public CompletableFuture<List<Mail>> inbox(UUID uuid) {
    return database.query(
        connection -> {
          List<Mail> out = new ArrayList<>();
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "SELECT from_name, message, ts FROM basis_mail WHERE uuid = ? ORDER BY ts")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
              while (rs.next()) {
                // Rows are added in query order, so the list is oldest first; an empty inbox gives
                // an empty list rather than null.
                out.add(new Mail(rs.getString("from_name"), rs.getString("message"), rs.getLong("ts")));
              }
            }
          }
          return out;
        });
  }

  public CompletableFuture<Integer> count(UUID uuid) {
    return database.query(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement("SELECT COUNT(*) FROM basis_mail WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
              // COUNT(*) yields one row, so the 0 fallback only matters if no row comes back.
              return rs.next() ? rs.getInt(1) : 0;
            }
          }
        });
  }

  public CompletableFuture<Void> clear(UUID uuid) {
    return database.execute(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement("DELETE FROM basis_mail WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            // One statement removes all of the player's mail, and the affected row count is
            // discarded.
            ps.executeUpdate();
          }
          return null;
        });
  }
}
