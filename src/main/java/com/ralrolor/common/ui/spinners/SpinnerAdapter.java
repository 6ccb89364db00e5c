/*
 * Supplies SpinnerItem rows to a spinner. The closed spinner uses the stock ArrayAdapter view,
 * which shows each item's name. The drop-down shows the name, the description and a check mark on
 * one row. The checked row is held in checkedPosition, which CustomSpinner.setSelection updates
 * before selecting.
 */
package com.ralrolor.common.ui.spinners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrolor.common.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    protected Activity context;
    private ArrayList<SpinnerItem> objects;
    /**
     * Starts at 0, so the first row is checked until setCheckedPosition is called.
     */
    private int checkedPosition;
    private int rememberedPosition;

    public SpinnerAdapter(Activity context, int layoutId, ArrayList<SpinnerItem> objects) {
        super(context, layoutId, objects);
        this.context = context;
        this.objects = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter renders SpinnerItem.toString(), the item name, into the layout passed to
        // the constructor.
        return super.getView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflates a row only when no recycled one is supplied.
        if (convertView == null){
            convertView = context.getLayoutInflater().inflate(R.layout.spinner_row_layout, parent, false);
        }

        SpinnerItem item = objects.get(position);

        // Both branches are needed because a recycled row may still carry the check mark from
        // another position.
        if (checkedPosition == position) {
            ((CheckedTextView)convertView.findViewById(R.id.checked_item)).setChecked(true);
        }
        else {
            ((CheckedTextView)convertView.findViewById(R.id.checked_item)).setChecked(false);
        }

        TextView name = convertView.findViewById(R.id.spinner_name);
        name.setText(item.getName());
        name.setTextColor(Color.BLACK);

        TextView description = convertView.findViewById(R.id.spinner_description);
        description.setTextColor(Color.GRAY);
        convertView.setBackgroundColor(Color.WHITE);
        convertView.findViewById(R.id.pro_sticker).setVisibility(View.GONE);
        convertView.setClickable(false);

        description.setText(item.getDescription());

        return convertView;
    }

    void setCheckedPosition(int position) {
        this.checkedPosition = position;
    }

    public void setRememberedPosition() {
        this.checkedPosition = rememberedPosition;
    }
}
