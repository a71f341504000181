/*
 * Handles the read-mode dialog's CANCEL button: sets read-myself mode, returns every element to
 * its primary image and clears busy so the page accepts touches again.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class CancelResumeListener
    implements android.content.DialogInterface.OnClickListener
{

    CancelResumeListener(BookPageView pageView)
    {
        this.pageView = pageView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        BookPage.readMode = ReadMode.READMODE_READMYSELF;
        for(int i1 = 0; i1 < pageView.pages.size(); i1++)
            ((PathAnimator)pageView.pages.get(i1)).useSecondary = false;

        pageView.busy = false;
    }

    final BookPageView pageView;
}
