/*
 * On click, sets the activity's pageType to BookPage.resetType and clears its dialogOpen and
 * pendingChoice flags.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final BookActivity activity;

    ResetClickListener(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.pageType = BookPage.resetType;
        this.activity.dialogOpen = false;
        this.activity.pendingChoice = false;
    }
}
