/*
 * Tracks the image quality that matches the selected spinner position, and SettingsDialog reads it
 * when settings are saved. Positions 0 to 4 map to Auto, Low, Medium, High and Ultra, in the order
 * SpinnerItem builds the list.
 */
package com.ralrolor.common.ui.spinners;

import android.view.View;
import android.widget.AdapterView;

import com.ralrolor.common.backend.connection.ImageQuality;

public class QualityListener implements AdapterView.OnItemSelectedListener {

    /**
     * Null until the first selection or a setQuality call; a position outside 0 to 4 keeps the
     * previous value.
     */
    protected ImageQuality imageQuality;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getSelectedItemPosition()) {
            case 0:
                imageQuality = ImageQuality.AUTO_QUALITY;
                break;
            case 1:
                imageQuality = ImageQuality.LOW_QUALITY;
                break;
            case 2:
                imageQuality = ImageQuality.MEDIUM_QUALITY;
                break;
            case 3:
                imageQuality = ImageQuality.HIGH_QUALITY;
                break;
            case 4:
                imageQuality = ImageQuality.ULTRA_QUALITY;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public ImageQuality getImageQuality() {
        return imageQuality;
    }

    public void setQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
    }
}
