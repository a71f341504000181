/*
 * Dialog click handler: it logs an event through urls[3] when that entry is non-empty, then starts
 * a background server request with a = userId and b = 0 and a forced refresh.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class LaterClickListener implements android.content.DialogInterface.OnClickListener
{
	final MainActivity host;
	LaterClickListener(MainActivity mainactivity)
	{
		super();
		host = mainactivity;
	}
	
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// An empty urls[3] only skips the event log; the server request still goes out.
		if (!MainActivity.urls[3].equals(""))
			MainActivity.logEvent(MainActivity.urls[3], MainActivity.userId);
		ServerRequestThread serverrequestthread = new ServerRequestThread(host);
		serverrequestthread.queryParams = "&a=";
		serverrequestthread.queryParams += MainActivity.userId;
		serverrequestthread.queryParams += "&b=";
		serverrequestthread.queryParams += "0";
		serverrequestthread.forceRefresh = true;
		serverrequestthread.start();
	}
}
