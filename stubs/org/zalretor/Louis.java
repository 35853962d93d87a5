/*
 * Replacement for the liblouis Android binding that OnlineModeFragment calls, which can't be had
 * here: only the members it calls. The work is handed on to liblouis-java (org.liblouis) and the
 * system's liblouis with its tables.
 */
package org.zalretor;

import android.content.Context;

import org.liblouis.CompilationException;
import org.liblouis.Logger;
import org.liblouis.TranslationException;
import org.liblouis.Translator;

public class Louis {

    public enum LogLevel {
        OFF
    }

    /** The text of a back-translation. */
    public static class Translation {
        private final CharSequence text;

        Translation(CharSequence text) {
            this.text = text;
        }

        public CharSequence getTextWithSpans() {
            return text;
        }
    }

    public static String getVersion() {
        return org.liblouis.Louis.getVersion();
    }

    public static void setLogLevel(LogLevel level) {
        org.liblouis.Louis.setLogLevel(Logger.Level.valueOf(level.name()));
    }

    /** Loads the library and its default table: 0 when both are there, negative on failure. */
    public static int initialize(Context context) {
        try {
            new Translator("en-us-g1.ctb");
            return 0;
        } catch (CompilationException | RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /**
     * Back-translates braille cells given as 0x8000 + dots (the low byte), ended by '\0', with the
     * named table.
     */
    public static Translation getTextTranslation(String table, CharSequence braille)
            throws CompilationException, TranslationException {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < braille.length() && braille.charAt(i) != '\0'; i++) {
            cells.append((char) (0x2800 | (braille.charAt(i) & 0xFF)));
        }
        return new Translation(new Translator(table).backTranslate(cells.toString()));
    }
}
