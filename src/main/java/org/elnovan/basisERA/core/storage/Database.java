/*
 * Owns a connection pool and a matching worker thread pool for all SQL work, configured from the
 * storage section of the plugin config. start must run first, since it sets the type, data source
 * and executor that query, execute and createIndex rely on; close shuts them down. Callers pass a
 * SqlFunction that gets a pooled connection on a worker thread and receive a CompletableFuture of
 * its result. SQLite gets one thread and one connection, so its statements run one at a time;
 * MySQL and MariaDB use the configured size and try to create the target database first.
 */
package org.elnovan.basisERA.core.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.ConfigurationSection;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.lib.hikari.HikariConfig;
import org.elnovan.basisERA.lib.hikari.HikariDataSource;

public final class Database {

    private final BasisERA plugin;
    private DatabaseType type;
    private HikariDataSource dataSource;
    private ExecutorService executor;

    public Database(BasisERA plugin) {
        this.plugin = plugin;
    }

    public DatabaseType type() {
        return type;
    }

    public void start() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("storage");
        this.type = DatabaseType.from(section == null ? null : section.getString("type", "sqlite"));
        // Values below 1 become 1; with no storage section the type is SQLITE, so this default of
        // 8 goes unused.
        int configured = Math.max(1, section == null ? 8 : section.getInt("pool-size", 8));
        int poolSize = type == DatabaseType.SQLITE ? 1 : configured;

        this.executor = Executors.newFixedThreadPool(poolSize, namedFactory());

        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("BasisERA-Hikari");
        hikari.setMaximumPoolSize(poolSize);
        // E.g. 2 idle connections for a pool of 8, 1 for SQLite.
        hikari.setMinimumIdle(Math.min(2, poolSize));

        if (type.isMySqlFamily()) {
            String host = section.getString("mysql.host", "127.0.0.1");
            int port = section.getInt("mysql.port", 3306);
            String db = section.getString("mysql.database", "basisera");
            String params = section.getString("mysql.params", "?useSSL=false&characterEncoding=utf8");
            String scheme = (type == DatabaseType.MARIADB) ? "jdbc:mariadb://" : "jdbc:mysql://";
            String driver = (type == DatabaseType.MARIADB)
                    ? "org.mariadb.jdbc.Driver"
                    : "com.mysql.cj.jdbc.Driver";
            String user = section.getString("mysql.username", "root");
            String password = section.getString("mysql.password", "");

            // Runs before the pool is built, because the pool's URL names the database, which has
            // to exist for its connections to open.
            ensureDatabase(scheme, host, port, db, params, user, password);

            hikari.setDriverClassName(driver);
            // params follows the database name directly, e.g.
            // .../basisera?useSSL=false&characterEncoding=utf8, so it needs its leading '?'.
            hikari.setJdbcUrl(scheme + host + ":" + port + "/" + db + params);
            hikari.setUsername(user);
            hikari.setPassword(password);
        } else {
            Path file = plugin.getDataFolder().toPath().resolve("data.db");
            hikari.setDriverClassName("org.sqlite.JDBC");
            hikari.setJdbcUrl("jdbc:sqlite:" + file);
            hikari.setConnectionTestQuery("SELECT 1");
            hikari.addDataSourceProperty("journal_mode", "WAL");
            hikari.addDataSourceProperty("busy_timeout", "5000");
        }

        this.dataSource = new HikariDataSource(hikari);
    }

    private void ensureDatabase(String scheme, String host, int port, String db,
                                String params, String user, String password) {
        // Server URL with an empty database path; a failure here is only logged and start carries
        // on.
        String serverUrl = scheme + host + ":" + port + "/" + params;
        try (Connection connection = DriverManager.getConnection(serverUrl, user, password);
             PreparedStatement ps = connection.prepareStatement(
                     "CREATE DATABASE IF NOT EXISTS `" + db + "`")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not auto-create database '" + db + "': " + e.getMessage());
        }
    }

    /**
     * Uses and leaves open the caller's connection. MySQL's CREATE INDEX has no IF NOT EXISTS
     * form, so an existing index is caught by error code instead; any other SQLException
     * propagates.
     */
    public void createIndex(Connection connection, String indexName, String table, String columns)
            throws SQLException {
        if (type.isMySqlFamily()) {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE INDEX " + indexName + " ON " + table + " (" + columns + ")")) {
                ps.executeUpdate();
            } catch (SQLException e) {
                // 1061: index with this name already exists
                if (e.getErrorCode() != 1061) {
                    throw e;
                }
            }
        } else {
            try (PreparedStatement ps = connection.prepareStatement(
                    "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns + ")")) {
                ps.executeUpdate();
            }
        }
    }

    /**
     * Borrows a connection per call and returns it when fn ends; an SQLException becomes the
     * unchecked StorageException, completing the future exceptionally.
     */
    public <T> CompletableFuture<T> query(SqlFunction<T> fn) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                return fn.apply(connection);
            } catch (SQLException e) {
                throw new StorageException(e);
            }
        }, executor);
    }

    public CompletableFuture<Void> execute(SqlFunction<Void> fn) {
        return query(fn);
    }

    /**
     * Lets queued tasks, such as quit flushes, run for up to ten seconds before the pool closes,
     * so they still find connections; after that running tasks are interrupted and queued ones
     * dropped.
     */
    public void close() {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Threads are named BasisERA-DB-1, -2 and so on and are daemons, so they never keep the JVM
     * alive.
     */
    private ThreadFactory namedFactory() {
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, "BasisERA-DB-" + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static final class StorageException extends RuntimeException {
        public StorageException(Throwable cause) {
            super(cause);
        }
    }
}
