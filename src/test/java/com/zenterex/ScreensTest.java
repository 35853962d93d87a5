/*
 * Drives the main activity through Robolectric as a user would: starting it, switching pages,
 * opening the font, translation-table, licence, licence-info and text-formatting screens from its
 * menu, toggling logging, and restarting. A screen started from the menu is built by the test from
 * the intent the activity recorded, because Robolectric does not launch it; for-result screens
 * also have their result handed back by hand. Tests set static fields of Constants and CommonClass
 * before start() so the activity reads them while being created. Where a value would carry into
 * later tests, it is reset at the end.
 */
package com.zenterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The start, the pages, the settings screens and the licence. */
public class ScreensTest extends AppTestBase {

    private TextView onlineView(int id) {
        // The ids belong to the online fragment's layout, so they are looked up in that fragment's
        // view.
        return (TextView) online.getView().findViewById(id);
    }

    /** Starts the activity that the app started for a result, and hands its result back. */
    private <T extends Activity> T startedForResult(Class<T> type) {
        // Takes the next for-result intent the activity recorded and checks that it targets type,
        // so a wrong menu action fails here rather than later.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen from create through resume with that intent, so its extras
        // are read as they would be on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void returnResult(Activity started) {
        // Hands the started screen's result code and intent back to the main activity as the
        // answer to the request made with that intent. idle() then runs whatever the result posts.
        shadowOf(activity).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    @Test
    public void startShowsOnlinePageLicenceWarningAndAsksForPermissions() {
        // Without an activated licence, start shows the warning dialog and requests every
        // permission with RC_ALL_PERMISSIONS. The table label shows the default language before
        // any choice.
        start();
        assertEquals("Online", Constants.bottomNavigation.getMenu().getItem(0).getTitle());
        assertEquals("Offline", Constants.bottomNavigation.getMenu().getItem(1).getTitle());
        assertEquals("Not Connected", onlineView(R.id.txtConnectionStatus_OnlineMode).getText().toString());
        assertEquals("English US Grade 1", onlineView(R.id.txtTranslationTable).getText().toString());
        assertEquals("The license is not activated.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(PermissionUtils.RC_ALL_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bottomBarAndSwipeSwitchPages() {
        // FONT_SIZE is set before start so the offline text is sized from it on creation. Size 3
        // gives 33 sp, checked in pixels as 33 times the density.
        Constants.FONT_SIZE = 3;
        start();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Choosing the offline item moves the pager to page 1, and moving the pager back to 0
        // selects the online item, so the bar and pager follow each other both ways.
        Constants.bottomNavigation.setSelectedItemId(R.id.menu_offline);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(33f * activity.getResources().getDisplayMetrics().density, activity.offline.txtText.getTextSize(), 0.01);

        pager.setCurrentItem(0);
        assertEquals(R.id.menu_online, Constants.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void fontSettingStoresTheSizeAndResizesOnReturn() {
        start();
        shadowOf(activity).clickMenuItem(R.id.id_FontSetting_OnlineMode);
        FontSettingActivity fonts = startedForResult(FontSettingActivity.class);
        ListView rows = fonts.findViewById(R.id.list);
        assertEquals(5, rows.getAdapter().getCount());
        // The list offers five sizes, and clicking row 4 stores 4 in FONT_SIZE at once, before any
        // result goes back.
        shadowOf(rows).performItemClick(4);
        assertEquals(4, Constants.FONT_SIZE);

        // Only the result resizes the online page. Size 4 gives 37 sp, and the bottom bar becomes
        // 70 dp, truncated to whole pixels by the int cast.
        returnResult(fonts);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(37f * density, onlineView(R.id.txtText_OnlineMode).getTextSize(), 0.01);
        assertEquals((int) (70f * density), Constants.bottomNavigation.getLayoutParams().height);
    }

    @Test
    public void translationTableChoiceIsStoredShownAndUsed() {
        start();
        shadowOf(activity).clickMenuItem(R.id.id_Translation_Table);
        TranslationTableActivity tables = startedForResult(TranslationTableActivity.class);
        ListView rows = tables.findViewById(R.id.tranlation_tables);
        // Clicking row 1 stores en-us-g2.ctb and updates the online table label before the screen
        // returns.
        shadowOf(rows).performItemClick(1);
        assertEquals("en-us-g2.ctb", Constants.CurrentTranslationTableName);
        assertEquals("English US Grade 2", onlineView(R.id.txtTranslationTable).getText().toString());

        returnResult(tables);
        // The returned result adds a toast naming the language, and index 1 of getTableNameString
        // now gives the new file name.
        assertEquals("English US Grade 2 Selected.", ShadowToast.getTextOfLatestToast());
        assertEquals("en-us-g2.ctb", online.getTableNameString(1));
    }

    @Test
    public void licenceActivationNeedsACodeAndReportsItsStatus() {
        // Storage is granted first, so activation gets past the permission check to the code
        // itself.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        shadowOf(activity).clickMenuItem(R.id.id_ActivateLicenseMenu);
        LicenseManagement licence = startedForResult(LicenseManagement.class);
        // With an empty code, the click only shows a toast and the screen stays open.
        licence.findViewById(R.id.id_Add_lic).performClick();
        assertEquals("Please enter License code.", ShadowToast.getTextOfLatestToast());
        assertFalse(licence.isFinishing());

        ((EditText) licence.findViewById(R.id.id_Edit_lic_ID_Code)).setText("QUJDREVGR0hJSktMTU5PUA==123456");
        licence.findViewById(R.id.id_Add_lic).performClick();
        // The handed-back result makes the main activity show the status dialog; this code gives
        // the error text and activates nothing.
        returnResult(licence);
        assertEquals("License activation error...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, Constants.totalDeviceActivated);
    }

    @Test
    public void licenceInfoListsTheActivatedDevices() {
        start();
        Constants.activatedOR20Device[0] = "FL 123456";
        Constants.totalDeviceActivated = 1;
        shadowOf(activity).clickMenuItem(R.id.id_CheckLicenseInfoMenu);
        // The licence info screen is started without a result, and its list holds the first
        // totalDeviceActivated serials, here just one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivatedDeviceActivity devices = Robolectric.buildActivity(ActivatedDeviceActivity.class, intent).setup().get();
        ListView rows = devices.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("FL 123456", rows.getAdapter().getItem(0));
        Constants.totalDeviceActivated = 0;
    }

    @Test
    public void textFormattingShowsAndAppliesTheFlags() {
        // These flags are set before start so the formatting screen shows them. The dot-7 switch
        // starts on, and the split-word switch starts off while SpaceBoundary is true.
        CommonClass.SRAM_Preference_SAVE_StripCapital = true;
        CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = false;
        CommonClass.SRAM_Preference_SAVE_CompressSpace = false;
        CommonClass.SRAM_Preference_SAVE_SpaceBoundary = true;
        start();
        Constants.bottomNavigation.setSelectedItemId(R.id.menu_offline);
        shadowOf(activity).clickMenuItem(R.id.id_TextFormatting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TextFormattingActivity formatting = Robolectric.buildActivity(TextFormattingActivity.class, intent).setup().get();
        Switch split = formatting.findViewById(R.id.chkSplitWord);
        assertTrue(((Switch) formatting.findViewById(R.id.chkFileterDot7)).isChecked());
        assertFalse(split.isChecked());

        // Clicking compress-space turns CompressSpace on, and clicking split-word turns
        // SpaceBoundary off. Apply keeps both values and finishes the screen.
        formatting.findViewById(R.id.chkCompressSpace).performClick();
        split.performClick();
        // A click stores the switch as Apply does, so leaving without Apply keeps what was shown.
        assertFalse(CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        formatting.findViewById(R.id.btnApply).performClick();
        assertTrue(CommonClass.SRAM_Preference_SAVE_CompressSpace);
        assertFalse(CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        assertTrue(formatting.isFinishing());
    }

    @Test
    public void loggingMenuTogglesAndErrorLogNeedsStoragePermission() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.id_LoggingMenu);
        // The logging item turns ConnectionLogEnable on, but without storage permission createLog
        // writes nothing, so the log reads empty.
        assertTrue(Constants.ConnectionLogEnable);
        MainActivity.createLog("Denied", "no permission");
        assertEquals("", readLog());

        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted, each call appends a "Methode Name: … Details: …" entry, so both
        // lines are found.
        MainActivity.createLog("Granted", "written");
        MainActivity.createLog("Again", "appended");
        String log = readLog();
        assertTrue(log.contains("Methode Name: Granted Details: written"));
        assertTrue(log.contains("Methode Name: Again Details: appended"));
    }

    @Test
    public void settingsAreKeptAcrossRestarts() {
        start();
        CommonClass.SRAM_Preference_SAVE_CompressSpace = true;
        Constants.FONT_SIZE = 2;
        Constants.LicKey = "key";
        Constants.LastConnectedDevice = "OR-20\n" + DEVICE_ADDRESS;
        Constants.CurrentTranslationTableName = "de-g1.ctb";
        Constants.activatedOR20Device[0] = "FL 654321";
        Constants.totalDeviceActivated = 1;
        // pause and stop must save these values. Clearing them afterwards means the restart can
        // only get them back from what was stored.
        controller.pause().stop();

        CommonClass.SRAM_Preference_SAVE_CompressSpace = false;
        Constants.FONT_SIZE = 0;
        Constants.LicKey = null;
        Constants.CurrentTranslationTableName = null;
        Constants.activatedOR20Device[0] = null;
        Constants.totalDeviceActivated = 0;
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertTrue(CommonClass.SRAM_Preference_SAVE_CompressSpace);
        assertEquals(2, Constants.FONT_SIZE);
        assertEquals("key", Constants.LicKey);
        assertEquals("OR-20\n" + DEVICE_ADDRESS, Constants.LastConnectedDevice);
        // Only the table file name is set; the restart derives its language, German Grade 1 for
        // de-g1.ctb.
        assertEquals("German Grade 1", Constants.CurrentTranslationTableLanguage);
        assertEquals(1, Constants.totalDeviceActivated);
        assertEquals("FL 654321", Constants.activatedOR20Device[0]);
        Constants.totalDeviceActivated = 0;
        CommonClass.SRAM_Preference_SAVE_CompressSpace = false;
    }
}
