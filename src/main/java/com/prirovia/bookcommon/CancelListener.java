/*
 * Clears the host activity's dialogOpen and pendingChoice flags when its dialog is cancelled, so
 * no choice is left waiting.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final BookActivity activity;

    CancelListener(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.dialogOpen = false;
        this.activity.pendingChoice = false;
    }
}
