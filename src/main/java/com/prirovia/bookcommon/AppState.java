/*
 * Holds the app's settings and shared state as static fields that any class reads or writes
 * directly, with no instance ever created. Values start at the defaults set here and stay for the
 * life of the process. Nothing guards access, so whichever code writes a field last decides what
 * the next reader sees.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.ColorFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and global state. MainActivity fills the contexts and the platform values;
 * the rest are the book's settings. Times are in ms where the name says so, else in seconds;
 * volumes run from 0 to 1.
 */
final class AppState {
    static Context context;
    static Context appContext;
    static String packageName;
    static String platformCode = "01";
    static int sdkVersion;
    static String storeId = "gp";
    static String serverResponse;

    /**
     * The font cache: one FontEntry per face loaded, searched by name.
     */
    static List fonts = new ArrayList();
    static String defaultFontName = "trebuchetms";
    static float fontScale = 0.5f;
    static float strokeRatio = 0.004f;
    static float markedTextScale = 1.5f;

    /**
     * A frame tick in seconds; 0.05 s is 50 ms.
     */
    static float tickSeconds = 0.05f;
    static float defaultFadeTime = 1.0f;
    static float fadeOutTime = 1.0f;
    /**
     * Read as a duration in seconds where the code that uses it is shown; the negative start value
     * is kept as given.
     */
    static float musicDuration = -1.0f;
    static int musicGroup = 1;
    /**
     * State of the page-flip channel: loaded silent, it starts at the next resumeAll.
     */
    static int resumeState = 3;
    static boolean muted = false;
    static boolean musicMuted = false;
    static String musicName = "";
    /**
     * Played at pageFlipVolume by BookPage.showStory on every story page shown, whether going
     * forward or back.
     */
    static String pageFlipSound = "page_flip";
    static float pageFlipVolume = 0.8f;
    /**
     * Copied from resumeState once, when the class loads, so a later change to resumeState does
     * not reach this field.
     */
    static int pageFlipLoops = resumeState;
    static float narrationVolume = 1.0f;
    static float wordVolume = 1.0f;
    static float backgroundVolume = 0.6f;
    static boolean backgroundSoundEnabled = true;
    static float triggerSound = 1.0f;
    static boolean triggersEnabled = true;
    static float tallyAllVolume = 1.0f;
    static float tallySomeVolume = 1.0f;
    static String tallyAllText = "You found them all!";
    static String tallySomeText = "You found some of them.";
    static String tallyNoneText = "Tap the pictures to find them.";

    /**
     * fadeStart, fadeDuration and autoPlayDelay are in milliseconds because their names have no
     * unit.
     */
    static int fadeStart = 500;
    static int fadeDuration = 1000;
    static long autoPlayDelay = 1500;
    static int highlightExtraMs = 200;
    /**
     * These floats are in seconds, so defaultDuration of 3.0 is the three-second life BookActivity
     * gives a word particle.
     */
    static float defaultDuration = 3.0f;
    static float spaceDuration = 0.5f;
    static float staggerDelay = 0.6f;
    static float wordOffset = 0.5f;
    static float wordSpeed = 1.5f;
    static float easeDivisor = 4.0f;
    static float edgeMargin = 10.0f;
    static boolean skipSingleLetter = false;

    static boolean useLargeZoom = false;
    static float zoomX = 1.2f;
    static float zoomY = 1.2f;
    /**
     * Used instead of zoomX and zoomY when useLargeZoom is set.
     */
    static float largeZoomX = 1.4f;
    static float largeZoomY = 1.4f;
    static ColorFilter colorFilter;

    static boolean pageViewActive;
    /**
     * Once set, BookActivity.onDraw returns at once and draws nothing.
     */
    static boolean released;
    static boolean hideOverlay;
    static boolean pendingAdvance;
    static boolean advancePending;
    static boolean restartPending;
}
