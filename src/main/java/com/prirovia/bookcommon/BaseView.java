/*
 * Gives both page views one frame pipeline, run in this order on each draw: frameDelta measures
 * the time since the last frame, updateTimers frees finished sounds, updateMatrices rebuilds the
 * page and screen matrices, advance moves the turn-in on, and stepAnimation applies it. The
 * turn-in is a rotation about the Y axis from 90 degrees back to 0, and the view stays locked
 * until it ends. releaseView drops the drawing objects, and after it has run no frame may call
 * updateMatrices.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/**
 * What the two page views share: the frame clock, the page and screen matrices, the touch and
 * dialog flags, and the turn-in of a page shown with TRANSITION_ROTATION. Page coordinates are
 * those of the book file (BookPage.width by BookPage.height); pageMatrix maps them onto the
 * page's pixels and screenMatrix is the canvas's own matrix.
 */
abstract class BaseView extends View {
    /**
     * How long a page takes to turn in, in ms.
     */
    static final long TURN_MS = 600;
    Context context;
    Paint paint;
    Canvas drawCanvas;
    Matrix pageMatrix = new Matrix();
    Matrix screenMatrix = new Matrix();
    Matrix baseMatrix;
    int viewWidth;
    int viewHeight;
    boolean busy;
    boolean locked;
    boolean paused;
    boolean touching;
    PointF touchPoint;
    long touchDownTime;
    long frameStartTime;
    long lastFrameTime = System.currentTimeMillis();
    int fadeOffset;
    boolean pendingReset;
    SnowEffect particles;
    Object overlayLayer;
    Object backgroundLayer;
    Object matrixCache;
    Object bitmapCache;
    /**
     * Milliseconds the turn-in still has to run; 0, the start value, means no turn is in progress.
     */
    private long turnLeftMs;

    BaseView(Context context) {
        super(context);
    }

    abstract void dismissDialog();

    abstract void startMusic();

    /**
     * Releases the page; no frame may be drawn afterwards.
     */
    abstract void release();

    void releaseView() {
        // These are set to null, so any later call to updateMatrices or tap would throw; the
        // subclasses guard their frames for this reason.
        drawCanvas = null;
        pageMatrix = null;
        screenMatrix = null;
        touchPoint = null;
    }

    /**
     * Milliseconds since the last frame.
     */
    final long frameDelta() {
        // The first call measures from the moment the view was built, because that is when
        // lastFrameTime was set.
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        return delta;
    }

    /**
     * Frees the sound channels that have finished since the last frame.
     */
    final void updateTimers() {
        SoundChannel.releaseStopped();
    }

    final void updateMatrices() {
        viewWidth = BookPage.width;
        viewHeight = BookPage.height;
        // Maps book coordinates to screen pixels; for example, a width of 1024 and a pageWidth of
        // 1200 give an x scale of 1.171875.
        pageMatrix.setScale((float) BookPage.pageWidth / BookPage.width, (float) BookPage.pageHeight / BookPage.height);
        // Read each frame before the subclass sets its own matrix on the canvas, so it holds the
        // matrix the canvas started the frame with.
        screenMatrix.set(drawCanvas.getMatrix());
    }

    /**
     * Starts the turn-in: the page stands edge-on and touches wait until it faces the reader.
     */
    final void turnIn() {
        turnLeftMs = TURN_MS;
        locked = true;
        setRotationY(90.0f);
    }

    final void advance(long frameDeltaMs) {
        // Clamped at 0 so a long frame cannot drive the count negative and overshoot the rotation.
        turnLeftMs = Math.max(0, turnLeftMs - frameDeltaMs);
    }

    final void stepAnimation(float frameDeltaMs) {
        // The lock is lifted only on the first frame after the count reaches 0, so touches are
        // blocked for the whole turn.
        if (locked && turnLeftMs == 0) {
            locked = false;
        }
        // The angle falls with the time left; 300 ms of 600 gives 45 degrees, and at 0 the page
        // faces the reader.
        setRotationY(90.0f * turnLeftMs / TURN_MS);
    }
}
