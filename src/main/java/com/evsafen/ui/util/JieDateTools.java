/*
 * Formats the current local date and time with a DateTimeFormatter pattern, by default
 * year/month/day with 24-hour time.
 */
package com.evsafen.ui.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class JieDateTools {

    public static String getTodayString() {
        return getTodayString("yyyy/MM/dd HH:mm:ss");
    }

    public static String getTodayString(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
