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
		if (!MainActivity.urls[3].equals(""))
			MainActivity.logEvent(MainActivity.urls[3], MainActivity.userId);
		ServerRequestThread serverrequestthread = new ServerRequestThread(host);
		serverrequestthread.queryParams = "&a=";
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append(MainActivity.userId).toString();
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append("&b=").toString();
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append("0").toString();
		serverrequestthread.forceRefresh = true;
		serverrequestthread.start();
	}
}
