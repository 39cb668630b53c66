package app.communication.control;

import java.util.Date;

import shared.MobileVoip.SmsAddress;

/**
 * Types of the SMS messages sent through the engine.
 */
public class SmsControl
{
	/**
	 * One message to one address; the state follows the send request and the engine's result.
	 */
	public static class SmsRecord
	{
		public enum State
		{
			/**
			 * The sendRequest states tell whether the engine took the send request. The
			 * sendResponse states tell the result the engine reported for it.
			 */
			sendRequestSuccess,
			sendRequestFailed,
			sendResponseSuccess,
			sendResponseFailed
		}

		public enum Direction
		{
			incoming,
			outgoing
		}

		public SmsAddress address;
		public Date date;
		public String text;
		public State state;
		public Direction direction;

		public SmsRecord(SmsAddress address, Date date, String text, State state, Direction direction)
		{
			this.address = address;
			this.date = date;
			this.text = text;
			this.state = state;
			this.direction = direction;
		}
	}
}
