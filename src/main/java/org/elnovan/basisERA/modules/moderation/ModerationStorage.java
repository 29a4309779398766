/*
 * Stores moderation state in five tables. The ban, mute and shadow-mute tables share one shape
 * with uuid as the primary key, so each player has at most one row of each kind, while warnings
 * and the punishment log grow by appending and are indexed on (uuid, ts). The per-kind ban, mute
 * and shadow-mute methods forward to the private get, set and remove helpers, with the table name
 * as the only difference. The get helper deletes a row whose expiry has passed and returns null,
 * so callers see only active punishments. Every method runs through Database.execute or
 * Database.query and returns a future, and initSchema must have created the tables first.
 */
package org.elnovan.basisERA.modules.moderation;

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
 * Persistence for bans, mutes, shadow mutes, warnings and the punishment log. Punishments keep one
 * row per player and class; expired rows are deleted lazily on read.
 */
public final class ModerationStorage {

  private final Database database;

  public ModerationStorage(Database database) {
    this.database = database;
  }

  public CompletableFuture<Void> initSchema() {
    return database.execute(
        connection -> {
          // The three punishment tables come from the same helper, which is what lets get, set and
          // remove differ only by table name.
          createTable(connection, "basis_bans");
          createTable(connection, "basis_mutes");
          // Shadow mutes share the punishment row shape.
          createTable(connection, "basis_shadowmutes");
          // Warnings allow many rows per player, so this table has no primary key, and reason may
          // be null.
          try (PreparedStatement warns =
              connection.prepareStatement(
                  "CREATE TABLE IF NOT EXISTS basis_warns ("
                      + "uuid VARCHAR(36) NOT NULL, name VARCHAR(16) NOT NULL, "
                      + "reason VARCHAR(256), by_name VARCHAR(16) NOT NULL, ts BIGINT NOT NULL)")) {
            warns.executeUpdate();
          }
          database.createIndex(connection, "idx_warns_uuid", "basis_warns", "uuid, ts");
          // The log has the shape of the warnings table plus a type column, which takes any label
          // the caller passes, up to 16 chars.
          try (PreparedStatement log =
              connection.prepareStatement(
                  "CREATE TABLE IF NOT EXISTS basis_punishlog ("
                      + "uuid VARCHAR(36) NOT NULL, name VARCHAR(16) NOT NULL, "
                      + "type VARCHAR(16) NOT NULL, reason VARCHAR(256), "
                      + "by_name VARCHAR(16) NOT NULL, ts BIGINT NOT NULL)")) {
            log.executeUpdate();
          }
          database.createIndex(connection, "idx_punishlog_uuid", "basis_punishlog", "uuid, ts");
          return null;
        });
  }

  /** Shadow-mute lookups. */
  public CompletableFuture<Punishment> getShadowMute(UUID uuid) {
    return get("basis_shadowmutes", uuid);
  }

  /**
   * expiresAt is epoch milliseconds, or 0 for a permanent punishment, as Punishment.active reads
   * it back.
   */
  public CompletableFuture<Void> setShadowMute(UUID uuid, String name, String reason, String by, long expiresAt) {
    return set("basis_shadowmutes", uuid, name, reason, by, expiresAt);
  }

  public CompletableFuture<Boolean> removeShadowMute(UUID uuid) {
    return remove("basis_shadowmutes", uuid);
  }

  /** One punishment-history entry. */
  public record LogEntry(String type, String reason, String by, long ts) {}

  /** Appends a history entry. */
  public CompletableFuture<Void> log(UUID uuid, String name, String type, String reason, String by) {
    // Entries are only ever appended here; history reads them back, and no method in this class
    // deletes them.
    return database.execute(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "INSERT INTO basis_punishlog (uuid, name, type, reason, by_name, ts) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, reason);
            ps.setString(5, by);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
          }
          return null;
        });
  }

  /** The most recent history entries for a player (newest first, capped). */
  public CompletableFuture<List<LogEntry>> history(UUID uuid, int limit) {
    return database.query(
        connection -> {
          List<LogEntry> out = new ArrayList<>();
          // The limit is bound as a parameter; with limit 5 and twelve stored entries, the five
          // latest come back, newest first.
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "SELECT type, reason, by_name, ts FROM basis_punishlog WHERE uuid = ? ORDER BY ts DESC LIMIT ?")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
              while (rs.next()) {
                out.add(
                    new LogEntry(rs.getString("type"), rs.getString("reason"), rs.getString("by_name"), rs.getLong("ts")));
              }
            }
          }
          return out;
        });
  }

  /** A single warning entry. */
  public record Warn(String reason, String by, long ts) {}

  /** Records a warning for a player. */
  public CompletableFuture<Void> addWarn(UUID uuid, String name, String reason, String by) {
    return database.execute(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "INSERT INTO basis_warns (uuid, name, reason, by_name, ts) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, reason);
            ps.setString(4, by);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
          }
          return null;
        });
  }

  /** All warnings of a player, oldest first. */
  public CompletableFuture<List<Warn>> warns(UUID uuid) {
    // Rows are listed oldest first by ts, and a player without warnings gets an empty list.
    return database.query(
        connection -> {
          List<Warn> out = new ArrayList<>();
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "SELECT reason, by_name, ts FROM basis_warns WHERE uuid = ? ORDER BY ts")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
              while (rs.next()) {
                out.add(new Warn(rs.getString("reason"), rs.getString("by_name"), rs.getLong("ts")));
              }
            }
          }
          return out;
        });
  }

  /** Deletes all warnings of a player; {@code true} if anything was removed. */
  public CompletableFuture<Boolean> clearWarns(UUID uuid) {
    // The Boolean reports whether any row was deleted; a player with no warnings gives false.
    return database.query(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement("DELETE FROM basis_warns WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            return ps.executeUpdate() > 0;
          }
        });
  }

  /**
   * The table name is joined into the SQL text, and initSchema only ever passes its three fixed
   * names; uuid as PRIMARY KEY enforces one row per player and table.
   */
  private static void createTable(Connection connection, String table) throws SQLException {
    try (PreparedStatement ps =
        connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS "
                + table
                + " (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL, "
                + "reason VARCHAR(256), by_name VARCHAR(16) NOT NULL, "
                + "created BIGINT NOT NULL, expires BIGINT NOT NULL)")) {
      ps.executeUpdate();
    }
  }

  /** Looks up the active ban, deleting an expired row instead of returning it. */
  public CompletableFuture<Punishment> getBan(UUID uuid) {
    return get("basis_bans", uuid);
  }

  public CompletableFuture<Punishment> getMute(UUID uuid) {
    return get("basis_mutes", uuid);
  }

  public CompletableFuture<Void> setBan(UUID uuid, String name, String reason, String by, long expiresAt) {
    return set("basis_bans", uuid, name, reason, by, expiresAt);
  }

  public CompletableFuture<Void> setMute(UUID uuid, String name, String reason, String by, long expiresAt) {
    return set("basis_mutes", uuid, name, reason, by, expiresAt);
  }

  public CompletableFuture<Boolean> removeBan(UUID uuid) {
    return remove("basis_bans", uuid);
  }

  public CompletableFuture<Boolean> removeMute(UUID uuid) {
    return remove("basis_mutes", uuid);
  }

  /**
   * Each caller passes one of the three fixed punishment table names, so the same helper serves
   * bans, mutes and shadow mutes.
   */
  private CompletableFuture<Punishment> get(String table, UUID uuid) {
    return database.query(
        connection -> {
          Punishment punishment;
          try (PreparedStatement ps =
              connection.prepareStatement(
                  "SELECT reason, by_name, created, expires FROM " + table + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
              // No row means no punishment of this kind, and null is returned without any delete.
              if (!rs.next()) {
                return null;
              }
              punishment =
                  new Punishment(
                      rs.getString("reason"), rs.getString("by_name"), rs.getLong("created"), rs.getLong("expires"));
            }
          }
          // Expiry is decided in Java by Punishment.active: expires 0 is permanent, and otherwise
          // the row counts only while expires is later than now. Example: a row with expires 1000
          // read at now 1500 is deleted and null is returned, while at now 900 it is returned.
          if (!punishment.active(System.currentTimeMillis())) {
            // The lazy delete reuses the same connection after the result set has been closed.
            try (PreparedStatement del =
                connection.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
              del.setString(1, uuid.toString());
              del.executeUpdate();
            }
            return null;
          }
          return punishment;
        });
  }

  /**
   * Deleting first keeps a reapplied punishment from colliding with the uuid primary key on
   * insert, and the new row overwrites the earlier reason, issuer and expiry.
   */
  private CompletableFuture<Void> set(
      String table, UUID uuid, String name, String reason, String by, long expiresAt) {
    // Replace-style upsert: delete + insert.
    return database.execute(
        connection -> {
          try (PreparedStatement del =
              connection.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
            del.setString(1, uuid.toString());
            del.executeUpdate();
          }
          try (PreparedStatement ins =
              connection.prepareStatement(
                  "INSERT INTO " + table + " (uuid, name, reason, by_name, created, expires) VALUES (?, ?, ?, ?, ?, ?)")) {
            ins.setString(1, uuid.toString());
            ins.setString(2, name);
            ins.setString(3, reason);
            ins.setString(4, by);
            // created is reset to the current time on every set, even when an earlier row of the
            // same kind is being replaced.
            ins.setLong(5, System.currentTimeMillis());
            // expiresAt is stored exactly as given, so 0 stays permanent.
            ins.setLong(6, expiresAt);
            ins.executeUpdate();
          }
          return null;
        });
  }

  /**
   * Returns true only when a row was deleted; no expiry check is made here, so a row that has
   * expired but is still stored also counts.
   */
  private CompletableFuture<Boolean> remove(String table, UUID uuid) {
    return database.query(
        connection -> {
          try (PreparedStatement ps =
              connection.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            return ps.executeUpdate() > 0;
          }
        });
  }
}
