package org.elnovan.basisERA.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class CoreTest extends ServerTest {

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
        restart(config -> config.set("modules.kit", false));
        assertFalse(plugin().modules().isActive("kit"));
        run("join Alice", "op Alice", "Alice /kits");
        await("Alice", "Unknown command");
    }
}
