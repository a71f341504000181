/*
 * Handles cancelling a title page reading dialog: the title page's flags and busy are cleared so
 * it takes taps again.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

/**
 * A reading dialog of the title page was cancelled: the title page stays, with its highlights
 * dropped and touches unblocked.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BookPageView pageView;

    DialogCancelListener(BookPageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The page flags are reset before busy is cleared, so touches resume only after the
        // highlights are gone.
        pageView.resetPageFlags();
        pageView.busy = false;
    }
}
