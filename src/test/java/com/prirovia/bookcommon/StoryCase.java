/*
 * Base class for the story page tests: start registers DevicePlayer, resets BookPage.tally and
 * builds MainActivity before each test, and stop tears it down afterwards. Subclasses call show to
 * pick a page and a read mode, find words by text, tap them through bookPage's touch dispatch, and
 * poll with until, which draws frames between checks. BookPage.readMode and tally are static, so
 * each test sets them afresh.
 */
package com.prirovia.bookcommon;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * What the story page tests share: the app started as the launcher starts it, a story page
 * shown, taps on the content view, and frames drawn until something holds.
 */
abstract class StoryCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        DevicePlayer.register();
        // A fresh Tally every time, because the field is static and would otherwise carry counts
        // from one test into the next.
        BookPage.tally = new Tally();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Shows story page index in the mode, laid out and drawn once.
     */
    BookActivity show(int index, ReadMode mode) throws InterruptedException {
        // readMode is static and is set before showStory, so the page starts in that mode.
        BookPage.readMode = mode;
        BookPage.navigator.showStory(index);
        DevicePlayer.frames(activity.bookPage, DevicePlayer.FRAME_MS);
        return story();
    }

    BookActivity story() {
        return (BookActivity) activity.bookPage.pageView;
    }

    /**
     * The occurrence-th word of the page text, counted from 1, as a tap addresses it.
     */
    WordItem word(String text, int occurrence) {
        PageRenderer renderer = story().renderer;
        // Walks wordRefs, which index into wordItems, so only referenced items can match; picture
        // items are also skipped by isImage.
        for (Object ref : renderer.wordRefs) {
            WordItem word = (WordItem) renderer.wordItems.get((Integer) ref);
            // --occurrence reaches zero on the wanted match: word("big", 1) returns the first big
            // and word("big", 2) the second.
            if (word.text.equals(text) && !word.isImage && --occurrence == 0) {
                return word;
            }
        }
        throw new AssertionError(text);
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.bookPage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN at the same point, so the touch reads as a short tap rather
        // than a drag.
        activity.bookPage.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap(WordItem word) {
        tap(word.hitRect.centerX(), word.hitRect.centerY());
    }

    static boolean playing(String name) {
        for (Object channel : SoundManager.sounds) {
            if (name.equals(((SoundChannel) channel).name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws frames until the condition holds, for at most ms of real time.
     */
    boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked before the first frame, so one that already holds draws
        // nothing; the budget is wall-clock time, not drawn time.
        for (long start = System.currentTimeMillis(); !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() - start > ms) {
                return false;
            }
            DevicePlayer.frames(activity.bookPage, DevicePlayer.FRAME_MS);
        }
        return true;
    }
}
