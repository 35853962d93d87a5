/*
 * Plain static fields that the screens read and write directly, with no synchronization; their
 * values outlive any one activity within the process.
 */
package com.zenterex;

import android.support.design.widget.BottomNavigationView;

import java.util.Date;

/**
 * The app's shared state: the settings MainActivity saves and restores, the licence's data and the
 * screens the other classes reach.
 */
public class Constants {

    //region Licence
    public static final boolean AllowLicenseChecking = true;
    public static final int VariableKeyDataLength = 10;
    public static final int DateDataLength = 8;
    public static final int totalMaxDeviceCanBeActivated = 10;
    /**
     * Holds at most ten serial numbers, and only the first totalDeviceActivated entries are in
     * use, which is how ActivatedDeviceActivity reads it.
     */
    public static String[] activatedOR20Device = new String[totalMaxDeviceCanBeActivated];
    public static int totalDeviceActivated = 0;
    public static String newactivatedOR20Device = null;
    public static String LicKey = null;
    public static String LicMessage = "";
    public static String LicUniqueID = null;
    public static Date ActivationDate = null;
    //endregion Licence

    public static int FONT_SIZE = 1;
    public static boolean BTAutoConnectModeOn = true;
    public static boolean initAfterBTEnable = false;
    public static boolean ConnectionLogEnable = false;
    public static boolean FileFromDownloadFolder = false;
    /**
     * Stored in device-list row form: a name, a newline, then an address such as
     * 00:11:22:33:44:55, where the address is the part after the last newline.
     */
    public static String LastConnectedDevice = "";
    public static String CurrentTranslationTableName = "en-us-g1.ctb";
    public static String CurrentTranslationTableLanguage = "";
    public static byte OR20_localizationType = 0;
    public static int Communicator_Braille_Output_Mode = 0;

    public static BottomNavigationView bottomNavigation = null;
    /**
     * Must be set before AccessibilityUtil.say is used.
     */
    public static MainActivity mainActivity = null;
    public static MainActivity mainpage = null;
    public static OnlineModeFragment OnlineModeFragment = null;
}
