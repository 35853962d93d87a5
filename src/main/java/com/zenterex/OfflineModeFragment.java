/*
 * Shows a single TextView whose size follows Constants.FONT_SIZE, with a menu that opens
 * TextFormattingActivity or FontSettingActivity. When the font screen returns, both this page and
 * the Online page are resized, so the two pages keep the same size.
 */
package com.zenterex;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The Offline page: its text follows the font size, and its menu offers Text Formatting and Font
 * Setting.
 */
public class OfflineModeFragment extends Fragment {

    /**
     * Request code that ties the font screen's result back to onActivityResult.
     */
    final int REQUEST_FONT_SIZE = 5;

    TextView txtText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called for the fragment.
        this.setHasOptionsMenu(true);
        // The layout's root is the TextView itself, and it is returned as the fragment's view.
        txtText = (TextView) inflater.inflate(R.layout.fragment_offline_mode, container, false);
        SetFontSize();
        return txtText;
    }

    /**
     * Sizes the page's text as OnlineModeFragment.setFontSize sizes its text, for sizes 0 to 4.
     */
    void SetFontSize() {
        // Indexed by FONT_SIZE: 1, the default, gives 21.5 dip and 4 gives 37 dip; any value
        // outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        float[] textSizes = {16.5f, 21.5f, 25.5f, 33f, 37f};
        txtText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        txtText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[Constants.FONT_SIZE]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offlinemodemenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_TextFormatting:
                startActivity(new Intent(getActivity(), TextFormattingActivity.class));
                return true;
            case R.id.id_FontSetting_OfflineMode:
                startActivityForResult(new Intent(getActivity(), FontSettingActivity.class), REQUEST_FONT_SIZE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so returning without a choice just reapplies the current
        // size.
        if (requestCode == REQUEST_FONT_SIZE) {
            SetFontSize();
            // Constants.OnlineModeFragment must already be set.
            Constants.OnlineModeFragment.setFontSize();
        }
    }

    public static boolean isDownloadsDocument(Uri uri) {
        // Compares the uri's authority with that of the system Downloads documents provider; uri
        // must not be null.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
