/*
 * Checks that /alts matches accounts by the address given as the third join argument, including
 * players who have left.
 */
package org.elnovan.basisERA.modules.alts;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class AltsTest extends ServerTest {

    @Test
    void altsListsOtherNamesSeenFromTheSameAddress() {
        run("join Alice en_US 127.0.0.2", "join Carol en_US 127.0.0.3", "op Alice",
                "join Dan en_US 127.0.0.7", "quit Dan", "join Eve en_US 127.0.0.7", "Alice /alts eve");
        // The name matches in any case and is echoed as typed.
        await("Alice", "Other accounts of eve: Dan");
        run("Alice /alts Carol");
        await("Alice", "No other accounts found for Carol.");
    }
}
