/*
 * Static flags and values shared across screens, with no behaviour of their own.
 */
package com.zenterex;

/**
 * The text-formatting flags that TextFormattingActivity edits and MainActivity keeps, and the
 * state of the link to the OR-20.
 */
public class CommonClass {
    public static boolean SRAM_Preference_SAVE_StripCapital = false;
    public static boolean SRAM_Preference_SAVE_Strip_CR_LF = false;
    public static boolean SRAM_Preference_SAVE_CompressSpace = false;
    public static boolean SRAM_Preference_SAVE_SpaceBoundary = false;
    public static boolean StripCRLF = false;
    public static boolean RmvBlnkSpace = false;

    /**
     * Saved into and restored from OnlineModeFragment's instance state, as
     * savedDeviceAddressIsRestored shows.
     */
    public static String DeviceAddress = null;
    public static boolean ManuallyDisconnected = false;
    public static String Enckey = null;
}
