package com.prirovia.bookcommon;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewDeclineListener implements DialogInterface.OnClickListener {
    final MainActivity prompt;

    ReviewDeclineListener(MainActivity mainActivity) {
        this.prompt = mainActivity;
    }

    /**
     * Records in the "BookData" preferences that the review prompt was declined. commit writes
     * before returning.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor edit = AppState.context.getSharedPreferences("BookData", 0).edit();
        edit.putBoolean("App_review", false);
        edit.commit();
    }
}
