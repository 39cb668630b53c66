/*
 * Merges two sources into one list. Phone-book rows are read from the contacts provider on a
 * background thread and kept in phoneBook, and the account's VoIP contacts are taken from
 * ContactControl each time the list is rebuilt. showFiltered combines them, keeps the rows that
 * match the contact filter stored in callHistoryModels, and refills shown, the list behind the
 * adapter. The filter changes through a broadcast from the filter sheet; the phone book is
 * reloaded each time the page becomes visible while READ_CONTACTS is granted.
 */
package app.communication.ui.fragment.tabs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import app.communication.control.CallHistoryModels.Filter;
import app.communication.control.ContactControl;
import app.communication.logging.AppLogger;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.NonWidgets.PhoneContactsProvider;
import solredor.MobileVoip.ui.fragments.details.ContactDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterSheet;

/**
 * The Contacts tab: the phone book (READ_CONTACTS, request code 4) and the account's VoIP
 * contacts, narrowed by the filter chosen in the ContactFilterSheet. A contact opens its details.
 */
public class ContactsFragment extends BaseFragment {
	private static final int REQUEST_READ_CONTACTS = 4;

	/** One row of the list. */
	public static class ContactEntry {
		public final String name;
		public final String number;
		/**
		 * starred comes from the provider's starred column; voip marks rows built from VoIP
		 * contacts, which are never starred.
		 */
		final boolean starred;
		final boolean voip;

		ContactEntry(String name, String number, boolean starred, boolean voip) {
			this.name = name;
			this.number = number;
			this.starred = starred;
			this.voip = voip;
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<ContactEntry> phoneBook = new ArrayList<ContactEntry>();
	private final List<ContactEntry> shown = new ArrayList<ContactEntry>();
	private ArrayAdapter<ContactEntry> adapter;
	private TextView emptyView;
	/**
	 * Set once the READ_CONTACTS request has been made and never cleared, so the request is made
	 * at most once for each instance of this fragment.
	 */
	private boolean permissionRequested = false;

	public static int getLayoutIds() {
		return R.layout.fragment_contacts;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is set only when the host implements it; otherwise tapping a row opens
		// nothing.
		if (context instanceof OnDisplayDetailFragmentListener) {
			m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_onItemSelectedListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutIds(), container, false);
		emptyView = view.findViewById(R.id.contacts_empty);

		// The adapter is backed by shown itself, so showFiltered refills that list and then
		// notifies the adapter.
		adapter = new ArrayAdapter<ContactEntry>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The default getView puts the entry's toString into text1, so both lines are then
				// overwritten with the name and the number.
				View row = super.getView(position, convertView, parent);
				ContactEntry entry = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(entry.name);
				((TextView) row.findViewById(android.R.id.text2)).setText(entry.number);
				return row;
			}
		};
		ListView list = view.findViewById(R.id.contacts_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				ContactEntry entry = shown.get(position);
				Bundle arguments = new Bundle();
				arguments.putString("ContactName", entry.name);
				arguments.putString("ContactNumber", entry.number);
				if (m_onItemSelectedListener != null) {
					m_onItemSelectedListener.onDisplayDetailFragment(arguments, ContactsFragment.this, new ContactDetailFragment(), null, true);
				}
			}
		});

		view.findViewById(R.id.contacts_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				int[] location = new int[2];
				button.getLocationOnScreen(location);
				ContactFilterSheet.create(getBaseActivity()).showAt(button.getHeight(), location[0] + button.getWidth() / 2, location[1], 0);
			}
		});
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		subscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new BroadcastRegistry.BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				// A name found in neither filter array gives null and the broadcast is ignored.
				// Otherwise the choice is stored in the app's callHistoryModels, where
				// showFiltered reads it back.
				Filter filter = filterNamed(intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER"));
				if (filter != null) {
					getApp().callHistoryModels.setContactFilter(filter);
					showFiltered();
				}
			}
		});
	}

	@Override
	public void refreshPage(boolean bVisible) {
		super.refreshPage(bVisible);
		if (!bVisible || getActivity() == null) {
			return;
		}
		// With the permission, the phone book is reloaded on each visit. Without it, the list is
		// rebuilt from what phoneBook already holds plus the VoIP contacts.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		} else {
			showFiltered();
			if (!permissionRequested) {
				permissionRequested = true;
				getBaseActivity().currentFragment = this;
				ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
			}
		}
	}

	/** Reads the phone book in the background and shows it; BaseActivity calls it once READ_CONTACTS is granted. */
	public void loadContacts() {
		final Context context = getApp();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ContactEntry> entries = readPhoneBook(context);
				// The result is applied on the main looper, so the UI-side list and the adapter
				// are touched on the UI thread; the old phone book is replaced wholesale, not
				// merged.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						phoneBook.clear();
						phoneBook.addAll(entries);
						showFiltered();
					}
				});
			}
		}, "ContactsFragment").start();
	}

	public static List<ContactEntry> readPhoneBook(Context context) {
		List<ContactEntry> entries = new ArrayList<ContactEntry>();
		PhoneContactsProvider provider = new PhoneContactsProvider();
		provider.setContext(context);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(provider.getContentUri(),
					new String[] {provider.getDisplayNameColumn(), provider.getData1Column(), provider.getStarredColumn()},
					null, null, provider.getDisplayNameColumn());
			while (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(0);
				String number = cursor.getString(1);
				// A row with no display name shows its number as the name, and any non-zero
				// starred value counts as starred.
				entries.add(new ContactEntry((name != null) ? name : number, number, cursor.getInt(2) != 0, false));
			}
		} catch (RuntimeException e) {
			// A provider failure is logged, and the rows read before it are still returned;
			// finally closes the cursor either way.
			AppLogger.error("CONTACTS", "reading the phone book failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}

	/** @return the filter that the sheet shows under this name, null when there is none */
	private Filter filterNamed(String name) {
		// For one application type the shorter filter array, which has no voip entry, is used, so
		// the names and positions the sheet offers depend on the application type.
		boolean noVoip = getApp().getApplicationType() == IConfigurationStorage.ApplicationType.Callmi;
		List<String> names = Arrays.asList(getApp().getResources().getStringArray(noVoip ? R.array.possible_contact_filters_novoip : R.array.possible_contact_filters));
		// The name's position in the resource array picks the Filter by ordinal, so the array
		// order has to follow the Filter enum order.
		int index = names.indexOf(name);
		if (index < 0) {
			return null;
		}
		// The short list has no voip entry: its last item is favorites.
		if (noVoip && index >= Filter.voip.ordinal()) {
			index++;
		}
		return Filter.values()[index];
	}

	private void showFiltered() {
		if (adapter == null) {
			return;
		}
		Filter filter = getApp().callHistoryModels.getContactFilter();
		List<ContactEntry> all = new ArrayList<ContactEntry>(phoneBook);
		for (ContactControl.VoipContact contact : getApp().contactControl.getVoipContacts()) {
			// The name is first and last name joined and trimmed, so a contact with an empty last
			// name shows just the first name.
			all.add(new ContactEntry((contact.firstName + " " + contact.lastName).trim(), contact.voipNr, false, true));
		}
		shown.clear();
		for (ContactEntry entry : all) {
			// A filter other than these four shows no rows. favorites can only match phone-book
			// rows, because VoIP rows are never starred.
			if (filter == Filter.all
					|| (filter == Filter.phone && !entry.voip)
					|| (filter == Filter.voip && entry.voip)
					|| (filter == Filter.favorites && entry.starred)) {
				shown.add(entry);
			}
		}
		adapter.notifyDataSetChanged();
		// The empty view appears whenever the filter leaves no rows, which includes the time
		// before the phone book has loaded when there are no VoIP contacts.
		emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
