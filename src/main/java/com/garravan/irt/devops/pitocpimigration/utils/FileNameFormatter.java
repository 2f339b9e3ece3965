/*
 * Static helper that turns arbitrary text into a name usable as a file name.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

public final class FileNameFormatter {

    private FileNameFormatter() {
    }

    /**
     * Replaces every character that is not a letter, digit, '.', '-' or '_' by '_', so the text can
     * be a file name on any system: "BS|CC_Out" gives "BS_CC_Out".
     */
    public static String formatStringForFileName(String text) {
        // A null text throws a NullPointerException here.
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
