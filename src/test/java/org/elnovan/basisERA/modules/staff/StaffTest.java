/*
 * Checks staff chat: an op's message reaches other ops and the console with its markup left as
 * literal text. A non-op gets no such command and sees no staff messages.
 */
package org.elnovan.basisERA.modules.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class StaffTest extends ServerTest {

    @Test
    void staffChatReachesStaffAndConsoleOnly() {
        run("join Alice", "join Bob", "join Carol", "op Alice", "op Bob", "Alice /sc hello <b>all", "Carol /sc hi");
        await("Bob", "[Staff] Alice: hello <b>all");
        await("CONSOLE", "[Staff] Alice: hello <b>all");
        await("Carol", "Unknown command");
        assertFalse(server.sent("Carol").toString().contains("hello"));
        assertFalse(server.sent("Alice").toString().contains("Carol: hi"));
    }
}
