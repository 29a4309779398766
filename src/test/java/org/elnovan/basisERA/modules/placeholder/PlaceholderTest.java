/*
 * Checks the placeholders for balance, formatted balance and AFK state, and that an unknown key is
 * left as written.
 */
package org.elnovan.basisERA.modules.placeholder;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class PlaceholderTest extends ServerTest {

    @Test
    void placeholdersShowBalanceAndAfk() {
        // 1234.5 is shown raw with four decimals and formatted as "$1,234.50".
        run("join Alice", "vault deposit Alice 1234.5",
                "papi Alice %basisera_balance% %basisera_balance_formatted% %basisera_afk% %basisera_other%");
        await("CONSOLE", "papi Alice: 1234.5000 $1,234.50 no %basisera_other%");
        run("Alice /afk", "papi Alice %basisera_afk%");
        await("CONSOLE", "papi Alice: yes");
    }
}
