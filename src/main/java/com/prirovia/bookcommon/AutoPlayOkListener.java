/*
 * Handles OK on the auto play dialog: it clears busy, then has the parent BookPage open the story
 * at page 0 and not at the page reached.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

/**
 * OK of the auto play dialog: the story opens at its first page in auto play.
 */
final class AutoPlayOkListener implements DialogInterface.OnClickListener {
    final BookPageView pageView;

    AutoPlayOkListener(BookPageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The flag is cleared before navigating because busy blocks swipes and would otherwise
        // stay set on the page being replaced.
        pageView.busy = false;
        ((BookPage) pageView.getParent()).navigate(true, false);
    }
}
