package shared.MobileVoip;

/**
 * The phone number an SMS is sent to.
 */
public class SmsAddress
{
	public final String number;

	public SmsAddress(String number)
	{
		this.number = number;
	}

	@Override
	public String toString()
	{
		// The number alone, or null if the address was built with null.
		return number;
	}
}
