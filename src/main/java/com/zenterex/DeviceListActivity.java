/*
 * Builds one list of devices: onCreate adds the bonded devices, and a broadcast receiver adds
 * unbonded devices as discovery reports them. Placeholder rows stand in when either source finds
 * nothing, and they carry no address, so tapping one finishes with RESULT_CANCELED. The receiver
 * is registered in onCreate and unregistered in onDestroy, where discovery is also cancelled.
 */
package com.zenterex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and the devices that discovery finds, each row "name\naddress". A tap
 * stores the row as the last device and returns its address in the extra "device_address".
 */
public class DeviceListActivity extends Activity {

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    BluetoothAdapter bluetoothAdapter = null;
    ArrayAdapter<String> DevicesArrayAdapter = null;
    /**
     * Set once discovery has added a device, so the finish broadcast knows whether to add the
     * placeholder.
     */
    boolean isNewDeviceFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // The default result is canceled, so leaving without a selection reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        DevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.translation_table_name);
        ListView DevicesListView = findViewById(R.id.list);
        DevicesListView.setAdapter(DevicesArrayAdapter);
        DevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registered before startDiscovery so that no early ACTION_FOUND broadcast is missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            DevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // The placeholder is added only when no bonded device was listed.
        if (DevicesArrayAdapter.getCount() <= 0) {
            DevicesArrayAdapter.add("No devices have been paired");
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // The on-click listener for the devices in the ListView
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Discovery is stopped as soon as a row is chosen.
            bluetoothAdapter.cancelDiscovery();

            String info = ((TextView) v).getText().toString();
            // The whole row is stored, placeholder text included.
            Constants.LastConnectedDevice = info;
            // The address is the text after the last newline, so a name, a newline and
            // 00:11:22:33:44:55 gives 00:11:22:33:44:55. A placeholder has no newline, so
            // lastIndexOf gives -1, the whole text is kept, and the address check then rejects it.
            String address = info.substring(info.lastIndexOf('\n') + 1);
            // A row without an address (no device paired or found) returns nothing.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    };

    // Adds each device that discovery finds and is not paired yet
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices were already listed in onCreate and are skipped here.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    DevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    isNewDeviceFound = true;
                }
            } else if (!isNewDeviceFound) {
                DevicesArrayAdapter.add("No devices found");
            }
        }
    };
}
