/*
 * Drives the AFK module with manual /afk, the idle timer and movement, checking the broadcast, the
 * /list and /whois marks and the %basisera_afk% placeholder.
 */
package org.elnovan.basisERA.modules.afk;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class AfkTest extends ServerTest {

    @Test
    void afkIsAnnouncedShownAndEndedByMovingOrToggling() {
        run("join Alice", "join Bob", "op Bob", "Alice /afk");
        await("Bob", "Alice is now AFK.");
        run("Bob /list", "Bob /whois Alice", "papi Alice %basisera_afk%");
        await("Bob", "Alice (AFK), Bob");
        await("Bob", "AFK: yes");
        await("CONSOLE", "papi Alice: yes");
        // A move to another block ends AFK.
        run("move Alice 3 65 3");
        await("Bob", "Alice is no longer AFK.");
        run("Alice /afk", "Alice /afk");
        await("Bob", "Alice is now AFK.");
        await("Bob", "Alice is no longer AFK.");
    }

    @Test
    void idlePlayerBecomesAfkByThemselves() {
        // With one idle second, the timer marks Alice AFK without any command.
        restart(config -> config.set("afk.idle-seconds", 1));
        run("join Alice");
        await("Alice", "Alice is now AFK.");
    }

    @Test
    void turningInTheSameBlockKeepsAfkAndAnyOtherCommandEndsIt() {
        // A move that stays within the same block keeps AFK; the next command other than /afk ends
        // it.
        run("join Alice", "Alice /afk", "move Alice 0.9 65 0.2");
        await("Alice", "Alice is now AFK.");
        assertFalse(server.sent("Alice").toString().contains("no longer"));
        run("Alice /list");
        await("Alice", "Alice is no longer AFK.");
    }
}
