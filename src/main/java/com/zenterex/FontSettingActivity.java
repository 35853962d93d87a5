/*
 * Offers the FontSizeList strings and saves the tapped row's index as Constants.FONT_SIZE before
 * finishing with RESULT_OK.
 */
package com.zenterex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the five font sizes. A click stores the choice in Constants.FONT_SIZE; the caller applies
 * it on return.
 */
public class FontSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // The default result is canceled, so leaving without a selection reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        // The array's order is the size order: the row at position 2 becomes FONT_SIZE 2, which
        // OfflineModeFragment turns into 25.5 dip.
        ArrayAdapter<String> FontSizeListArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.translation_table_name, getResources().getStringArray(R.array.FontSizeList));

        ListView FontSizeListView = findViewById(R.id.list);
        FontSizeListView.setAdapter(FontSizeListArrayAdapter);
        FontSizeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked position is the font size.
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // The size is stored before finish(), so the caller's onActivityResult already
                // sees it.
                Constants.FONT_SIZE = position;
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
