/*
 * Replacement for the liblouis Android binding's table list that OnlineModeFragment names, which
 * can't be had here: only the member it names. Tables are chosen by file name (en-us-g1.ctb).
 */
package org.zalretor;

public enum TranslationTable {
    EN_US_G1
}
