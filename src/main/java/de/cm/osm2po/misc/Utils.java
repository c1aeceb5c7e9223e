/*
 * Formats doubles as text the same way whatever the machine's default locale.
 */
package de.cm.osm2po.misc;

import java.util.Locale;

/**
 * General helpers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Formats a value with exactly four decimals and a dot, whatever the default locale.
     *
     * @param value the value to format
     * @return the value as text, e.g. "0.0375"
     */
    public static String DF4(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
