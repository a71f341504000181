/*
 * Dialog click handler: it logs urls[5] when non-empty and starts a forced-refresh server request
 * with b = 1, then passes the same dialog and button index to a new ReviewDeclineListener.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class NeverClickListener implements android.content.DialogInterface.OnClickListener
{

	NeverClickListener(MainActivity mainactivity)
	{
		super();
		host = mainactivity;
	}
	
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		if (!MainActivity.urls[5].equals(""))
			MainActivity.logEvent(MainActivity.urls[5], MainActivity.userId);
		ServerRequestThread serverrequestthread = new ServerRequestThread(host);
		serverrequestthread.queryParams = "&a=";
		serverrequestthread.queryParams += MainActivity.userId;
		serverrequestthread.queryParams += "&b=";
		serverrequestthread.queryParams += "1";
		serverrequestthread.forceRefresh = true;
		serverrequestthread.start();
		// Runs right after start(), so the decline handling proceeds while the request is still in
		// flight.
		new ReviewDeclineListener(host).onClick(dialoginterface, i);
	}

	final MainActivity host;
}
