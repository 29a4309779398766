/*
 * Checks that /vanish from an operator hides them from players who are not operators but not from
 * other operators. It also checks that the player stays hidden after quitting and joining again,
 * that the other players get no "left" or "joined" message for them, and that players who join
 * later cannot see them either. Finally it checks that /vanish can target another player and that
 * running it again makes the player visible.
 */
package org.elnovan.basisERA.modules.vanish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class VanishTest extends ServerTest {

    @Test
    void vanishHidesFromNonStaffAcrossRelogWithoutJoinOrQuitMessage() {
        run("join Alice", "join Bob", "join Carol", "op Alice", "op Bob", "Alice /vanish");
        await("Alice", "You are now vanished.");
        assertFalse(player("Carol").canSee(player("Alice")));
        assertTrue(player("Bob").canSee(player("Alice")));
        run("quit Alice", "join Alice");
        assertFalse(player("Carol").canSee(player("Alice")));
        assertFalse(server.sent("Carol").toString().contains("Alice left"));
        assertFalse(server.sent("Carol").toString().contains("Alice joined"));
        // Joining Alice once more must still leave her hidden from Carol.
        run("join Alice");
        assertFalse(player("Carol").canSee(player("Alice")));
        run("join Dan");
        assertFalse(player("Dan").canSee(player("Alice")));
        // Vanishing Carol first shows that the command acts on the named player. The bare /vanish
        // then makes Alice visible again.
        run("Alice /vanish Carol", "Alice /vanish");
        await("Alice", "Carol is now vanished.");
        await("Carol", "You are now vanished.");
        await("Alice", "You are visible again.");
        assertTrue(player("Carol").canSee(player("Alice")));
    }
}
