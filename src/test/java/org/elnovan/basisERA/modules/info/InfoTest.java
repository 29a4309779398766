/*
 * Runs scripted players against the info commands and checks the lines they receive. It covers
 * motd and rules text, the online list without vanished players, last-seen times, nearby players
 * by radius, and whois details.
 */
package org.elnovan.basisERA.modules.info;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class InfoTest extends ServerTest {

    @Test
    void motdAndRulesSendTheirLinesOrSayNothingIsSet() {
        run("join Alice", "Alice /motd", "Alice /rules");
        await("Alice", "Welcome to the server!");
        await("Alice", "1. Be kind to other players.");
        // The rules list is emptied at runtime with no restart, so /rules reads the config each
        // time it runs.
        plugin().getConfig().set("info.rules", List.of());
        run("Alice /rules");
        await("Alice", "Nothing is set for /rules.");
    }

    @Test
    void listCountsAndNamesVisiblePlayersOnly() {
        // Carol vanishes before the list is asked for, so the count is 2 and her name is left out.
        run("join Alice", "join Bob", "join Carol", "op Carol", "Carol /vanish", "Alice /list");
        await("Alice", "Online (2/20): Alice, Bob");
    }

    @Test
    void seenTellsOnlineLastSeenOrNeverSeen() {
        run("join Alice", "join Bob", "Alice /seen Bob");
        await("Alice", "Bob is online now.");
        // The lookup in lower case still finds Bob, and after a 1.2 second wait the age shows as
        // 1s, so partial seconds are dropped.
        run("quit Bob", "wait 1.2", "Alice /seen bob");
        await("Alice", "Bob was last seen 1s ago.");
        run("Alice /seen Nobody");
        await("Alice", "Nobody has never played here.");
    }

    @Test
    void nearListsPlayersWithinDefaultOrGivenRadius() {
        // With no argument the radius is 100, and Carol at 199m appears only once the radius is
        // 300.
        run("join Alice", "join Bob", "join Carol", "op Alice", "move Bob 10 65 0.5", "move Carol 200 65 0",
                "Alice /near", "Alice /near 5", "Alice /near 300");
        await("Alice", "Players within 100 blocks: Bob (9m)");
        await("Alice", "No players within 5 blocks.");
        await("Alice", "Players within 300 blocks: Bob (9m), Carol (199m)");
    }

    @Test
    void whoisShowsAnOnlinePlayersDetails() {
        run("join Alice", "join Bob", "op Alice", "Alice /whois bob", "Alice /whois Nobody");
        assertTrue(await("Alice", "Whois Bob\nUUID: ")
                .endsWith("Position: world 0, 65, 0\nGame mode: survival\nHealth: 20\nPing: 0 ms\nAFK: no"));
        await("Alice", "That player is not online.");
    }
}
