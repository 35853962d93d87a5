/*
 * Writes the adapter's new scan mode to the app's log, but only while
 * Constants.ConnectionLogEnable is on.
 */
package com.zenterex;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Logs the Bluetooth adapter's new scan mode when connection logging is on.
 */
public class DiscoverableModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.ConnectionLogEnable == true) {
            // A broadcast without the extra logs BluetoothAdapter.ERROR as the mode.
            int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
            MainActivity.createLog("CONFLW: ", "Scan mode changed: " + scanMode);
        }
    }
}
