/*
 * Checks and parses VAST offset strings with two precompiled patterns. The two is-methods only
 * test the form, while parseAbsoluteOffset also turns it into milliseconds.
 */
package com.nordelin.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String rules of the VAST offsets: an absolute offset is HH:MM:SS or HH:MM:SS.mmm, a percentage
 * offset is a number followed by "%".
 */
public class Strings {
    /**
     * Hours take any number of digits, minutes and seconds 00 to 59, and the fraction one to three
     * digits.
     */
    private static final Pattern ABSOLUTE_OFFSET = Pattern.compile("(\\d+):([0-5]\\d):([0-5]\\d)(\\.\\d{1,3})?");
    /**
     * One to three digits before the point, so "150%" matches but "1000%" does not.
     */
    private static final Pattern PERCENTAGE_OFFSET = Pattern.compile("\\d{1,3}(\\.\\d+)?%");

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isAbsoluteTracker(String offset) {
        return offset != null && ABSOLUTE_OFFSET.matcher(offset.trim()).matches();
    }

    public static boolean isPercentageTracker(String offset) {
        return offset != null && PERCENTAGE_OFFSET.matcher(offset.trim()).matches();
    }

    /**
     * The absolute offset in milliseconds: "00:01:05.250" gives 65250. Throws
     * NumberFormatException for any other form.
     */
    public static int parseAbsoluteOffset(String offset) {
        Matcher m = offset == null ? null : ABSOLUTE_OFFSET.matcher(offset.trim());
        if (m == null || !m.matches()) {
            throw new NumberFormatException("Not an absolute offset: " + offset);
        }
        // Group 4 keeps its dot, so ".5" parses as 0.5 and gives 500 ms, not 5.
        int millis = m.group(4) == null ? 0 : Math.round(Float.parseFloat(m.group(4)) * 1000);
        return ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                + Integer.parseInt(m.group(3))) * 1000 + millis;
    }
}
