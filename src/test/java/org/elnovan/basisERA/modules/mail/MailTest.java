/*
 * Checks stored mail through scripted input. It covers sending to an offline player, refusing
 * names that never played, the count shown on join, a live notice for new mail, reading in send
 * order and clearing.
 */
package org.elnovan.basisERA.modules.mail;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class MailTest extends ServerTest {

    @Test
    void mailIsKeptReadClearedAndAnnouncedOnJoin() {
        // Bob joins and quits first so he is a known player who is offline when the mail is sent.
        run("join Alice", "join Bob", "quit Bob", "Alice /mail send Bob hello there", "Alice /mail send Nobody hi");
        await("Alice", "Mail sent to Bob.");
        await("Alice", "No player called Nobody has played here.");
        run("join Bob");
        await("Bob", "You have 1 mail. Read it with /mail read.");
        run("Alice /mail send Bob again");
        await("Bob", "New mail from Alice. Read it with /mail read.");
        run("Bob /mail read");
        await("Bob", "Your mail (2):");
        await("Bob", "Alice: hello there");
        await("Bob", "Alice: again");
        run("Bob /mail clear");
        await("Bob", "Your mail has been cleared.");
        run("Bob /mail read");
        await("Bob", "You have no mail.");
    }
}
