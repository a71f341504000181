/*
 * Background thread that asks a server about productId and assetId, checks the reply against a
 * hash, and launches the activity the reply describes. The caller sets productId and assetId
 * before start(). Every outcome, including an exception, ends with exactly one empty message to
 * the handler built in the constructor, and success is true only after an activity was launched.
 */
package com.prirovia.bookcommon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.net.URL;

final class MarketCheckThread extends Thread {
	
	long assetId;
	private Handler handler;
	MainActivity host;
	ProgressDialog progressDialog;
	String productId;
	boolean success;
	
	MarketCheckThread()
	{
		super();
		success = false;
		handler = new MarketHandler(this);
	}
	
	@Override
	public final void run() {
		try
		{
			String sUrl = String.format("http://www.books.example/android/market2.php?p=%s&as=%d&st=%s&do=%s", productId, assetId, AppState.storeId, MainActivity.sign(MainActivity.buildKey()));
			URL url = new URL(sUrl);
			byte aResponse[] = MainActivity.fetch(url);
			if (aResponse != null)
			{
				String sResponse = new String(aResponse, "UTF-8");
				// The expected reply is data, the {$$$} separator, then a hash; any other piece
				// count is ignored and success stays false.
				String aReply[] = sResponse.split("\\{\\$\\$\\$\\}");
				String parts[];
				if (aReply.length == 2)
				{
					String sData = aReply[0];
					String sHash = aReply[1];
					// The data is acted on only if the hash equals hashWith over a fixed prefix
					// followed by the data.
					if (sHash.equals(MainActivity.hashWith((new StringBuilder("SALT_PLACEHOLDER")).append(sData).toString())))
					{
						if (sData.indexOf("uri:") == 0)
						{
							String sUri = sData.substring(4);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
							AppState.appContext.startActivity(intent);
						} else
						{
							// Non-URI data is an action name followed by key{$}value pairs joined
							// with {$$}, e.g. A{$$}k{$}v starts action A with extra k = v.
							parts = sData.split("\\{\\$\\$\\}");
							Intent intent = new Intent(parts[0]);
							int i = 1;
							do
							{
								if (i >= parts.length)
									break;
								String pair[] = parts[i].split("\\{\\$\\}");
								intent.putExtra(pair[0], pair[1]);
								i++;
							} while (true);
							AppState.appContext.startActivity(intent);
						}
						success = true;
					}
				}
			}
		}
		catch (Exception exception) {
			handler.sendEmptyMessage(0);
			return;
		}
		handler.sendEmptyMessage(0);
		return;
	}
}
