package shared.MobileVoip;

/**
 * Contact enrichment (looking up which contacts use the service) is held back while a call is
 * being made: block() at dialing, unblock() when the call ends.
 */
public class ContactEnrichment
{
	/**
	 * Read and written only under this object's lock, so every thread sees the latest block or
	 * unblock.
	 */
	private boolean blocked = false;

	public synchronized void block()
	{
		blocked = true;
	}

	public synchronized void unblock()
	{
		blocked = false;
	}

	public synchronized boolean isBlocked()
	{
		return blocked;
	}
}
