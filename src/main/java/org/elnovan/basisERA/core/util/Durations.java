/*
 * Converts between duration text such as 1h30m and milliseconds, for parsing input and for
 * display.
 */
package org.elnovan.basisERA.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Durations {

    private static final Pattern TOKEN = Pattern.compile("(\\d+)([smhdw])");

    private Durations() {
    }

    /**
     * Tokens must follow one another with nothing between or after them; any gap, leftover text or
     * empty input returns -1. Example: "1h30m" gives 3_600_000 + 1_800_000 = 5_400_000.
     */
    public static long parseMillis(String input) {
        if (input == null || input.isEmpty()) {
            return -1L;
        }
        Matcher matcher = TOKEN.matcher(input.toLowerCase());
        long total = 0;
        int end = 0;
        boolean matchedAny = false;
        while (matcher.find()) {
            if (matcher.start() != end) {
                return -1L;
            }
            matchedAny = true;
            end = matcher.end();
            long value = Long.parseLong(matcher.group(1));
            total += switch (matcher.group(2)) {
                case "s" -> value * 1000;
                case "m" -> value * 60_000;
                case "h" -> value * 3_600_000;
                case "d" -> value * 86_400_000;
                case "w" -> value * 604_800_000;
                default -> 0;
            };
        }
        if (!matchedAny || end != input.length()) {
            return -1L;
        }
        return total;
    }

    /**
     * Splits into days, hours, minutes and seconds, skipping zero parts: 90_061_000 gives "1d 1h
     * 1m 1s", 3_600_000 gives "1h", and zero or negative input gives "0s".
     */
    public static String format(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds appear when nonzero or when nothing else was written.
        if (sb.isEmpty() || secs > 0) sb.append(secs).append('s');
        return sb.toString().trim();
    }
}
