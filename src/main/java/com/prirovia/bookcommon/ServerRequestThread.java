/*
 * Thread that makes one owner.fetchFromServer call with the preset queryParams and forceRefresh
 * and stores the result in AppState.serverResponse.
 */
package com.prirovia.bookcommon;

final class ServerRequestThread extends Thread {
	
	final MainActivity owner;
	String queryParams;
	boolean forceRefresh;

	ServerRequestThread(MainActivity owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// A request started while owner.busy is true does nothing and is not retried.
		if (!owner.busy)
		{
			owner.busy = true;
			AppState.serverResponse = owner.fetchFromServer(queryParams, forceRefresh);
			owner.busy = false;
		}
	}
}
