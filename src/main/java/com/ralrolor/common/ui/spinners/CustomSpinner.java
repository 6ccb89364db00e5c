package com.ralrolor.common.ui.spinners;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that keeps the adapter's checked mark in step with the selection.
 */
public class CustomSpinner extends AppCompatSpinner {
    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires a com.ralrolor SpinnerAdapter; any other adapter makes the cast throw
     * ClassCastException.
     */
    @Override
    public void setSelection(int position) {
        ((com.ralrolor.common.ui.spinners.SpinnerAdapter) this.getAdapter()).setCheckedPosition(position);
        super.setSelection(position);
    }
}
