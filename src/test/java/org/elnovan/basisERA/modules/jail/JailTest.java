/*
 * Checks jails through scripted server input: creating, listing and deleting named jails, and
 * holding a jailed player near the jail. It also checks that commands and block changes are
 * blocked, that a timed jailing ends by itself, and that jailing is applied again on rejoin and
 * after a restart.
 */
package org.elnovan.basisERA.modules.jail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class JailTest extends ServerTest {

    /** Alice (op) sets jail "cell" at 20 65 20; Bob joins. */
    private void cell() {
        run("join Alice", "op Alice", "move Alice 20 65 20", "Alice /setjail cell", "join Bob");
        // Waiting for the confirmation ensures the jail exists before a test jails Bob in it.
        await("Alice", "Jail cell set.");
    }

    private void assertBobAtX(double x) {
        // The exact x coordinate is retried through eventually until it matches.
        eventually(() -> assertEquals(x, player("Bob").getLocation().getX()));
    }

    @Test
    void jailsAreSetListedAndDeleted() {
        run("/jails");
        await("CONSOLE", "There are no jails.");
        // "Cell" is reported and listed as "cell", so jail names are lowercased.
        run("join Alice", "op Alice", "Alice /setjail Cell");
        await("Alice", "Jail cell set.");
        run("/jails");
        await("CONSOLE", "Jails: cell");
        run("/deljail cell");
        await("CONSOLE", "Jail cell deleted.");
        run("/deljail cell");
        await("CONSOLE", "There is no jail called cell.");
        run("/jails");
        await("CONSOLE", "There are no jails.");
    }

    @Test
    void jailedPlayerIsHeldInRadiusAndRefusedUntilUnjailed() {
        cell();
        // "1x" has no known unit and is refused before anything is applied.
        run("/jail Bob 1x");
        await("CONSOLE", "Invalid duration.");
        run("/jail Bob 1m cell");
        await("CONSOLE", "Bob has been jailed for");
        await("Bob", "You have been jailed.");
        assertBobAtX(20);
        // 30 65 30 lies outside the hold radius and Bob is pulled back to x 20, while 23 65 20,
        // three blocks off, is inside and he stays.
        run("move Bob 30 65 30");
        assertBobAtX(20);
        run("move Bob 23 65 20");
        assertBobAtX(23);
        // While jailed the command, the break and the place all fail: the broken block stays grass
        // and the placed spot stays air.
        run("Bob /spawn", "break Bob 20 64 20", "place Bob 21 65 21 STONE");
        await("Bob", "You cannot use commands while jailed.");
        assertEquals(Material.AIR, player("Bob").getWorld().getBlockAt(21, 65, 21).getType());
        assertEquals(Material.GRASS_BLOCK, player("Bob").getWorld().getBlockAt(20, 64, 20).getType());
        run("/unjail Bob");
        await("CONSOLE", "Bob has been released.");
        await("Bob", "You have been released from jail.");
        run("move Bob 40 65 40");
        assertBobAtX(40);
    }

    @Test
    void timedJailingEndsByItself() {
        cell();
        run("/jail Bob 1m nowhere");
        await("CONSOLE", "There is no jail called nowhere.");
        run("/jail Bob 1s cell");
        await("Bob", "You have been jailed.");
        await("Bob", "You have been released from jail.");
        run("move Bob 40 65 40");
        assertBobAtX(40);
    }

    @Test
    void jailingIsReappliedOnJoinAndSurvivesRestart() {
        cell();
        // "perm" gives a jailing with no end, which holds after a plain rejoin and again after a
        // full restart.
        run("/jail Bob perm cell");
        await("Bob", "You have been jailed.");
        run("quit Bob", "join Bob");
        await("Bob", "You have been jailed.");
        restart(config -> { });
        run("join Bob");
        await("Bob", "You have been jailed.");
        assertBobAtX(20);
        run("Bob /spawn");
        await("Bob", "You cannot use commands while jailed.");
    }
}
