/*
 * Keeps an in-memory profile for each online player, backed by the basis_players table. During
 * asynchronous pre-login the player's row is read or inserted, blocking that login thread until
 * the database answers, and the profile is cached by UUID. On quit the profile gets a fresh
 * last-seen time and is written back on the database executor. The joining set covers the span
 * from pre-login to join, so a quit of an older session leaves the profile a newer login cached.
 * Name lookups query the table directly and bypass the cache.
 */
package org.elnovan.basisERA.core.profile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.core.storage.Database;

public final class ProfileService implements Listener {

    private final BasisERA plugin;
    private final Database database;
    /**
     * Holds profiles only for players whose preload succeeded.
     */
    private final ConcurrentMap<UUID, PlayerProfile> cache = new ConcurrentHashMap<>();
    /** Players past pre-login who have not joined yet. */
    private final Set<UUID> joining = ConcurrentHashMap.newKeySet();

    public ProfileService(BasisERA plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    /**
     * Creates the table on the database executor without waiting; a failure is logged, not
     * rethrown.
     */
    public void initSchema() {
        database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS basis_players ("
                            + "uuid VARCHAR(36) PRIMARY KEY, "
                            + "name VARCHAR(16) NOT NULL, "
                            + "first_seen BIGINT NOT NULL, "
                            + "last_seen BIGINT NOT NULL)"
            )) {
                ps.executeUpdate();
            }
            return null;
        }).exceptionally(ex -> {
            plugin.getLogger().log(Level.SEVERE, "Failed to create core profile table", ex);
            return null;
        });
    }

    /**
     * Never loads from the database; null if the preload failed or the player quit with no newer
     * login pending.
     */
    public PlayerProfile get(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * Whether a newer login of the player is past pre-login. The server ends an older session only
     * then, so its quit must leave what that login loaded.
     */
    public boolean loggingIn(UUID uuid) {
        return joining.contains(uuid);
    }

    /**
     * Matches the stored name case-insensitively, so "steve" finds "Steve"; the future holds null
     * when no row matches.
     */
    public CompletableFuture<UUID> findUuidByName(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT uuid FROM basis_players WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? UUID.fromString(rs.getString(1)) : null;
                }
            }
        });
    }

    /**
     * Same lookup as findUuidByName but returns the whole row; if several rows share a name, LIMIT
     * 1 yields just one.
     */
    public CompletableFuture<PlayerProfile> findByName(String name) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT uuid, name, first_seen, last_seen FROM basis_players "
                            + "WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    return new PlayerProfile(
                            UUID.fromString(rs.getString("uuid")),
                            rs.getString("name"),
                            rs.getLong("first_seen"),
                            rs.getLong("last_seen")
                    );
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        String name = event.getName();
        long now = System.currentTimeMillis();
        // Added before the load, so an older session's quit during the wait keeps this login's
        // cache entry.
        joining.add(uuid);
        try {
            // Blocks this pre-login thread until the query ends, so the profile is cached before
            // join; a failed query throws here.
            PlayerProfile profile = loadOrCreate(uuid, name, now).join();
            cache.put(uuid, profile);
        } catch (Exception e) {
            // Login still proceeds; the player simply has no cached profile and their quit writes
            // nothing.
            plugin.getLogger().log(Level.WARNING, "Could not preload profile for " + name, e);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // From now on a quit belongs to this session and evicts the profile.
        joining.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Only players with a cached profile are written back. A player whose preload failed
        // causes no update. A newer login's profile is written but stays cached.
        PlayerProfile profile = loggingIn(uuid) ? cache.get(uuid) : cache.remove(uuid);
        if (profile == null) {
            return;
        }
        // Set before the write so the lambda, run later on a database thread, stores this time.
        profile.lastSeen(System.currentTimeMillis());
        database.execute(connection -> {
                    try (PreparedStatement ps = connection.prepareStatement(
                            "UPDATE basis_players SET name = ?, last_seen = ? WHERE uuid = ?")) {
                        // Stores the name from the latest login, because loadOrCreate takes the
                        // login name over the stored one.
                        ps.setString(1, profile.name());
                        ps.setLong(2, profile.lastSeen());
                        ps.setString(3, uuid.toString());
                        ps.executeUpdate();
                    }
                    return null;
                })
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.WARNING, "Failed to flush profile for " + uuid, ex);
                    return null;
                });
    }

    /**
     * Selects and, if needed, inserts on one pooled connection. An existing row keeps its stored
     * times but takes the current login name; a new UUID gets a row with first_seen and last_seen
     * both set to now.
     */
    private CompletableFuture<PlayerProfile> loadOrCreate(UUID uuid, String name, long now) {
        return database.query(connection -> {
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT name, first_seen, last_seen FROM basis_players WHERE uuid = ?")) {
                select.setString(1, uuid.toString());
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        return new PlayerProfile(uuid, name, rs.getLong("first_seen"), rs.getLong("last_seen"));
                    }
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO basis_players (uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, name);
                insert.setLong(3, now);
                insert.setLong(4, now);
                insert.executeUpdate();
            }
            return new PlayerProfile(uuid, name, now, now);
        });
    }
}
