/*
 * Acts as the root view group. It loads the book file into its own fields, scales the hit maps to
 * the screen, and then keeps exactly one page view as its child. show swaps that child: it
 * dismisses the old page's dialog, removes it, and releases it on a later message. It then sets
 * the static hit map for the new page. Story navigation passes through showStory, which saves the
 * page reached to preferences before showing that page. Many members are static so that the page
 * views can reach them, navigator in particular, which points to the last BookPage built.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The content view. It reads the book file, shows one page at a time (the title, info and apps
 * pages in a BookPageView, a story page in a BookActivity) and moves between them, keeping the
 * page reached in the "BookData" preferences.
 */
public class BookPage extends ViewGroup {
    static ReadMode readMode = ReadMode.READMODE_READMYSELF;
    /**
     * Size of the page on screen, in pixels.
     */
    static int pageWidth;
    static int pageHeight;
    /**
     * Size of the page in the book file's coordinates.
     */
    static int width;
    static int height;
    static int screenWidth;
    static int screenHeight;
    /**
     * When a BookActivity's pageType equals this value, the next frame returns to the title page
     * with the progress cleared.
     */
    static PageType resetType = PageType.PAGETYPE_TITLE;
    static String dashToken = "\u2013";
    static HitMap hitMap;
    static Bitmap hitMapBitmap;
    static Rect hitMapBounds;
    static BookPage navigator;
    /**
     * Counts picture finds across pages and lives as long as the process.
     */
    static Tally tally = new Tally();
    /**
     * The state the title page last gave: 2 as it hands over to a dialog or another page.
     */
    static int pageState;
    /**
     * Position in the two-second pulse cycle, from 0 to 1999 ms, shared by every caller.
     */
    private static long fadeClock;

    PlayState playState = new PlayState();
    BaseView pageView;
    /**
     * The story page shown, while a BookActivity is shown.
     */
    int pageIndex;

    // Filled from the book file
    BookData title;
    BookData info;
    BookData apps;
    List<PageContext> pages;
    String music;

    BookPage(Context context) {
        super(context);
        // Set first so that any view built from here on can reach this instance.
        navigator = this;
        try (InputStream in = context.getAssets().open("book.json")) {
            // Fills title, info, apps, pages and music from book.json; a missing or malformed file
            // ends construction with an IllegalStateException.
            BookLoader.load(this, in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AppState.musicName = music;
        // title, info and apps must all be present in the book file, or this loop throws.
        for (BookData data : new BookData[] {title, info, apps}) {
            for (int i = 0; data.hitMap != null && i < data.hitMap.rects.length; i++) {
                Rect rect = data.hitMap.rects[i];
                // Converted to screen pixels in place, multiplying before the integer division;
                // for example, a left of 512 with pageWidth 1200 and width 1024 gives 600.
                // pageWidth and width must already be set.
                rect.set(rect.left * pageWidth / width, rect.top * pageHeight / height, rect.right * pageWidth / width, rect.bottom * pageHeight / height);
            }
        }
        playState.count = context.getSharedPreferences("BookData", Context.MODE_PRIVATE).getInt("Page_reached", 0);
        BookPageView view = new BookPageView(context);
        show(view, title);
        // Only this first title page starts with false; every later one comes through showBookPage
        // with true.
        view.startBook(title, false);
    }

    /**
     * Shows a page in place of the one shown, which is released once the touch or dialog answer
     * that asked for the change is over, and its dialog's cancel listener has run.
     */
    private void show(BaseView view, BookData data) {
        if (pageView != null) {
            BaseView old = pageView;
            old.dismissDialog();
            removeView(old);
            // Posted so the old page is released after the current event finishes, while it is
            // already out of the view tree.
            post(old::release);
        }
        hitMap = data == null ? null : data.hitMap;
        // Story pages pass null data, which clears the hit map; a page with a hit map has its
        // image decoded again each time it is shown.
        hitMapBitmap = hitMap == null ? null : new BitmapLoader().loadBitmap(getContext(), hitMap.image, false, false);
        hitMapBounds = hitMap == null ? null : hitMap.bounds;
        pageView = view;
        addView(view);
    }

    /**
     * Shows a page of the book as a resumed BookPageView: its elements at rest and touches at once.
     */
    private void showBookPage(BookData data, TransitionType transition) {
        BookPageView view = new BookPageView(getContext());
        show(view, data);
        view.startBook(data, true);
        if (transition == TransitionType.TRANSITION_ROTATION) {
            view.turnIn();
        }
        view.startMusic();
    }

    void showPage(PageType type, TransitionType transition) {
        // Any type other than info or apps, null included, shows the title page.
        showBookPage(type == PageType.PAGETYPE_INFO ? info : type == PageType.PAGETYPE_APPS ? apps : title, transition);
    }

    /**
     * Shows story page index and keeps it as the page reached. Past the last page the story is
     * over: the progress is cleared and the title page shows.
     */
    void showStory(int index) {
        if (index >= pages.size()) {
            // Zero is saved before restart, so finishing the story leaves nothing to resume.
            saveProgress(0);
            restart();
            return;
        }
        pageIndex = index;
        saveProgress(index);
        // Played for every story page shown, forward or back.
        SoundManager.playSound(AppState.pageFlipSound, AppState.pageFlipVolume);
        show(new BookActivity(getContext(), pages.get(index)), null);
        pageView.startMusic();
    }

    private void saveProgress(int count) {
        playState.count = count;
        // apply writes in the background, so the value in memory, playState.count, is what
        // navigate reads next.
        getContext().getSharedPreferences("BookData", Context.MODE_PRIVATE).edit().putInt("Page_reached", count).apply();
    }

    /**
     * Opens the story from the title page: at its first page, or at the page reached (resume).
     * Otherwise the title page shows again.
     */
    void navigate(boolean open, boolean resume) {
        if (open) {
            // resume opens the saved index; without it the story starts at page 0.
            showStory(resume ? playState.count : 0);
        } else {
            restart();
        }
    }

    /**
     * Carries out an answer of the story dialog: home returns to the title page, startOver clears
     * the progress first, and quit closes the app.
     */
    void applyChoice(boolean home, boolean startOver, boolean quit) {
        if (startOver) {
            // Cleared before going home, so the title page already sees no progress.
            saveProgress(0);
        }
        if (home) {
            restart();
        }
        if (quit) {
            ((Activity) getContext()).finish();
        }
    }

    /**
     * Opens a target of a hit map: "page" with the page number as extra, "info" or "apps", or
     * "market" with "productId,assetId" as extra, which starts a store-link check. next turns to
     * the next story page instead.
     */
    void open(String target, boolean next, String extra) {
        if (next) {
            // From a page that is not a story page, next opens story page 0; from the last story
            // page it runs into the end of the story.
            showStory(pageView instanceof BookActivity ? pageIndex + 1 : 0);
        } else if ("page".equals(target)) {
            // The extra is one-based, so "3" opens index 2.
            showStory(Integer.parseInt(extra) - 1);
        } else if ("info".equals(target)) {
            showPage(PageType.PAGETYPE_INFO, TransitionType.TRANSITION_ROTATION);
        } else if ("apps".equals(target)) {
            showPage(PageType.PAGETYPE_APPS, TransitionType.TRANSITION_ROTATION);
        } else if ("market".equals(target)) {
            // The extra must hold a comma followed by a number, or splitting and parsing throw
            // before the check starts.
            String[] ids = extra.split(",");
            MarketCheckThread check = new MarketCheckThread();
            check.productId = ids[0];
            check.assetId = Long.parseLong(ids[1]);
            check.host = (MainActivity) getContext();
            check.progressDialog = ProgressDialog.show(getContext(), "", "Opening the store...");
            check.start();
        }
    }

    /**
     * Returns to the title page.
     */
    void restart() {
        showPage(PageType.PAGETYPE_TITLE, null);
    }

    /**
     * Back: a story page asks what to do, another page returns to the title page, and the title
     * page closes the app.
     */
    void onBack() {
        // Only a story page shows the dialog; any other page is a BookPageView.
        if (pageView instanceof BookActivity) {
            ((BookActivity) pageView).showDialog();
        } else if (((BookPageView) pageView).book != title) {
            restart();
        } else {
            ((Activity) getContext()).finish();
        }
    }

    static SnowEffect createParticles() {
        SnowEffect snow = new SnowEffect();
        snow.loadImages();
        return snow;
    }

    /**
     * Loads fonts/<fontName>.ttf from the assets into the font cache.
     */
    static Typeface loadFont(String fontName) {
        FontEntry entry = new FontEntry();
        entry.name = fontName;
        entry.typeface = Typeface.createFromAsset(AppState.appContext.getAssets(), "fonts/" + fontName + ".ttf");
        AppState.fonts.add(entry);
        return entry.typeface;
    }

    /**
     * The alpha of the elements that pulse: 255 down to 0 and back every two seconds, moved on by
     * each call's frame time.
     */
    static int fadeAlpha(long frameDeltaMs) {
        // Example: at 0 ms the alpha is 255, at 500 ms it is 127, at 1000 ms it is 0, and at 1500
        // ms it is back to 127. Each call moves the shared clock on, so calling it more than once
        // per frame speeds the pulse up.
        fadeClock = (fadeClock + frameDeltaMs) % 2000;
        return (int) (255 * Math.abs(1000 - fadeClock) / 1000);
    }

    static void refreshPage() {
        navigator.requestLayout();
    }

    static void setPageState(int state) {
        pageState = state;
    }

    static void splitLines(String text, List out, String separator) {
        // Pattern.quote makes the separator literal, so "." splits on dots; String.split drops
        // trailing empty pieces.
        Collections.addAll(out, text.split(Pattern.quote(separator)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the whole group; the page views scale their content through their
            // own matrices.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
