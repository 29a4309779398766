package org.elnovan.basisERA.modules.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts between human-facing decimal amounts and the internal fixed-point unit a balance
 * is stored in. Balances are kept as an integer count of minor units (10^-4 currency units),
 * which keeps the math exact and avoids floating point.
 */
public final class Money {

    /** Decimal places of the internal unit. 4 => one unit is 0.0001 currency. */
    public static final int SCALE = 4;

    private Money() {
    }

    /** Rounds a BigDecimal amount to the internal scale and converts it to minor units. */
    public static long toUnits(BigDecimal amount) {
        // The amount is rounded HALF_UP to four places and then shifted, so 1.23456 becomes 1.2346
        // and then 12346 units. If the result exceeds the long range, longValueExact throws
        // ArithmeticException instead of wrapping.
        return amount.setScale(SCALE, RoundingMode.HALF_UP).movePointRight(SCALE).longValueExact();
    }

    /** Converts internal minor units back to a BigDecimal amount at {@link #SCALE} places. */
    public static BigDecimal fromUnits(long units) {
        // The unscaled value is read at SCALE places, so 12346 becomes 1.2346.
        return BigDecimal.valueOf(units, SCALE);
    }
}
