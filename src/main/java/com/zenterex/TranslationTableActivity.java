/*
 * Lists the translation tables from a string-array resource and lets the user pick one. The result
 * defaults to cancelled. A tap stores the chosen table's name and label in Constants, writes the
 * label into OnlineModeFragment.txtTranslationTable, and returns RESULT_OK with a message extra.
 * The displayed list and TranslationTablelNameListArr are parallel arrays matched by position.
 */
package com.zenterex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class TranslationTableActivity extends Activity {

    // Return Intent extra
    public static String SELECTED_TRANSLATION_TABLE_STR = "";
    String[] TranslationTablelListArr = null;
    String[] TranslationTablelNameListArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_translation_table_list);

        // Set first so that leaving with Back, without tapping a row, returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> TranslationTableListArrayAdapter =
                new ArrayAdapter<String>(this, R.layout.translation_table_name);

        TranslationTablelListArr = this.getResources().getStringArray(R.array.TranslationTablelList);
        TranslationTablelNameListArr = this.getResources().getStringArray(R.array.TranslationTablelNameList);

        ListView TranslationTableListView = findViewById(R.id.tranlation_tables);
        TranslationTableListView.setAdapter(TranslationTableListArrayAdapter);
        TranslationTableListView.setOnItemClickListener(mTranslationTableClickListener);

        for (String str : TranslationTablelListArr) {
            TranslationTableListArrayAdapter.add(str);
        }
        // When the resource array is empty, a single none_table row is shown so the list is never
        // blank.
        if (TranslationTableListArrayAdapter.getCount() <= 0)
            TranslationTableListArrayAdapter.add(this.getResources().getText(R.string.none_table).
                    toString());
        // limit the list height to about 10 items
        if (TranslationTableListArrayAdapter.getCount() > 10) {
            // Measures the first row with an unspecified size and sets the list height to 10.5
            // rows. For example, a 48 px row gives 504 px, which shows ten full rows and half of
            // the eleventh.
            View listItem = TranslationTableListArrayAdapter.getView(0, null,
                    TranslationTableListView);
            listItem.measure(0, 0);
            double calculatedHeight = listItem.getMeasuredHeight() * 10.5;
            TranslationTableListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, (int) calculatedHeight));
            TranslationTableListView.setSelection(0);
        }

        TranslationTableListView.setFocusable(true);
        TranslationTableListView.requestFocus();
        TranslationTableListView.setFocusableInTouchMode(true);
    }


    // The on-click listener for the translation table items in the ListView
    private AdapterView.OnItemClickListener mTranslationTableClickListener = new AdapterView.OnItemClickListener() {
        // The row view is cast to TextView, so the row layout must be a TextView.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            String info = ((TextView) v).getText().toString();
            String text = info + " Selected.";

            // Looks up the internal name by the tapped position, so the name array needs at least
            // as many entries as the displayed list. This includes position 0 when only the
            // none_table row is shown.
            Constants.CurrentTranslationTableName = TranslationTablelNameListArr[position];
            Constants.CurrentTranslationTableLanguage = info;

            OnlineModeFragment.txtTranslationTable.setText(info);

            // Create the result Intent
            Intent intent = new Intent();
            // The extra's key is the static SELECTED_TRANSLATION_TABLE_STR, and the caller must
            // read it back with the same key. The value is the label plus " Selected.", e.g.
            // "English" gives "English Selected.".
            intent.putExtra(SELECTED_TRANSLATION_TABLE_STR, text);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
    };


    private void doDiscovery() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
