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
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append(MainActivity.userId).toString();
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append("&b=").toString();
		serverrequestthread.queryParams = (new StringBuilder(String.valueOf(serverrequestthread.queryParams))).append("1").toString();
		serverrequestthread.forceRefresh = true;
		serverrequestthread.start();
		new ReviewDeclineListener(host).onClick(dialoginterface, i);
	}

	final MainActivity host;
}
