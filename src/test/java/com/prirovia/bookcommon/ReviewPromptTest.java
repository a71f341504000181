/*
 * Answers the review prompt through its dialog buttons: start builds a fresh activity after
 * tearing down the last one, and answer clicks a button of the newest dialog and runs the main
 * looper. A StubServer records requests, and server.await waits for a request path and a count. A
 * check that the newest dialog is the same object as before shows that no new dialog appeared.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.os.Looper;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The review prompt of MainActivity, answered as a user would, with stubs/BookServer.java as the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ReviewPromptTest {
    StubServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        DevicePlayer.register();
        server = new StubServer();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Starts the app (again).
     */
    MainActivity start() {
        // Ending the earlier activity first runs its onDestroy, so AppState.released is set before
        // the next onCreate.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Taps a button of the dialog shown last, and returns that dialog.
     */
    static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // idle runs what the click posted to the main looper, so a dialog shown in reply is
        // already the newest when answer returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void yesReachesTheServerAndNoThanksIsKept() throws Exception {
        start();
        String user = MainActivity.userId;
        // The test expects YES to send the review_yes event and a b=0 answer once each, and then
        // to show a follow-up dialog, whose POSITIVE button is NO, THANKS.
        AlertDialog prompt = answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Would you like to review this book?", shadowOf(prompt).getTitle().toString());
        server.await("/android/event.php?e=review_yes&a=" + user, 1);
        server.await("/android/review.php?p=bookcommon&a=" + user + "&b=0", 1);
        AlertDialog again = answer(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(prompt, again);
        start();
        // The restart keeps the same user id, and the follow-up is still the newest dialog, so no
        // prompt appeared.
        assertEquals(user, MainActivity.userId);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * LATER asks again on the next start; NO, then NEVER, tells the server twice and is kept.
     */
    @Test
    public void laterAsksAgainNeverDoesNot() throws Exception {
        start();
        String user = MainActivity.userId;
        // LATER also sends a b=0 answer, yet shows no follow-up dialog.
        AlertDialog later = answer(AlertDialog.BUTTON_NEUTRAL);
        server.await("/android/review.php?p=bookcommon&a=" + user + "&b=0", 1);
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
        MainActivity activity = start();
        // On the next start a fresh prompt appears, and NO sends a b=1 answer.
        assertNotSame(later, answer(AlertDialog.BUTTON_NEGATIVE));
        server.await("/android/review.php?p=bookcommon&a=" + user + "&b=1", 1);
        // Waits for busy to clear, since a request made while it is set would be dropped, as the
        // last test shows.
        StubServer.until(() -> !activity.busy, "the answer's request");
        AlertDialog never = answer(AlertDialog.BUTTON_NEGATIVE);
        server.await("/android/event.php?e=review_never&a=" + user, 1);
        // NEVER sends its event and a second b=1 answer, a count of 2 together with the one from
        // NO.
        server.await("/android/review.php?p=bookcommon&a=" + user + "&b=1", 2);
        start();
        assertSame(never, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * While an answer is on its way, ServerRequestThread sends no other.
     */
    @Test
    public void busyGuardDropsASecondRequest() throws Exception {
        MainActivity activity = start();
        // run is called directly on the test thread rather than in a thread of its own, so each
        // result is known at once.
        ServerRequestThread request = new ServerRequestThread(activity);
        request.queryParams = "&a=guard&b=1";
        AppState.serverResponse = null;
        activity.busy = true;
        request.run();
        assertNull(AppState.serverResponse);
        activity.busy = false;
        request.run();
        // The stub replies review guard 1 and busy is false again; the log holds a=guard once,
        // counted as the pieces of the split minus one.
        assertEquals("review guard 1", AppState.serverResponse);
        assertFalse(activity.busy);
        assertEquals(1, server.log().split("a=guard").length - 1);
    }
}
