/*
 * Records a declined review prompt by storing App_review as false in the private BookData
 * preferences; commit writes synchronously, so the value is saved before the click returns.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewDeclineListener implements DialogInterface.OnClickListener {
    final MainActivity host;

    ReviewDeclineListener(MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor editor = AppState.context.getSharedPreferences("BookData", Context.MODE_PRIVATE).edit();
        editor.putBoolean("App_review", false);
        editor.commit();
    }
}
