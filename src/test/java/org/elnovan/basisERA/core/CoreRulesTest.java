/*
 * Checks two pure helpers without booting a server: parsing and formatting durations, and picking
 * the storage type from config text.
 */
package org.elnovan.basisERA.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.elnovan.basisERA.core.storage.DatabaseType;
import org.elnovan.basisERA.core.util.Durations;
import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void durationsParseWholeTokenRunsAndFormatFromDaysDown() {
        // 1h30m is 5,400 seconds, and units ignore case, so 1W1D1H1M1S sums
        // 604,800+86,400+3,600+60+1 seconds.
        assertEquals(5_400_000L, Durations.parseMillis("1h30m"));
        assertEquals(694_861_000L, Durations.parseMillis("1W1D1H1M1S"));
        // A space, a trailing number without a unit, leading junk, a bare number or an unknown
        // unit each give -1.
        for (String bad : new String[] {null, "", "1h 30m", "1h30", "x1h", "10", "1y"}) {
            assertEquals(-1L, Durations.parseMillis(bad), bad);
        }
        assertEquals("1d 1h 1m 1s", Durations.format(90_061_000L));
        // Weeks fold into days, so 1w1d1m prints 8d 1m, and a negative length prints 0s.
        assertEquals("8d 1m", Durations.format(Durations.parseMillis("1w1d1m")));
        assertEquals("0s", Durations.format(-5L));
    }

    @Test
    void databaseTypeIgnoresCaseAndSpacesAndFallsBackToSqlite() {
        assertEquals(DatabaseType.MARIADB, DatabaseType.from(" MariaDB "));
        assertEquals(DatabaseType.MYSQL, DatabaseType.from("MYSQL"));
        for (String raw : new String[] {null, " ", "postgres"}) {
            assertEquals(DatabaseType.SQLITE, DatabaseType.from(raw));
        }
    }
}
