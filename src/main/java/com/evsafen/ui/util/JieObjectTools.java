package com.evsafen.ui.util;

public class JieObjectTools {

    /**
     * True for a non-empty run of digits.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
