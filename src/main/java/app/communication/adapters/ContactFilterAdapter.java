package app.communication.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.ContactFilterItem;

/**
 * The rows of the contact filter sheet: the filter name with a radio icon, checked for the
 * selected filter.
 */
public class ContactFilterAdapter extends ArrayAdapter<ContactFilterItem> {
	private final ArrayList<ContactFilterItem> items;

	public ContactFilterAdapter(Context context, int resource, ArrayList<ContactFilterItem> items) {
		super(context, resource, items);
		// This is the same list the ArrayAdapter draws from, so setSelectedPosition changes the
		// items the rows show.
		this.items = items;
	}

	/** Checks the item at position and unchecks all others. */
	public void setSelectedPosition(int position) {
		// A position outside the list leaves every item unchecked.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setChecked(i == position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The super call inflates the adapter's resource, which must be a TextView for this cast.
		TextView view = (TextView) super.getView(position, convertView, parent);
		ContactFilterItem item = getItem(position);
		// A checked item shows the checked radio drawable in place of its own icon.
		Drawable icon = item.isChecked() ? ContextCompat.getDrawable(getContext(), R.drawable.btn_radio_checked_24dp) : item.getIcon();
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		return view;
	}
}
