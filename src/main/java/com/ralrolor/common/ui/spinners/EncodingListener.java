/*
 * Remembers the encoding id that matches the spinner position the user selects, so SettingsDialog
 * can read it on Save. Positions 1, 2 and 3 map to Hextile, ZRLE and Raw. Position 0, and any
 * other position, falls back to Tight, which is also the value before the first selection.
 */
package com.ralrolor.common.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.ralrolor.rfb.encoding.EncodingType;

public class EncodingListener implements AdapterView.OnItemSelectedListener {

    private int encoder = EncodingType.TIGHT.getId();

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getSelectedItemPosition()) {
            case 1:
                // hextile
                encoder = EncodingType.HEXTILE.getId();
                break;
            case 2:
                // zrle
                encoder = EncodingType.ZRLE.getId();
                break;
            case 3:
                // raw encoding
                encoder = EncodingType.RAW_ENCODING.getId();
                break;
            default:
                // tight
                encoder = EncodingType.TIGHT.getId();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public int getEncoder() {
        return encoder;
    }
}
