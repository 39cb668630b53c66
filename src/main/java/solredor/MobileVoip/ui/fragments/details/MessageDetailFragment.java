/*
 * Builds recipient suggestions from the phone book and prefills recipients and text from the
 * arguments on first creation. After every edit it shows how many SMS parts the text needs and how
 * many characters are left. Send completes the recipient field, passes recipients and text to the
 * app control, and closes the page only when that reports no error. A broadcast for sending
 * without a caller ID runs the same send again with the page's current content.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.communication.control.CallStates.Contact;
import app.communication.control.CallStates.SmsInfo;
import app.communication.ui.fragment.tabs.ContactsFragment;

import shared.MobileVoip.BroadcastRegistry;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ErrorCode;

import solredor.GlobalFreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

/**
 * The compose screen of an SMS: recipients as tokens, the text with its size in parts and
 * characters, and Send. Arguments (all optional): "phonenumber", "name", "body".
 */
public class MessageDetailFragment extends BaseFragment {
	private ContactsTextView recipientsView;
	private EditText textView;
	private TextView infoView;

	public static int getLayoutIds() {
		return R.layout.fragment_message_detail;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutIds(), container, false);
		recipientsView = (ContactsTextView) view.findViewById(R.id.message_recipients);
		textView = (EditText) view.findViewById(R.id.message_text);
		infoView = (TextView) view.findViewById(R.id.message_info);
		// Suggestions appear from the first typed character.
		recipientsView.setThreshold(1);
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// The phone book is read each time the view is built; each entry becomes a Contact of
		// number and name.
		for (ContactsFragment.ContactEntry entry : ContactsFragment.readPhoneBook(getApp())) {
			contacts.add(new Contact(entry.number, entry.name, null));
		}
		recipientsView.setAdapter(new ArrayAdapter<Contact>(getActivity(), R.layout.dropdown_item, contacts));

		Bundle arguments = getArguments();
		// Arguments are applied only on first creation, so a re-created page does not add the
		// recipient again.
		if (savedInstanceState == null && arguments != null) {
			String number = arguments.getString("phonenumber");
			if (number != null && !number.isEmpty()) {
				String name = arguments.getString("name");
				// Without a name, the number is also shown as the name.
				recipientsView.addObjectSync(new Contact(number, (name != null) ? name : number, null));
			}
			if (arguments.getString("body") != null) {
				textView.setText(arguments.getString("body"));
			}
		}

		// Added after the prefill, so the setText above does not trigger it; hence the explicit
		// call below.
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showSmsInfo();
			}
		});
		showSmsInfo();

		view.findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				send();
			}
		});
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		// The user chose to send without a caller ID: sendSms does not ask again.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastRegistry.BroadcastCallback() {
			@Override
			public void receive(Intent intent) {
				send();
			}
		});
	}

	private void showSmsInfo() {
		SmsInfo info = new SmsInfo();
		getApp().appControl.fetchSmsInfo(textView.getText().toString(), 0, info);
		infoView.setText(getString(R.string.MessageDetail_SmsInfo, info.parts, info.charsRemaining));
	}

	private void send() {
		// Commits the dropdown suggestion, if one is selected, before the recipients are read.
		recipientsView.performCompletion();
		// A copy, so the list that is sent does not change with the field afterwards.
		ArrayList<Contact> recipients = new ArrayList<Contact>(recipientsView.getObjects());
		if (recipients.isEmpty()) {
			getApp().appUserControl.showPopupToast(getString(R.string.MessageDetail_NoRecipient), Toast.LENGTH_LONG, Gravity.CENTER);
			return;
		}
		ErrorCode result = getApp().appControl.sendSms(recipients, textView.getText().toString(), getBaseActivity());
		// On any other result the page stays open with its content; getParentFragmentManager needs
		// the page to be added.
		if (result == ErrorCode.eNoError && isAdded()) {
			getParentFragmentManager().popBackStack();
		}
	}
}
