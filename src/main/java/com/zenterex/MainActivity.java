/*
 * Hosts two fragments in a ViewPager kept in step with a bottom navigation bar, and keeps shared
 * settings in Constants and CommonClass in step with SharedPreferences. It also handles permission
 * results, appends error lines to a log file and runs the startup license check. onCreate restores
 * settings first, then registers itself in Constants.mainActivity and Constants.mainpage.
 * createLog and the license code depend on both. Only then does it request permissions and check
 * the license. The same preference keys are written on pause, stop and destroy, and by saveset
 * after an activation, so all three writers and retrieveset must agree on key names.
 */
package com.zenterex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in setupViewPager during onCreate; the navigation listener calls into both, so they
     * must exist before the first tap.
     */
    OfflineModeFragment offline = null;
    OnlineModeFragment  online = null;
    public static boolean isConfigFileCreated = false;
    ViewPager viewPager;

    /**
     * Filled by getVersionInfo; keeps its prior value if the package lookup fails.
     */
    public static String VersionName = "";
    public static String UniqueId = "";

    //region On Bottom_Navigation_NavigationItem Select
    private BottomNavigationView.OnNavigationItemSelectedListener BottomNavigation_NavigationItemSelected
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Menu items map to pager positions 0 (online) and 1 (offline); this must match the
            // order fragments are added to the adapter.
            switch (item.getItemId()) {
                case R.id.menu_online:
                    online.setFontSize();
                    viewPager.setCurrentItem(0, true);
                    return true;
                case R.id.menu_offline:
                    offline.SetFontSize();
                    viewPager.setCurrentItem(1, true);
                    return true;
            }
            // Unknown ids also return true, so the tapped item is still shown as selected.
            return true;
        }
    };
    //endregion On Bottom_Navigation_NavigationItem Select

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getVersionInfo();

        //Android keeps screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Settings are restored before the fragments are built and before CheckLicense reads
        // totalDeviceActivated.
        retrieveset();

        Constants.bottomNavigation = findViewById(R.id.bottom_navigation);
        // Must be set before any createLog call, because createLog reads its base context.
        Constants.mainActivity = this;
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps a swiped page back to the menu item at the same index; setSelectedItemId
                // goes through the navigation listener, which resets the font size and re-selects
                // the current page.
                Constants.bottomNavigation.setSelectedItemId(Constants.bottomNavigation.getMenu().getItem(position).getItemId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        Constants.bottomNavigation.setOnNavigationItemSelectedListener(BottomNavigation_NavigationItemSelected);
        // Used by the license dialogs, LicenseManagement's permission request and saveset, so it
        // is set before CheckLicense runs.
        Constants.mainpage = this;

        // The request is asynchronous; CheckLicense runs immediately regardless of what the user
        // answers.
        if (!PermissionUtils.hasAllPermissions(this)) {
            PermissionUtils.requestPermissionsAll(MainActivity.this);
        }

        // The boolean result is ignored; the user learns of an inactive or expired license only
        // through the dialogs and toast it shows.
        CheckLicense();

    }
    public void setupViewPager(ViewPager viewPager) {
        // Fragments are created fresh on every call, and the adapter order fixes the page indices
        // the navigation code relies on.
        InditialFragment();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(online);
        adapter.addFragment(offline);
        viewPager.setAdapter(adapter);
    }
    private void InditialFragment()  {
        online = new OnlineModeFragment();
        offline = new OfflineModeFragment();
    }
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Settings are saved from onPause, onStop and onDestroy; repeated writes carry the same
        // values, and apply commits in the background.
        saveSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //region Save Settings (Preference)
    protected void saveSettings() {
        // The file name and keys must match retrieveset and saveset exactly, or values written
        // here are never read back.
        SharedPreferences settings = getSharedPreferences("Orbit Teacher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("Wrapping", CommonClass.SRAM_Preference_SAVE_Strip_CR_LF);
        editor.putBoolean("Filter Dot 7", CommonClass.SRAM_Preference_SAVE_StripCapital);
        editor.putBoolean("Compress Space", CommonClass.SRAM_Preference_SAVE_CompressSpace);
        editor.putBoolean("Split Word", CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        editor.putInt("Font Size", Constants.FONT_SIZE);

        //region LicKey
        editor.putString("LicKey", Constants.LicKey);
        //endregion LicKey

        //region BT Auto connect with last connect device
        editor.putBoolean("btautoconnectmodestatus", Constants.BTAutoConnectModeOn);
        editor.putString("lastconnecteddevice", Constants.LastConnectedDevice);
        editor.putString("currenttablename", Constants.CurrentTranslationTableName);
        // Written for completeness, but retrieveset rebuilds the language from the table name
        // rather than reading this key.
        editor.putString("currenttablelang", Constants.CurrentTranslationTableLanguage);

        editor.putInt("totaldeviceactivated", Constants.totalDeviceActivated);
        // Every slot up to the maximum capacity is written, including empty ones, so slots beyond
        // the count load back as null.
        for (int arrIndex = 0; arrIndex < Constants.totalMaxDeviceCanBeActivated; arrIndex++) {
            String arrIndexKY = "activatedOR20Device" + String.valueOf(arrIndex);
            editor.putString(arrIndexKY, Constants.activatedOR20Device[arrIndex]);
        }

        editor.apply();
    }
    protected void retrieveset() {
        SharedPreferences settings = getSharedPreferences("Orbit Teacher", Context.MODE_PRIVATE);

        // Most reads default to the current static value, so on first run the built-in values
        // stay. LicKey, the auto-connect flag, the table name and the device count have fixed
        // defaults instead.
        CommonClass.SRAM_Preference_SAVE_Strip_CR_LF = settings.getBoolean("Wrapping", CommonClass.SRAM_Preference_SAVE_Strip_CR_LF);
        CommonClass.SRAM_Preference_SAVE_StripCapital = settings.getBoolean("Filter Dot 7", CommonClass.SRAM_Preference_SAVE_StripCapital);
        CommonClass.SRAM_Preference_SAVE_CompressSpace = settings.getBoolean("Compress Space", CommonClass.SRAM_Preference_SAVE_CompressSpace);
        CommonClass.SRAM_Preference_SAVE_SpaceBoundary = settings.getBoolean("Split Word", CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        Constants.FONT_SIZE = settings.getInt("Font Size", Constants.FONT_SIZE);

        //region LicKey
        Constants.LicKey=settings.getString("LicKey", null);
        //endregion /LicKey

        //region BT Auto connect with last connect device
         Constants.BTAutoConnectModeOn=settings.getBoolean("btautoconnectmodestatus", true);
        Constants.LastConnectedDevice=settings.getString("lastconnecteddevice", Constants.LastConnectedDevice);
        Constants.CurrentTranslationTableName = settings.getString("currenttablename","en-us-g1.ctb");
        Constants.totalDeviceActivated = settings.getInt("totaldeviceactivated",0);
        // Must run after the table name is loaded, since the language is looked up from it.
        Constants.CurrentTranslationTableLanguage = FindTableNameLanguageString(Constants.CurrentTranslationTableName);
         for (int arrIndex = 0; arrIndex < Constants.totalMaxDeviceCanBeActivated; arrIndex++) {
            String arrIndexKY = "activatedOR20Device" + String.valueOf(arrIndex);
             Constants.activatedOR20Device[arrIndex] = settings.getString(arrIndexKY, null);
                                     }
    }

    //endregion Save Settings (Preference)

    public String FindTableNameLanguageString(String tableName) {
        // Two parallel resource arrays indexed alike: the first name entry containing tableName (a
        // substring match) selects the language at the same index. No match falls back to index 0,
        // e.g. a match in entry 3 returns tablelList[3].
        String[] tablelList, tablelNameList;
        tablelList = getResources().getStringArray(R.array.TranslationTablelList);
        tablelNameList = getResources().getStringArray(R.array.TranslationTablelNameList);
        int index=0;
        for (int listIndex = 0; listIndex < tablelNameList.length; listIndex++) {
            if (tablelNameList[listIndex].contains(tableName)) {
                index=listIndex;
                break;
            }
        }
        return tablelList[index];
    }

    //region OnRequest_Permissions (Storage, Location) result handling
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Storage branch: an empty array means the request was interrupted. Any denied result
            // counts as refusal; on API 23+ the settings page opens unless rationale is still
            // allowed for both read and write.
            if (requestCode == PermissionUtils.RC_STORAGE_PERMISSIONS) {
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted,  the permission request is cancelled and you receive empty arrays.
                    return;
                }

                boolean granted = (grantResults.length > 0);
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (!granted) {
                    //Build.VERSION_CODES.M = 23
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                && ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //permission denied, but never click on: "never ask again" flag, try again
                        } else {
                            //permission denied, but click on: "never ask again" flag.
                            Toast.makeText(this, "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivity(intent);
                        }
                    }
                }
            } else if (requestCode == PermissionUtils.RC_ALL_PERMISSIONS) {

                if (grantResults.length <= 0) {
                    // If user interaction was interrupted,  the permission request is cancelled and you receive empty arrays.
                    return;
                }

                boolean granted = (grantResults.length > 0);
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            MainActivity.createLog("OnRequestPermissionsResult", " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage().toString());
        }
    }
    //endregion OnRequest_Permissions (Storage, Location) result handling

    public static void createLog(String strMethodeName, String Details) {

        try {

            if (!PermissionUtils.hasStoragePermissions(Constants.mainActivity.getBaseContext())) //External storage permission.
            {
                return;
            }
            long currentMillis = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = sdf.format(currentMillis);
            String strLOGText = "\n" + "Time: " + strDate + " Methode Name: " + strMethodeName + " Details: " + Details;
            byte[] bytsData = strLOGText.getBytes();
            String storageState = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(storageState, "Orbit_Teacher_Error_Log" + ".txt");
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(bytsData);
            } catch (Exception ex2) {
                Log.d("LogError", ex2.getMessage());
            }
        } catch (Exception ex1) {
            Log.d("LogError", ex1.getMessage());
        }
    }
    /**
     * Joins the two parts through File(parent, child), so the separator between them is supplied
     * by File.
     */
    public static String combine(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }

    /**
     * Same keys and values as saveSettings, but public so LicenseManagement can persist an
     * activation at once through Constants.mainpage; any key change must be made here, in
     * saveSettings and in retrieveset.
     */
    public void saveset()
    {
        SharedPreferences settings = getSharedPreferences("Orbit Teacher", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Wrapping", CommonClass.SRAM_Preference_SAVE_Strip_CR_LF);
        editor.putBoolean("Filter Dot 7", CommonClass.SRAM_Preference_SAVE_StripCapital);
        editor.putBoolean("Compress Space", CommonClass.SRAM_Preference_SAVE_CompressSpace);
        editor.putBoolean("Split Word", CommonClass.SRAM_Preference_SAVE_SpaceBoundary);
        editor.putInt("Font Size", Constants.FONT_SIZE);

        //region LicKey
        editor.putString("LicKey", Constants.LicKey);
        //endregion LicKey

        //region BT Auto connect with last connect device
        editor.putBoolean("btautoconnectmodestatus", Constants.BTAutoConnectModeOn);
        editor.putString("lastconnecteddevice", Constants.LastConnectedDevice);
        editor.putString("currenttablename", Constants.CurrentTranslationTableName);
        editor.putString("currenttablelang", Constants.CurrentTranslationTableLanguage);

        editor.putInt("totaldeviceactivated", Constants.totalDeviceActivated);
        for (int arrIndex = 0; arrIndex < Constants.totalMaxDeviceCanBeActivated; arrIndex++) {
            String arrIndexKY = "activatedOR20Device" + String.valueOf(arrIndex);
            editor.putString(arrIndexKY, Constants.activatedOR20Device[arrIndex]);
        }

        editor.apply();
    }

    private void getVersionInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            VersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when checking is disabled, or a device is activated and the validity has not run
     * out. Otherwise it shows a non-cancellable warning dialog and a LicMessage toast; exceptions
     * are logged and give false.
     */
    public static boolean CheckLicense()     // Checking is license activated and valid or not?
    {
        if (!Constants.AllowLicenseChecking)
            return true;
        boolean LicState = false;

        try {
            if (!CheckLicenseActivation())
            {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(Constants.mainpage);
                builder.setTitle("Warning");

                builder.setMessage("The license is not activated.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                builder.create().show();
                if (Constants.LicMessage != "")
                    Toast.makeText(Constants.mainpage, Constants.LicMessage, Toast.LENGTH_LONG).show();
            } else {
                boolean bIsLicValidityComplete = CheckLicenseExpireDate();

                if (bIsLicValidityComplete == true)
                    LicState = true;
                else {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(Constants.mainpage);
                    builder.setTitle("Warning");

                    builder.setMessage("The license validity is expired.")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    builder.create().show();
                    if (Constants.LicMessage != "")
                        Toast.makeText(Constants.mainpage, Constants.LicMessage, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            MainActivity.createLog("CheckLicense", " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage().toString());
        }

        return LicState;
    }

    /**
     * Activation rests only on the stored device count being above zero; the saved key is not
     * checked again here.
     */
    public static boolean CheckLicenseActivation()      //Is license activated
    {
        if (!Constants.AllowLicenseChecking)
            return true;
        try {
            if(Constants.totalDeviceActivated>0)
            {
                return true;
            }
            else{
                return false;
            }

        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Whole days elapsed from the end date to now; TimeUnit.DAYS.convert truncates toward zero.
     * For example, 23 hours past the parsed midnight gives 0 and still passes, while 36 hours
     * gives 1 and fails. Any time before the end date gives a negative count and passes.
     */
    public static boolean CheckLicenseExpireDate() {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        //Current System date.
        Date ExprDate = (Date)new Date();
        Date FromDate = null;
        try {
            //License validity end date. Format is yyyy-MM-dd.
            FromDate = myFormat.parse("2021-09-01");

        } catch (ParseException e) {
            e.printStackTrace();
        }
            long diff = ExprDate.getTime()- FromDate.getTime();
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (days > 0) //License Expired
                return false;
            else
                return true;
    }
    /**
     * Serves fragments in the order addFragment received them; getCount is that list's size, so
     * pages exist only for fragments added before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
