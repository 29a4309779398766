/*
 * Boots the plugin in a fresh folder for each test and drives it with console lines, checking
 * startup files, config upgrades, language choice, profiles, the module lifecycle and persistence.
 * Replies are matched against the English or translated text, so the expected strings follow the
 * language files. The storage tests need the local database that restartOn connects to.
 */
package org.elnovan.basisERA.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.elnovan.basisERA.BasisERA;
import org.elnovan.basisERA.ServerTest;
import org.elnovan.basisERA.core.module.BasisModule;
import org.elnovan.basisERA.core.module.ModuleManager;
import org.elnovan.basisERA.core.profile.PlayerProfile;
import org.junit.jupiter.api.Test;

class CoreTest extends ServerTest {

    /**
     * A first start writes seven language files, config.yml and data.db, and the log names SQLITE
     * as the storage in use.
     */
    @Test
    void startWritesConfigLanguagesAndDatabaseAndEnablesAllModules() {
        for (String lang : new String[] {"en", "tr", "es", "de", "fr", "ru", "zh"}) {
            assertTrue(Files.exists(dir.resolve("plugins/BasisERA/lang/" + lang + ".yml")), lang);
        }
        assertTrue(Files.exists(dir.resolve("plugins/BasisERA/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/BasisERA/data.db")));
        assertTrue(server.log().contains("BasisERA enabled (storage: SQLITE)."));
        for (String id : new String[] {"utility", "teleport", "economy", "kit", "mail", "moderation", "afk",
                "chat", "sign", "placeholders", "info", "nick", "vanish", "jail", "staff", "tips", "alts", "enchant"}) {
            assertTrue(plugin().modules().isActive(id), id);
        }
    }

    @Test
    void disabledModuleIsLeftOut() {
        // Even an op gets Unknown command for /kits, so a disabled module leaves its commands
        // unregistered.
        restart(config -> config.set("modules.kit", false));
        assertFalse(plugin().modules().isActive("kit"));
        run("join Alice", "op Alice", "Alice /kits");
        await("Alice", "Unknown command");
    }

    @Test
    void oldConfigGetsMissingKeysAndVersionButKeepsEdits() {
        // Dropping config-version and the whole afk section makes the file look old; the boot
        // restores version 7 and the default idle-seconds of 300, but keeps the edited warmup of
        // 9.
        restart(config -> {
            config.set("config-version", null);
            config.set("afk", null);
            config.set("teleport.warmup-seconds", 9);
        });
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dir.resolve("plugins/BasisERA/config.yml").toFile());
        assertEquals(7, config.getInt("config-version", 0));
        assertEquals(300, config.getInt("afk.idle-seconds", 0));
        assertEquals(9, config.getInt("teleport.warmup-seconds", 0));
    }

    @Test
    void basiseraCommandShowsUsageVersionAndReloadsForOpsOnly() {
        // /bera is an alias; Bob is not an op, so the command is hidden from him rather than
        // refused.
        run("join Alice", "op Alice", "join Bob", "Alice /basisera", "Alice /bera version", "Alice /basisera reload",
                "Bob /basisera version");
        await("Alice", "[BasisERA] Usage: /basisera <reload|version>");
        await("Alice", "BasisERA version 1.0.0.");
        await("Alice", "Configuration, languages and modules reloaded.");
        await("Bob", "Unknown command");
    }

    @Test
    void messagesFollowLocaleDefaultLanguageExtraFilesAndFallBackToKey() throws Exception {
        // The join locale de_DE picks German although the default language is en.
        run("join Hans de_DE", "op Hans", "Hans /basisera");
        await("Hans", "Benutzung: /basisera");
        Path config = dir.resolve("plugins/BasisERA/config.yml");
        // Relies on config.yml holding the literal text language: en; after reload the console,
        // which has no locale, answers in French.
        Files.writeString(config, Files.readString(config).replace("language: en", "language: fr"));
        // pt.yml has only core.version, so Joao (pt_BR) gets Portuguese for that key and the
        // French default for the usage line.
        Files.writeString(dir.resolve("plugins/BasisERA/lang/pt.yml"), "core:\n  version: 'Versão <version>'\n");
        run("/basisera reload", "join Joao pt_BR", "op Joao", "Joao /basisera version", "Joao /basisera");
        await("CONSOLE", "Configuration, langues et modules rechargés.");
        await("Joao", "Versão 1.0.0");
        await("Joao", "Utilisation : /basisera");
        assertEquals("no.such.key", PlainTextComponentSerializer.plainText().serialize(
                plugin().messages().render("no.such.key")));
    }

    @Test
    void profilesKeepFirstSeenAndResolveOfflineNames() {
        run("join Alice");
        UUID uuid = player("Alice").getUniqueId();
        long first = plugin().profiles().get(uuid).firstSeen();
        // The wait makes lastSeen, taken at quit, later than firstSeen in milliseconds.
        run("wait 0.05", "quit Alice", "/seen alice", "/seen Nobody");
        await("CONSOLE", "Alice was last seen");
        await("CONSOLE", "Nobody has never played here.");
        // Name lookup ignores case and returns a future.
        PlayerProfile stored = plugin().profiles().findByName("ALICE").join();
        assertEquals(first, stored.firstSeen());
        assertTrue(stored.lastSeen() > first);
        run("join Alice");
        assertEquals(first, plugin().profiles().get(uuid).firstSeen());
    }

    @Test
    void modulesEnableInRegistrationOrderPastFailuresAndDisableInReverse() {
        // A separate manager that builds each module from its class name, so the plugin's own
        // modules are untouched.
        ModuleManager modules = new ModuleManager(plugin());
        modules.register("b", B.class.getName());
        modules.register("broken", Broken.class.getName());
        modules.register("missing", "no.such.Module");
        modules.register("a", A.class.getName());
        // enableAll goes on past Broken, whose onEnable throws, and past a class that does not
        // exist.
        modules.enableAll();
        assertFalse(modules.isActive("broken"));
        modules.disableAll();
        // Only B and A enable, in registration order, and they disable in reverse; Broken is never
        // disabled.
        assertEquals(List.of("+B", "+A", "-A", "-B"), CALLS);
    }

    static final List<String> CALLS = new ArrayList<>();

    /**
     * id is the simple class name, so the subclasses report B and Broken.
     */
    public static class A extends BasisModule {
        public A(BasisERA plugin) { super(plugin); }
        public String id() { return getClass().getSimpleName(); }
        public void onEnable() { CALLS.add("+" + id()); }
        public void onDisable() { CALLS.add("-" + id()); }
    }

    public static class B extends A {
        public B(BasisERA plugin) { super(plugin); }
    }

    public static class Broken extends A {
        public Broken(BasisERA plugin) { super(plugin); }
        public void onEnable() { throw new IllegalStateException("broken"); }
    }

    @Test
    void mariadbStorageKeepsDataAcrossRestart() throws Exception {
        storageKeepsDataAcrossRestart("mariadb");
    }

    @Test
    void mysqlStorageKeepsDataAcrossRestart() throws Exception {
        storageKeepsDataAcrossRestart("mysql");
    }

    /**
     * Writes one record through each storage-backed feature, restarts over the same folder, whose
     * config still names the same database, and checks that each record comes back.
     */
    private void storageKeepsDataAcrossRestart(String type) throws Exception {
        restartOn(type, "basisera_test_" + type);
        assertTrue(server.log().contains("BasisERA enabled (storage: " + type.toUpperCase() + ")."));
        run("join Alice", "op Alice", "join Bob", "join Carl", "give Alice diamond 3", "Alice /sethome",
                "/eco give Alice 100", "Alice /createkit starter", "Alice /mail send Bob hello", "Alice /ban Carl",
                "Alice /setjail cell");
        await("Alice", "Home home set.");
        await("CONSOLE", "Balance of Alice is now");
        await("Alice", "Kit starter saved");
        await("Alice", "Mail sent to Bob.");
        await("Alice", "Carl has been banned.");
        await("Alice", "Jail cell set.");
        // Sent after the first replies, so Alice's 100 is credited before she pays Bob 25.
        run("Alice /pay Bob 25", "Alice /jail Bob perm cell");
        await("Alice", "Sent $25.00 to Bob.");
        await("Alice", "Bob has been jailed.");
        assertNoStorageFailure();
        restart(config -> { });
        run("join Alice", "op Alice", "join Bob", "join Carl", "Alice /homes", "Alice /balance Bob", "Alice /kit starter");
        await("Alice", "Your homes: home");
        await("Alice", "Balance of Bob: $25.00");
        await("Alice", "You received kit starter.");
        // Polled for up to five seconds, not read once.
        eventually(() -> assertEquals(Material.DIAMOND, player("Alice").getInventory().getItem(0).getType()));
        await("Bob", "You have 1 mail.");
        await("Bob", "You have been jailed.");
        await("Carl", "You are banned from this server.");
        assertNoStorageFailure();
    }

    /**
     * Any log line with Failed to or Could not fails the test, and the whole log is printed.
     */
    private void assertNoStorageFailure() {
        assertTrue(server.log().stream().noneMatch(l -> l.contains("Failed to") || l.contains("Could not")),
                () -> String.join("\n", server.log()));
    }
}
