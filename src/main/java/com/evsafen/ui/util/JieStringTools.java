package com.evsafen.ui.util;

public class JieStringTools {

    /**
     * The text before the first token, or all of it when the token is absent.
     */
    public static String substringTo(String text, String token) {
        int index = text.indexOf(token);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * The text after the first from, up to the next to. Throws when either is absent.
     */
    public static String substringAfterFromTo(String text, String from, String to) {
        int start = text.indexOf(from);
        if (start < 0) {
            throw new IllegalArgumentException("找不到 " + from);
        }
        start += from.length();
        int end = text.indexOf(to, start);
        if (end < 0) {
            throw new IllegalArgumentException("找不到 " + to);
        }
        return text.substring(start, end);
    }
}
