package app.communication.control;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.ChargeInfo.IChargeInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;

/**
 * The engine callbacks of calls, callback calls, local access, P2P sessions and SMS, plus the
 * call state the application keeps and the types it broadcasts.
 */
public interface CallStates extends ICallControl, IChargeInfo, IPhone2PhoneControl, ILocalAccess, IP2P, ISms
{
	void setCallNumbers(String number, String name);

	void setCallBlocked(boolean callBlocked);

	void resetP2PState();

	void abortAllCalls();

	/**
	 * State of the VoIP-out call; the value travels in the CURRENT_CALLSTATE broadcast.
	 */
	enum CallState
	{
		Idle(0),
		Dialing(1),
		Ringing(2),
		Connected(3),
		Ended(4);

		/**
		 * The numbers, not the ordinals, go over the broadcast, and fromValue matches on them.
		 * Keep existing numbers when adding or reordering states.
		 */
		private final int value;

		CallState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Turns a broadcast value back into its state. A value no state has gives null, so readers
		 * of the broadcast must check for it.
		 */
		public static CallState fromValue(int value)
		{
			for (CallState state : values())
			{
				if (state.value == value)
					return state;
			}
			return null;
		}
	}

	enum CallType
	{
		None(0),
		VoIPOut(1),
		P2PIncoming(2);

		private final int value;

		CallType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	enum P2PState
	{
		/**
		 * getValue runs from 0 for idle to 5 for connected, in declaration order.
		 */
		idle(0),
		incomming(1),
		dialing(2),
		wakingupdevice(3),
		ringing(4),
		connected(5);

		private final int value;

		P2PState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * A recipient: phone number, display name and the label of the number (e.g. "Mobile").
	 */
	class Contact
	{
		public String phoneNumber;
		public String name;
		public String label;

		public Contact(String phoneNumber, String name, String label)
		{
			this.phoneNumber = phoneNumber;
			this.name = name;
			this.label = label;
		}

		/**
		 * Lists and adapters that show a Contact show only the name. The number and label stay out
		 * of the text.
		 */
		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Size of an SMS text as the engine counts it: parts, characters per part, characters still
	 * free in the last part and the encoding (0 GSM 7-bit, 1 UCS-2).
	 */
	class SmsInfo
	{
		public int parts;
		public int charsPerPart;
		public int charsRemaining;
		public int encoding;
	}

	interface DisruptionMonitor
	{
		int getFirstDelay();

		int getSecondDelay();
	}

	interface CallbackListener
	{
	}
}
