/*
 * Sets up homes, a warp, a kit and a jail, then asks for tab completions and checks the
 * suggestions the console logs.
 */
package org.elnovan.basisERA.modules.completion;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class CompletionTest extends ServerTest {

    @Test
    void completionOffersPlayersHomesWarpsKitsJailsAndEnchantments() {
        run("join Alice", "join Bob", "join Bea", "op Alice", "give Alice stone", "Alice /sethome base",
                "Alice /sethome attic", "Alice /setwarp shop", "Alice /createkit starter", "Alice /setjail cell");
        await("Alice", "Jail cell set.");
        // Matching is a case-insensitive prefix: b gives Bob and Bea in join order, B gives base,
        // and S gives starter.
        run("tab Alice /tp b", "tab Alice /home B", "tab Alice /warp s", "tab Alice /kit S",
                "tab Alice /deljail c", "tab Alice /enchant fire_");
        await("CONSOLE", "tab Alice: Bob, Bea");
        await("CONSOLE", "tab Alice: base");
        await("CONSOLE", "tab Alice: shop");
        await("CONSOLE", "tab Alice: starter");
        await("CONSOLE", "tab Alice: cell");
        await("CONSOLE", "tab Alice: fire_protection, fire_aspect");
    }
}
