/*
 * Lists the SMS records held by the app's call-history models in a two-line list: the number and
 * its state name on top, the message text below. The adapter wraps the records field directly, so
 * showRecords refills that same list in place and notifies the adapter instead of building a new
 * one. showRecords runs on each refreshPage call and on each SMS_CHANGED broadcast, and does
 * nothing until onCreateView has built the adapter. A row tap and the new-message button both
 * navigate to the messages destination, but only the row tap passes a "phonenumber".
 */
package app.communication.ui.fragment.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.communication.control.SmsControl.SmsRecord;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Messages tab: the SMS messages sent, newest first, with their state. "New message" and a
 * tap on a message open the compose screen (MessageDetailFragment).
 */
public class MessagesFragment extends BaseFragment {
	/**
	 * Backing list of the adapter; it is cleared and refilled in place, so the adapter always sees
	 * its current contents.
	 */
	private final List<SmsRecord> records = new ArrayList<SmsRecord>();
	private ArrayAdapter<SmsRecord> adapter;
	private TextView emptyView;

	public static int getLayoutIds() {
		return R.layout.fragment_messages;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutIds(), container, false);
		emptyView = view.findViewById(R.id.messages_empty);
		// State names are looked up by the state's ordinal, so message_states must hold one name
		// per state, in enum order.
		final String[] stateNames = getResources().getStringArray(R.array.message_states);

		adapter = new ArrayAdapter<SmsRecord>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, records) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills text1 with the record's toString, which is then overwritten.
				// Example: number 555 in the state with ordinal 1 shows as "555  (" plus the
				// array's second entry plus ")".
				View row = super.getView(position, convertView, parent);
				SmsRecord record = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(record.address.number + "  (" + stateNames[record.state.ordinal()] + ")");
				((TextView) row.findViewById(android.R.id.text2)).setText(record.text);
				return row;
			}
		};
		ListView list = view.findViewById(R.id.messages_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Bundle params = new Bundle();
				// The position indexes records directly, which holds because the adapter wraps
				// that same list.
				params.putString("phonenumber", records.get(position).address.number);
				getBaseActivity().navigateTo(R.id.nav_messages, params);
			}
		});

		view.findViewById(R.id.messages_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// An empty bundle carries no phone number, unlike a row tap.
				getBaseActivity().navigateTo(R.id.nav_messages, new Bundle());
			}
		});
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		subscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_CHANGED", new BroadcastRegistry.BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				showRecords();
			}
		});
	}

	@Override
	public void refreshPage(boolean bVisible) {
		super.refreshPage(bVisible);
		showRecords();
	}

	private void showRecords() {
		// adapter and emptyView are only set in onCreateView, so a refresh or broadcast that
		// arrives before then is ignored.
		if (adapter == null) {
			return;
		}
		records.clear();
		records.addAll(getApp().callHistoryModels.getSmsRecords());
		adapter.notifyDataSetChanged();
		// The empty hint shows only when the model returned no records.
		emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
