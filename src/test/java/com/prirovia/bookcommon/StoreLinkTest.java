/*
 * Drives the apps-page store link end to end against a separate server process: each test starts a
 * StubServer, which points Java's http proxy at it, and builds MainActivity with the App_review
 * flag off. A test starts the check either by tapping the first hit rectangle on the apps page or
 * by calling navigator.open with a "market" argument. check then waits for the progress dialog to
 * close and reads back the activity the app started. The server's request log confirms which query
 * was sent, and the toast count shows whether a failure was reported.
 */
package com.prirovia.bookcommon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store link of the apps page, with stubs/BookServer.java as the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoreLinkTest {
    StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        DevicePlayer.register();
        server = new StubServer();
        // Written with commit before buildActivity, so MainActivity's setup already sees
        // App_review as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("BookData", 0).edit().putBoolean("App_review", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is run down before the server stops; stop also clears the proxy properties,
        // so later tests do not reach a dead port.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Waits until the check started last has closed its progress dialog, and returns what it started.
     */
    Intent check() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must already be up when check is called, so the check has to have been
        // started by the caller's previous step; without a dialog this fails at once instead of
        // waiting.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        StubServer.until(() -> !progress.isShowing(), "the store-link check");
        // Null when nothing was started, which the failure test asserts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aTapOnTheAppOpensWhatTheServerNames() throws Exception {
        BookPage.navigator.showPage(PageType.PAGETYPE_APPS, TransitionType.TRANSITION_ROTATION);
        DevicePlayer.frames(activity.bookPage, 1000);
        // A second of frames lays the page out first; rects[0] is then tapped at its centre, DOWN
        // then UP, as one tap.
        Rect icon = BookPage.hitMap.rects[0];
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.bookPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, icon.centerX(), icon.centerY(), 0));
        }
        Intent intent = check();
        // The logged query ends with the userId and a dot; await fails unless it is seen once
        // within 10 s.
        server.await("/android/market2.php?p=com.example.kitebook&as=42&st=gp&do=" + MainActivity.userId + ".", 1);
        assertEquals("com.example.store.SHOW_ASSET", intent.getAction());
        assertEquals("com.example.kitebook", intent.getStringExtra("product"));
        assertEquals("42", intent.getStringExtra("asset"));
        assertEquals("gp", intent.getStringExtra("store"));
        // No toast means the reply was accepted without an error shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aUriReplyIsViewed() throws Exception {
        // With asset 0 in the argument, the test expects an ACTION_VIEW of a market URI rather
        // than the asset action.
        BookPage.navigator.open("market", false, "com.example.kitebook,0");
        Intent intent = check();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.kitebook", intent.getDataString());
    }

    /**
     * A reply signed with another salt, or no server at all: nothing opens and the user is told.
     */
    @Test
    public void aBadHashOrNoServerOpensNothing() throws Exception {
        // The constructor calls proxy with its own port, so this second server takes over the
        // app's requests; the one from setUp keeps running.
        StubServer other = new StubServer("ANOTHER_SALT");
        try {
            BookPage.navigator.open("market", false, "com.example.kitebook,42");
            assertNull(check());
            other.await("/android/market2.php?p=com.example.kitebook&as=42", 1);
        } finally {
            // Destroyed in finally, so the process does not outlive a failed assertion; tearDown
            // only stops the first server.
            other.process.destroy();
        }
        assertEquals("The store link could not be opened.", ShadowToast.getTextOfLatestToast());
        // A port from freePort has its socket closed again at once, so nothing listens there and
        // the request gets no reply.
        StubServer.proxy(StubServer.freePort());
        BookPage.navigator.open("market", false, "com.example.kitebook,42");
        assertNull(check());
        // Two toasts: one for the bad hash and one for the missing server.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
