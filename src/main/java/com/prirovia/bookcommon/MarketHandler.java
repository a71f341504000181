/*
 * Built on the main looper, so handleMessage runs on the UI thread whatever thread sends the
 * message; the message's contents are ignored and only check's progressDialog and success are
 * read.
 */
package com.prirovia.bookcommon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Ends a store-link check on the main thread: closes its progress dialog and tells the user when
 * no link was opened.
 */
final class MarketHandler extends Handler {
    final MarketCheckThread check;

    MarketHandler(MarketCheckThread check) {
        super(Looper.getMainLooper());
        this.check = check;
    }

    @Override
    public final void handleMessage(Message message) {
        if (check.progressDialog != null) {
            check.progressDialog.dismiss();
        }
        // success is read when the message is handled, so it must be set before the message is
        // sent.
        if (!check.success) {
            Toast.makeText(check.host, "The store link could not be opened.", Toast.LENGTH_LONG).show();
        }
    }
}
