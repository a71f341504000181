/*
 * Data only, shared between PageRenderer and the two timer tasks, which write scale, highlighted
 * and tapCount from their Timer threads.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Timer;

/**
 * One word, punctuation mark or picture of a PageRenderer, with its bitmaps, where it is drawn and
 * the timers of its tap and narration animations. scale is 1 at rest.
 */
final class WordItem {
    final PageRenderer renderer;
    String text;
    boolean alwaysVisible;
    boolean punctuation;
    boolean isImage;
    boolean fixedLayout;
    boolean highlighted;
    Typeface typeface;
    Paint textPaint = new Paint();
    Paint.Style style;
    int color;
    int highlightColor;
    float strokeWidth;
    String strokeColor;
    float horizontalScale;
    float width;
    float lineHeight;
    float bitmapHeight;
    float descentHeight;
    float ascent;
    float textSize;
    float lineSpacing;
    float spaceWidth;
    float rotation;
    PointF position = new PointF();
    PointF origin = new PointF();
    /**
     * Both tasks change scale: WordTimerTask takes it up to 1.3 and PhraseTimerTask up to 1.2, and
     * each sets it back to (1, 1) at the end.
     */
    PointF scale = new PointF(1.0f, 1.0f);
    PointF rotationCenter = new PointF();
    PointF imageScale = new PointF(1.0f, 1.0f);
    PointF groupCenter;
    RectF bounds = new RectF();
    Rect hitRect = new Rect();
    Bitmap bitmap;
    Bitmap highlightBitmap;
    Matrix layoutMatrix;
    Matrix workMatrix;
    ElementTransform transform;
    /**
     * tapCount drops by one when a WordTimerTask finishes, never below 0.
     */
    int tapCount;
    /**
     * Each Timer goes with the task beside it; a task whose item is null or whose cancelled flag
     * is set cancels itself on its next run.
     */
    Timer wordTimer;
    WordTimerTask wordTask;
    Timer phraseTimer;
    PhraseTimerTask phraseTask;

    WordItem(PageRenderer renderer) {
        this.renderer = renderer;
    }
}
