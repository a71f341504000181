/*
 * Ends the whole app on click by killing its own process, so no normal activity shutdown runs.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    final BookActivity bookActivity;

    ExitClickListener(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
