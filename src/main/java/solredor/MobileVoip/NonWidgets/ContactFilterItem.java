package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

/**
 * One entry of the contact filter sheet: its radio icon, the filter name and whether it is the
 * selected one.
 */
public class ContactFilterItem {
	private final Drawable icon;
	private final String name;
	/**
	 * Starts unchecked; the sheet marks the chosen entry with setChecked().
	 */
	private boolean checked = false;

	public ContactFilterItem(Drawable icon, String name) {
		this.icon = icon;
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		// The filter name, so a list that shows toString() shows the name.
		return name;
	}
}
