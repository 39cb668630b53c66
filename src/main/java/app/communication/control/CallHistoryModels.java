package app.communication.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.communication.control.SmsControl.SmsRecord;
import app.communication.logging.AppLogger;
import shared.MobileVoip.SmsAddress;

/**
 * What the calls and messages need to know about the phone and keep between sessions: the SIM and
 * mobile network, the messages sent (the Messages tab lists them), the contacts filter, and the
 * record type of the call history.
 */
public class CallHistoryModels
{
	private static final String PREFS_NAME = "call_history_models";
	private static final String KEY_SMS = "sms";
	private static final String KEY_CONTACT_FILTER = "contact_filter";

	/**
	 * Where the phone is, as local access sees it; the value is the access right sent with a local
	 * access request.
	 */
	public enum NetworkStatus
	{
		/**
		 * getValue (0 to 3) is the number getAccessRight returns.
		 */
		home(0),
		roaming(1),
		no_mobile_network(2),
		no_valid_Operator(3);

		private final int value;

		NetworkStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Which contacts the Contacts tab shows.
	 */
	public enum Filter
	{
		all,
		phone,
		voip,
		favorites
	}

	/**
	 * One entry of the call history: consecutive calls with the same number, from the start of the
	 * first to the end of the last. Type 1 incoming, 2 outgoing, 3 missed; charge in micro units of
	 * the currency and duration in ms, null when unknown.
	 */
	public static class CallRecord
	{
		public String number;
		public String name;
		public Date startDate;
		public Date endDate;
		public int type;
		public Long charge;
		public Long duration;
	}

	private final Context context;
	private final SharedPreferences prefs;
	private final ArrayList<SmsRecord> smsRecords = new ArrayList<SmsRecord>();

	public CallHistoryModels(Context context)
	{
		// The application context is kept, so this object holds no activity.
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Messages are read from the preferences only here. Afterwards they are only written.
		loadSms();
	}

	private TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The SIM's operator code (MCC and MNC, e.g. 26201), or -1 when no SIM is ready.
	 */
	public int getSimImsi()
	{
		// All digits of the operator code. An empty or non-numeric code gives -1.
		return parseDigits(getTelephonyManager().getSimOperator(), 0);
	}

	/**
	 * The SIM's mobile country code (e.g. 262), or -1 when no SIM is ready.
	 */
	public int getPhoneCountry()
	{
		// Only the first three digits are used: "26201" gives 262. A code shorter than three
		// characters gives -1.
		return parseDigits(getTelephonyManager().getSimOperator(), 3);
	}

	public NetworkStatus getNetworkStatus()
	{
		TelephonyManager tm = getTelephonyManager();
		// The order of the checks matters. A missing network wins over a missing SIM, and roaming
		// is asked only when both are present.
		if (parseDigits(tm.getNetworkOperator(), 0) == -1)
			return NetworkStatus.no_mobile_network;
		if (getSimImsi() == -1)
			return NetworkStatus.no_valid_Operator;
		if (tm.isNetworkRoaming())
			return NetworkStatus.roaming;
		return NetworkStatus.home;
	}

	public int getAccessRight()
	{
		// This is the NetworkStatus number, 0 to 3.
		return getNetworkStatus().getValue();
	}

	/**
	 * The phone is idle again after a cellular call; when the call may have entered the call
	 * history, the Recent tab is told to reload.
	 */
	public void onCallEnded(boolean callLogChanged)
	{
		AppLogger.info("SESSION", "onCallEnded(" + callLogChanged + ")");
		if (callLogChanged)
			context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED"));
	}

	/**
	 * The cellular call of a local access session has ended.
	 */
	public void onCallStopped()
	{
		AppLogger.info("SESSION", "onCallStopped() -> local access call ended");
	}

	public void addSms(SmsRecord record)
	{
		synchronized (smsRecords)
		{
			// Inserting at index 0 keeps the list newest first, as getSmsRecords promises.
			smsRecords.add(0, record);
		}
		// The whole list is stored again, not just this record.
		saveSms(record);
	}

	/**
	 * Stores the messages after the record was added or its state changed, and tells the Messages
	 * tab.
	 */
	public void saveSms(SmsRecord record)
	{
		JSONArray array = new JSONArray();
		// The JSON is built under the lock so it is one consistent snapshot. The write and the
		// broadcast happen after the lock is released.
		synchronized (smsRecords)
		{
			try
			{
				for (SmsRecord r : smsRecords)
				{
					JSONObject o = new JSONObject();
					o.put("address", r.address.number);
					o.put("date", r.date.getTime());
					o.put("text", r.text);
					o.put("state", r.state.name());
					o.put("direction", r.direction.name());
					array.put(o);
				}
			}
			catch (JSONException e)
			{
				AppLogger.error("SESSION", "saveSms failed", e);
				// On a JSON error nothing is stored and nothing is broadcast, so the previously
				// stored list stays.
				return;
			}
		}
		prefs.edit().putString(KEY_SMS, array.toString()).apply();
		context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.SMS_CHANGED"));
	}

	/**
	 * The messages, newest first.
	 */
	public List<SmsRecord> getSmsRecords()
	{
		synchronized (smsRecords)
		{
			// A copy is returned, so callers can iterate while messages are added.
			return new ArrayList<SmsRecord>(smsRecords);
		}
	}

	public Filter getContactFilter()
	{
		// The filter is stored as its ordinal, so the order of the Filter constants must stay as
		// it is, and new ones go at the end.
		return Filter.values()[prefs.getInt(KEY_CONTACT_FILTER, Filter.all.ordinal())];
	}

	public void setContactFilter(Filter filter)
	{
		prefs.edit().putInt(KEY_CONTACT_FILTER, filter.ordinal()).apply();
	}

	private void loadSms()
	{
		try
		{
			// When nothing is stored, "[]" gives an empty list.
			JSONArray array = new JSONArray(prefs.getString(KEY_SMS, "[]"));
			// On a JSON error the records read before it stay loaded, and the rest are dropped.
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				smsRecords.add(new SmsRecord(new SmsAddress(o.getString("address")), new Date(o.getLong("date")), o.getString("text"),
						SmsRecord.State.valueOf(o.getString("state")), SmsRecord.Direction.valueOf(o.getString("direction"))));
			}
		}
		catch (JSONException e)
		{
			AppLogger.error("SESSION", "loadSms failed", e);
		}
	}

	/**
	 * The leading digits of an operator code as a number (all of them for length 0), -1 when
	 * there are not enough digits.
	 */
	private static int parseDigits(String operator, int length)
	{
		// Math.max(length, 1) makes even length 0 need one character, so an empty code gives -1.
		// Length 3 needs at least three characters.
		if (operator == null || operator.length() < Math.max(length, 1))
			return -1;
		// With length 3, "26201" becomes "262".
		String digits = (length == 0) ? operator : operator.substring(0, length);
		try
		{
			return Integer.parseInt(digits);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
