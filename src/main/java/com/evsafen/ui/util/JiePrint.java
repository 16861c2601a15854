/*
 * Writes text as one line to standard output.
 */
package com.evsafen.ui.util;

public class JiePrint {

    public static void print(String text) {
        System.out.println(text);
    }
}
