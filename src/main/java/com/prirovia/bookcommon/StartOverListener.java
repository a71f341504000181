/*
 * Works like ResumeListener except that navigate's second argument is false; busy is cleared
 * first, and the view's parent must be a BookPage or the cast throws.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

/**
 * START OVER of the resume dialog: the story opens at its first page, which clears the progress.
 */
final class StartOverListener implements DialogInterface.OnClickListener {
    final BookPageView pageView;

    StartOverListener(BookPageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        pageView.busy = false;
        ((BookPage) pageView.getParent()).navigate(true, false);
    }
}
