/*
 * On a positive click, applies the choice once through the parent activity, which must be a
 * BookPage or the cast throws, then clears dialogOpen; the confirmed flag makes any later click do
 * nothing.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final BookActivity activity;

    ConfirmClickListener(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (!this.activity.confirmed) {
            this.activity.confirmed = true;
            ((BookPage) this.activity.getParent()).applyChoice(true, false, false);
            this.activity.dialogOpen = false;
        }
    }
}
