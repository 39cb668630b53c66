package app.communication.control;

/**
 * Messages handed to the compose screen from outside the app.
 */
public class MessageControl
{
	/**
	 * An SMS that an sms:/smsto: link asks to write: the number, the target shown and the text.
	 */
	public static class PendingMessage
	{
		/**
		 * Plain public fields that stay null until the link's values are set.
		 */
		public String phoneNumber;
		public String target;
		public String body;
	}
}
