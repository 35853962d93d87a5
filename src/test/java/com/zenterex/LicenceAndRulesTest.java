/*
 * Checks rules that need little or no screen: the licence checks and their status texts,
 * activation refusing a code, matching a serial against the stored ones, table names, extensions,
 * byte packing and a permission helper. Tests that set static fields of Constants put
 * totalDeviceActivated back to 0 at the end, so later tests start with no activated device.
 */
package com.zenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rules the app rests on: the licence's checks and messages, tables, names and numbers. */
public class LicenceAndRulesTest extends AppTestBase {

    @Test
    public void licenceNeedsAnActivatedDeviceAndAValidityDateNotPast() {
        // Right after start no device is activated. One activated device is enough for
        // CheckLicenseActivation, but CheckLicense still fails because the validity check fails.
        start();
        assertFalse(MainActivity.CheckLicenseActivation());
        Constants.totalDeviceActivated = 1;
        assertTrue(MainActivity.CheckLicenseActivation());
        // The validity ended on 2021-09-01.
        assertFalse(MainActivity.CheckLicenseExpireDate());
        assertFalse(MainActivity.CheckLicense());
        Constants.totalDeviceActivated = 0;
    }

    @Test
    public void licenceStatusMessages() {
        Constants.newactivatedOR20Device = "FL 123456";
        assertEquals("App Permission Error...", LicenseManagement.displayLicenseStatusDialogMessage(LicenseManagement.licenseStatus_PermissionIsse));
        assertEquals("License activation error...", LicenseManagement.displayLicenseStatusDialogMessage(LicenseManagement.licenseStatus_Error));
        assertEquals("Maximum OR20 device limit reached.", LicenseManagement.displayLicenseStatusDialogMessage(LicenseManagement.licenseStatus_MaximumDeviceLimitError));
        // The success and already-activated texts both embed newactivatedOR20Device after "USN:".
        assertEquals("License activated for USN:FL 123456 Valid up to 1-September-2021.", LicenseManagement.displayLicenseStatusDialogMessage(LicenseManagement.licenseStatus_ActivatedSuccessfully));
        assertEquals("License for USN:FL 123456 already activated.", LicenseManagement.displayLicenseStatusDialogMessage(LicenseManagement.licenseStatus_ActivatedAlready));
        // Any status byte outside the known ones, here 9, gives the same text as
        // licenseStatus_Error.
        assertEquals("License activation error...", LicenseManagement.displayLicenseStatusDialogMessage((byte) 9));
    }

    @Test
    public void activationAsksForStorageFirstAndRefusesABadCode() {
        start();
        // Without storage permission, ActivateLicense returns licenseStatus_PermissionIsse and
        // requests storage with RC_STORAGE_PERMISSIONS.
        assertEquals(LicenseManagement.licenseStatus_PermissionIsse, LicenseManagement.ActivateLicense("QUJDREVGR0hJSktMTU5PUA==123456"));
        assertEquals(PermissionUtils.RC_STORAGE_PERMISSIONS, org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, both this code and a five-character one give licenseStatus_Error
        // and leave totalDeviceActivated at 0.
        assertEquals(LicenseManagement.licenseStatus_Error, LicenseManagement.ActivateLicense("QUJDREVGR0hJSktMTU5PUA==123456"));
        assertEquals(LicenseManagement.licenseStatus_Error, LicenseManagement.ActivateLicense("12345"));
        assertEquals(0, Constants.totalDeviceActivated);
    }

    @Test
    public void deviceIsActivatedWhenAStoredSerialContainsIt() {
        Constants.activatedOR20Device[0] = "FL 123456";
        Constants.activatedOR20Device[1] = "FL 777777";
        Constants.totalDeviceActivated = 1;
        // The match is by containment, so the six digits alone match the stored "FL 123456".
        assertTrue(OnlineModeFragment.isDeviceActivated("123456"));
        // Only the first totalDeviceActivated entries count.
        assertFalse(OnlineModeFragment.isDeviceActivated("777777"));
        Constants.totalDeviceActivated = 0;
        assertFalse(OnlineModeFragment.isDeviceActivated("123456"));
    }

    @Test
    public void tableLanguageIsFoundByFileNameOrIsTheFirst() {
        start();
        assertEquals("German Grade 1", activity.FindTableNameLanguageString("de-g1.ctb"));
        assertEquals("English US Grade 1", activity.FindTableNameLanguageString("xx-unknown.ctb"));
        Constants.CurrentTranslationTableName = "es-g1.ctb";
        // Index 1 gives the current table's file name, while index 0 gives the fixed
        // "NonBrailleData".
        assertEquals("es-g1.ctb", online.getTableNameString(1));
        assertEquals("NonBrailleData", online.getTableNameString(0));
    }

    @Test
    public void extensionsAndLengths() {
        // getExt lower-cases the suffix after the last dot ("a.tar.gz" gives ".gz"). A name with
        // no dot, or whose only dot is the first character, gives null.
        assertEquals(".txt", OnlineModeFragment.getExt("Notes.TXT"));
        assertEquals(".gz", OnlineModeFragment.getExt("a.tar.gz"));
        assertNull(OnlineModeFragment.getExt(".hidden"));
        assertNull(OnlineModeFragment.getExt("noext"));
        // fromByteArray reads four bytes big-endian without sign-extending the lower ones, so 0,
        // FF, FF, FF gives 16777215 and not -1.
        assertEquals(0x01020304, OnlineModeFragment.fromByteArray(new byte[] {1, 2, 3, 4}));
        assertEquals(0x00FFFFFF, OnlineModeFragment.fromByteArray(new byte[] {0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
    }

    @Test
    public void listContainsMethodOnlyWhenEveryEntryDoes() {
        // An empty list counts as true, and the match ignores case, as "Payment METHOD" shows.
        assertTrue(PermissionUtils.isListContainMethod(Collections.<String>emptyList()));
        assertTrue(PermissionUtils.isListContainMethod(Arrays.asList("Payment METHOD", "method")));
        assertFalse(PermissionUtils.isListContainMethod(Arrays.asList("method", "other")));
    }
}
