/*
 * Fills each list row from a connection settings entry, showing its thumbnail, name and
 * description, and inflates single_row only when no recycled view is passed in. When the adapter
 * is built as editable, the row's edit and delete buttons are shown and their clicks call the
 * activity's checkAction with the matching action id and the row position; otherwise both buttons
 * are hidden.
 */
package com.ralrolor.common.ui.views.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolor.common.LoginActivity;
import com.ralrolor.common.R;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;

import java.util.ArrayList;

public class ConnectionListAdapter extends ArrayAdapter<ConnectionItemSettings> {
	
	private boolean editable = false;

	protected LoginActivity context;
	private View.OnClickListener editOnClickListener;
	
	protected ArrayList<ConnectionItemSettings> objects;
	public ConnectionListAdapter(LoginActivity context, int textViewResourceId,
			ArrayList<ConnectionItemSettings> objects, boolean editable) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// getView reads items from this field by position instead of through ArrayAdapter's
		// getItem.
		this.objects = objects;
		this.editable = editable;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.single_row, parent, false);
		}
		ConnectionItemSettings item = objects.get(position);
		ImageView imageView = rowView.findViewById(R.id.item_screenshot);
		imageView.setImageBitmap(item.getThumbnail());
		TextView titleView = rowView.findViewById(R.id.item_name);
		titleView.setText(item.getName());
		TextView descriptionView = rowView.findViewById(R.id.item_description);
		descriptionView.setText(item.getDescription());
		
		View edit = rowView.findViewById(R.id.item_edit_button);
		View remove = rowView.findViewById(R.id.item_delete_button);
		// A recycled row keeps its old listeners, so both listeners are set again here on every
		// bind.
		if (editable) {
			edit.setVisibility(View.VISIBLE);
			remove.setVisibility(View.VISIBLE);
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position captured here is the one this row was last bound to.
					context.checkAction(R.id.edit, position);
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.checkAction(R.id.remove, position);
				}
			});
		} else {
			// GONE frees the buttons' space, and a hidden button cannot be clicked even if a
			// listener is still attached.
			edit.setVisibility(View.GONE);
			remove.setVisibility(View.GONE);
		}
		return rowView;
	}
	
	

}
