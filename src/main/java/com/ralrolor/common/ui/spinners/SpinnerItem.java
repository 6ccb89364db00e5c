/*
 * Holds a name and description pair shown by SpinnerAdapter, and builds the two fixed option lists
 * from string resources. The order of each list sets the spinner positions. Encoders go Tight,
 * Hextile, ZRLE, Raw, and qualities go Auto, Low, Medium, High, Ultra. EncodingListener,
 * QualityListener and SettingsDialog all rely on this order.
 */
package com.ralrolor.common.ui.spinners;

import android.content.res.Resources;

import com.ralrolor.common.R;

import java.util.ArrayList;

public class SpinnerItem {

    private String name;
    private String description;

    public SpinnerItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns only the name, which ArrayAdapter displays in the closed spinner.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Adding, removing or reordering entries shifts spinner positions, so the position switches in
     * EncodingListener and SettingsDialog must change along with it.
     */
    public static ArrayList<SpinnerItem> populateEncodersList(Resources resources) {
        ArrayList<SpinnerItem> out = new ArrayList<>();

        out.add(new SpinnerItem(resources.getString(R.string.tight),
                resources.getString(R.string.tight_description)));
        out.add(new SpinnerItem(resources.getString(R.string.hextile),
                resources.getString(R.string.hextile_description)));
        out.add(new SpinnerItem(resources.getString(R.string.zrle),
                resources.getString(R.string.zrle_description)));
        out.add(new SpinnerItem(resources.getString(R.string.raw_encoding),
                resources.getString(R.string.raw_encoding_description)));

        return out;
    }

    /**
     * Five entries at positions 0 to 4; the last uses the so_high strings and corresponds to
     * ULTRA_QUALITY in QualityListener.
     */
    public static ArrayList<SpinnerItem> populatePictureQualityList(Resources resources) {
        ArrayList<SpinnerItem> out = new ArrayList<>();

        out.add(new SpinnerItem(resources.getString(R.string.auto_quality_name),
                resources.getString(R.string.auto_quality_description)));
        out.add(new SpinnerItem(resources.getString(R.string.low_quality_name),
                resources.getString(R.string.low_quality_description)));
        out.add(new SpinnerItem(resources.getString(R.string.medium_quality_name),
                resources.getString(R.string.medium_quality_description)));
        out.add(new SpinnerItem(resources.getString(R.string.high_quality_name),
                resources.getString(R.string.high_quality_description)));
        out.add(new SpinnerItem(resources.getString(R.string.so_high_quality_name),
                resources.getString(R.string.so_high_quality_description)));

        return out;
    }

}
