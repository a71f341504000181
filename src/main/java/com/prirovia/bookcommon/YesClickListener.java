/*
 * Dialog click handler: it logs urls[1] when non-empty and starts a forced-refresh server request
 * with a = userId and b = 0. It then calls host.onPromptAnswered() at once, without waiting for
 * the request.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class YesClickListener implements android.content.DialogInterface.OnClickListener
{
	final MainActivity host;

	YesClickListener(MainActivity mainactivity)
	{
		super();
		host = mainactivity;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
		if (!MainActivity.urls[1].equals(""))
			MainActivity.logEvent(MainActivity.urls[1], MainActivity.userId);
		ServerRequestThread serverrequestthread = new ServerRequestThread(host);
		serverrequestthread.queryParams = "&a=";
		serverrequestthread.queryParams += MainActivity.userId;
		serverrequestthread.queryParams += "&b=";
		serverrequestthread.queryParams += "0";
		serverrequestthread.forceRefresh = true;
		serverrequestthread.start();
		host.onPromptAnswered();
	}
}
