package app.communication.util;

/**
 * Marks the time a call is being set up: blocked from the start of dialing until the call ends.
 */
public class CallBlocker
{
	private static final CallBlocker instance = new CallBlocker();

	private int level = 0;

	public static CallBlocker getInstance()
	{
		return instance;
	}

	/**
	 * Any level above 0 blocks; 0 or a negative level leaves calls unblocked.
	 */
	public synchronized void block(int level)
	{
		this.level = level;
	}

	public synchronized void unblock()
	{
		level = 0;
	}

	public synchronized boolean isBlocked()
	{
		return level > 0;
	}
}
