/*
 * Drives the title page of MainActivity under Robolectric with synthetic taps and checks where
 * each one leads: the three reading buttons, the info and apps buttons, the overlay, the auto-play
 * and resume dialogs, and swipes between story pages. Each test gets a fresh activity from start,
 * with BookPage.readMode set to read-myself first, so a test that expects another mode proves that
 * its tap changed it. Every tap goes through touch, which idles the main looper afterwards, so
 * dialogs and page changes posted by the touch are in place before the assertions run. title()
 * brings the book back to its title page between taps, and dialog() both finds the newest
 * AlertDialog and checks its button labels.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The title page's buttons, dialogs and hit map, and moving between the pages, each started by
 * taps as a reader makes them (page coordinates are screen pixels here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TitleButtonsTest {
    /**
     * Vertical screen positions of the three reading buttons, which the tests tap at x 400. At
     * mdpi one dp is one pixel, so the 800dp by 480dp configuration gives an 800 by 480 pixel
     * page.
     */
    static final int READ_TO_ME = 200;
    static final int READ_MYSELF = 270;
    static final int AUTO_PLAY = 340;
    private ActivityController<MainActivity> controller;
    private BookPage book;

    @Before
    public void start() throws Exception {
        DevicePlayer.register();
        // readMode is static on BookPage, so it is set before every test rather than left as an
        // earlier test chose it.
        BookPage.readMode = ReadMode.READMODE_READMYSELF;
        // setup() takes the activity through create, start and resume, so its bookPage exists and
        // shows the title page when the tests begin.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        book = controller.get().bookPage;
    }

    @After
    public void stop() {
        // Lifecycle order is pause, stop, destroy; progressIsKeptAcrossARestartOfTheApp calls
        // stop() and then start() itself to close the app and open it again.
        controller.pause().stop().destroy();
    }

    /**
     * Sends a down at (x, y) and an up at (upX, y) 50 ms later. When upX differs from x the pair
     * is a horizontal swipe; for example, touch(600, 240, 200) moves 400 pixels to the left.
     */
    private void touch(float x, float y, float upX) {
        long now = SystemClock.uptimeMillis();
        book.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, y, 0));
        // Runs whatever the touch posted to the main thread, such as showing a dialog or opening a
        // page, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A touch that ends where it began, so it is not taken as a swipe.
     */
    private void tap(float x, float y) {
        touch(x, y, x);
    }

    /**
     * The title page as it shows after a return to it: at rest and taking touches at once.
     */
    private BookPageView title() throws Exception {
        book.restart();
        DevicePlayer.frames(book, 100);
        return (BookPageView) book.pageView;
    }

    /**
     * Checks that the newest AlertDialog is the one the current title page holds, and that its
     * positive, negative and neutral buttons read buttons[0], buttons[1] and buttons[2]. A label
     * that is not passed is expected to be empty, so dialog("OK", "CANCEL") also asserts that
     * there is no neutral button text.
     */
    private AlertDialog dialog(String... buttons) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(((BookPageView) book.pageView).dialog, dialog);
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            assertEquals(i < buttons.length ? buttons[i] : "", dialog.getButton(which[i]).getText().toString());
        }
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        // Idling after the click lets the listener's page change or mode change finish before the
        // caller checks it.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A story page shows when pageView is a BookActivity; index 0 is the first story page. The
     * mode is the static BookPage.readMode.
     */
    private void assertStory(int index, ReadMode mode) {
        assertTrue(book.pageView instanceof BookActivity);
        assertEquals(index, book.pageIndex);
        assertEquals(mode, BookPage.readMode);
    }

    @Test
    public void readingButtonsWithoutProgressOpenTheFirstPage() throws Exception {
        BookPageView title = (BookPageView) book.pageView;
        // This tap comes while the title is still animating, so it must leave the same view in
        // place.
        tap(400, READ_TO_ME);
        assertSame("no touch acts before the title page has finished", title, book.pageView);
        // Plays frames until the title reports finished, with 10 seconds of wall time as the
        // limit. If the limit is reached, the next tap fails its assertions instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !title.finished && System.currentTimeMillis() < end; ) {
            DevicePlayer.frames(book, 200);
        }
        tap(400, READ_TO_ME);
        assertStory(0, ReadMode.READMODE_READTOME);
        title();
        tap(400, READ_MYSELF);
        assertStory(0, ReadMode.READMODE_READMYSELF);
        title();
        tap(400, AUTO_PLAY);
        // Auto play asks first, with only OK and CANCEL; OK opens the first page in auto-play
        // mode.
        click(dialog("OK", "CANCEL"), AlertDialog.BUTTON_POSITIVE);
        assertStory(0, ReadMode.READMODE_AUTOPLAY);
    }

    @Test
    public void autoPlayCancelStaysOnTheTitleReadingAlone() throws Exception {
        BookPageView title = title();
        tap(400, AUTO_PLAY);
        // CANCEL keeps the title and the read-myself mode set in start(), and the title still
        // takes the next tap.
        click(dialog("OK", "CANCEL"), AlertDialog.BUTTON_NEGATIVE);
        assertSame(title, book.pageView);
        assertEquals(ReadMode.READMODE_READMYSELF, BookPage.readMode);
        tap(400, READ_TO_ME);
        assertStory(0, ReadMode.READMODE_READTOME);
    }

    @Test
    public void resumeOpensThePageReachedFromEachReadingButton() throws Exception {
        // A count of 2 is saved progress. With it, every reading button shows RESUME, CANCEL and
        // START OVER first, and RESUME opens story page 2, as the end of the test checks.
        book.playState.count = 2;
        title();
        for (int y : new int[] {AUTO_PLAY, READ_MYSELF, READ_TO_ME}) {
            tap(400, y);
            AlertDialog dialog = dialog("RESUME", "CANCEL", "START OVER");
            // Only the auto-play dialog carries this title text; the other two buttons show the
            // same dialog without it.
            assertEquals(y == AUTO_PLAY, "Auto play is self-running.".equals(shadowOf(dialog).getTitle().toString()));
            // cancel() dismisses the dialog without pressing a button, and the idle lets the title
            // handle that before the next tap.
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(400, READ_TO_ME);
        click(dialog("RESUME", "CANCEL", "START OVER"), AlertDialog.BUTTON_POSITIVE);
        assertStory(2, ReadMode.READMODE_READTOME);
    }

    @Test
    public void startOverOpensTheFirstPageAndClearsTheProgress() throws Exception {
        book.playState.count = 2;
        title();
        tap(400, READ_MYSELF);
        // START OVER is the neutral button. It opens page 0, sets the count to 0 and stores 0
        // under "Page_reached" in the "BookData" preferences. The default of -1 tells a missing
        // key apart from a stored 0.
        click(dialog("RESUME", "CANCEL", "START OVER"), AlertDialog.BUTTON_NEUTRAL);
        assertStory(0, ReadMode.READMODE_READMYSELF);
        assertEquals(0, book.playState.count);
        assertEquals(0, controller.get().getSharedPreferences("BookData", 0).getInt("Page_reached", -1));
    }

    @Test
    public void cancelOrDismissingTheResumeDialogKeepsTheTitle() throws Exception {
        book.playState.count = 2;
        BookPageView title = title();
        tap(400, READ_TO_ME);
        // Both the CANCEL button and a plain dismissal must leave the same title page, not busy,
        // with every animator back on its primary image.
        click(dialog("RESUME", "CANCEL", "START OVER"), AlertDialog.BUTTON_NEGATIVE);
        tap(400, READ_TO_ME);
        dialog("RESUME", "CANCEL", "START OVER").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(title, book.pageView);
        assertFalse(title.busy);
        for (Object animator : title.pages) {
            assertFalse(((PathAnimator) animator).useSecondary);
        }
        // With no story page open, back finishes the activity.
        controller.get().onBackPressed();
        assertTrue("Back on the title page closes the app", controller.get().isFinishing());
    }

    @Test
    public void progressIsKeptAcrossARestartOfTheApp() throws Exception {
        title();
        tap(400, READ_MYSELF);
        // A swipe to the left from the first story page turns to page 1.
        touch(600, 240, 200);
        assertStory(1, ReadMode.READMODE_READMYSELF);
        // Closing and building the activity again must bring back the page reached as
        // playState.count.
        stop();
        start();
        assertEquals(1, book.playState.count);
    }

    @Test
    public void infoAndAppsTurnInAndBackReturnsToTheTitle() throws Exception {
        title();
        // At y 435, x 75 is the info button and x 200 is the apps button. Each page opens locked
        // and turned edge-on (rotationY 90), becomes unlocked and flat after its frames, and the
        // frames are saved as an image under its name.
        for (int x : new int[] {75, 200}) {
            tap(x, 435);
            BookPageView page = (BookPageView) book.pageView;
            assertSame(x == 75 ? book.info : book.apps, page.book);
            // While the page is open, the static BookPage.hitMap is the open page's own, not the
            // title's.
            assertSame(page.book.hitMap, BookPage.hitMap);
            assertTrue(page.locked);
            assertEquals(90.0f, page.getRotationY(), 0.0f);
            DevicePlayer.save(DevicePlayer.frames(book, 1000), x == 75 ? "info_page" : "apps_page");
            assertFalse(page.locked);
            assertEquals(0.0f, page.getRotationY(), 0.0f);
            // Back from info or apps returns to the title without finishing the activity.
            controller.get().onBackPressed();
            assertSame(book.title, ((BookPageView) book.pageView).book);
            assertFalse(controller.get().isFinishing());
            // Lets the title run before the next button is tapped.
            DevicePlayer.frames(book, 100);
        }
    }

    @Test
    public void theOverlayOpensStoryPageTwo() throws Exception {
        title();
        // x 715, y 435 is the overlay. It opens story page 1 in the current mode and leaves no hit
        // map set.
        tap(715, 435);
        assertStory(1, ReadMode.READMODE_READMYSELF);
        assertNull(BookPage.hitMap);
    }

    @Test
    public void pagesTurnBySwipeAndPastTheLastBackToTheTitle() throws Exception {
        title();
        tap(400, READ_MYSELF);
        // A snapshot of the channels, so that only a channel added by the swipe counts as the
        // page-flip sound.
        List<Object> before = new ArrayList<>(SoundManager.sounds);
        touch(600, 240, 200);
        assertStory(1, ReadMode.READMODE_READMYSELF);
        boolean flip = false;
        for (Object channel : SoundManager.sounds) {
            flip |= !before.contains(channel) && ((SoundChannel) channel).name.equals(AppState.pageFlipSound) && ((SoundChannel) channel).player.isPlaying();
        }
        assertTrue("the page-flip sound plays", flip);
        // A swipe to the right turns back from page 1 to page 0.
        touch(200, 240, 600);
        assertStory(0, ReadMode.READMODE_READMYSELF);
        // open(null, true, null) steps forward one page. Two steps from page 0 reach page 2; a
        // third steps past the last story page back to the title and clears the count to 0; a
        // fourth opens page 0 again.
        BookPage.navigator.open(null, true, null);
        BookPage.navigator.open(null, true, null);
        assertStory(2, ReadMode.READMODE_READMYSELF);
        BookPage.navigator.open(null, true, null);
        assertSame(book.title, ((BookPageView) book.pageView).book);
        assertEquals(0, book.playState.count);
        BookPage.navigator.open(null, true, null);
        assertStory(0, ReadMode.READMODE_READMYSELF);
        // restart() returns to the title from a story page as well.
        BookPage.navigator.restart();
        assertSame(book.title, ((BookPageView) book.pageView).book);
    }
}
