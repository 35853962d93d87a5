/*
 * Shows the serial numbers that Constants holds for activated devices, one row each, read once
 * when the screen is created.
 */
package com.zenterex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Lists the serial numbers of the activated OR-20 devices.
 */
public class ActivatedDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Only the first totalDeviceActivated slots of the ten-entry array are shown: a count of 2
        // shows slots 0 and 1, and a count of 0 shows an empty list.
        ArrayAdapter<String> ActivatedDeviceListArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.translation_table_name,
                Arrays.copyOf(Constants.activatedOR20Device, Constants.totalDeviceActivated));

        ListView ActivatedDeviceListView = findViewById(R.id.list);
        ActivatedDeviceListView.setAdapter(ActivatedDeviceListArrayAdapter);
    }
}
