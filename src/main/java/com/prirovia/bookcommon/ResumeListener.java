/*
 * Clears the view's busy flag before navigating, and reaches the BookPage as the view's parent, so
 * the view must sit directly in a BookPage or the cast throws.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

/**
 * RESUME of the resume dialog: the story opens at the page reached.
 */
final class ResumeListener implements DialogInterface.OnClickListener {
    final BookPageView pageView;

    ResumeListener(BookPageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        pageView.busy = false;
        ((BookPage) pageView.getParent()).navigate(true, true);
    }
}
