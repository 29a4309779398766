package org.elnovan.basisERA;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.elnovan.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the stand-in server with the built plugin classes in a fresh folder for each test, and acts
 * as the console verbs do.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;

    @BeforeEach
    void boot() {
        server = StandInServer.start(dir, Path.of("target/classes"));
    }

    @AfterEach
    void shutdown() {
        server.stop();
    }

    /** Runs console lines in order, each carried out before the next. */
    protected void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /** Waits for a line containing fragment sent to name ("CONSOLE" for the console). */
    protected String await(String name, String fragment) {
        return server.await(name, fragment);
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    protected BasisERA plugin() {
        return (BasisERA) Bukkit.getPluginManager().getPlugin("BasisERA");
    }

    /** Stops the server, edits config.yml and starts again over the same folder. */
    protected void restart(Consumer<YamlConfiguration> edit) {
        server.stop();
        Path file = dir.resolve("plugins/BasisERA/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        edit.accept(config);
        try {
            Files.createDirectories(file.getParent());
            config.save(file.toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server = StandInServer.start(dir, Path.of("target/classes"));
    }

    /** Restarts on a fresh database of the local MySQL/MariaDB server, once all 21 tables exist. */
    protected void restartOn(String type, String database) {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "basisera", "basisera")) {
            c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + database);
            restart(config -> {
                config.set("storage.type", type);
                config.set("storage.mysql.host", "localhost");
                config.set("storage.mysql.port", 3306);
                config.set("storage.mysql.database", database);
                config.set("storage.mysql.username", "basisera");
                config.set("storage.mysql.password", "basisera");
            });
            // The 21 tables are created asynchronously, so players join once they all exist.
            for (int i = 0; i < 50 && tables(c, database) < 21; i++) {
                run("wait 0.1");
            }
            assertEquals(21, tables(c, database));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static int tables(Connection c, String database) throws SQLException {
        PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?");
        ps.setString(1, database);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt(1);
    }

    /** Polls until the condition holds, up to 5 seconds. */
    protected void eventually(Runnable assertion) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                assertion.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                run("wait 0.1");
            }
        }
    }
}
