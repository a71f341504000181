/*
 * Data only, with no methods, so the defaults below are what an element gets for any value its
 * book file entry leaves unset.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.util.List;

/**
 * One element of a book page, as the book file gives it: its images, its move from the start to
 * the end transform, and what it does at rest. Times are in seconds.
 */
final class FrameSet {
    ElementTransform transform = new ElementTransform();
    Rect bounds = new Rect();
    Point size = new Point();
    String primaryImage;
    String secondaryImage = "";
    InterpolatorType interpolatorType = InterpolatorType.NONE;
    Interpolator interpolator;
    float animDuration;
    float startDelay;
    /**
     * Both alphas default to 255, the opaque end of the 0 to 255 range, and being equal they give
     * no change of alpha between the start and the end.
     */
    int startAlpha = 255;
    int endAlpha = 255;
    float amplitude;
    float period;
    PointF rotationCenter;
    boolean timedAlpha;
    int fromValue;
    int toValue;
    float cycleLength;
    PointF orbitRadius;
    float orbitDuration;
    PointF pathControl;
    ButtonAction buttonAction = ButtonAction.BUTTONACTION_NONE;
    boolean isParticles;
    boolean useFadeAlpha;
    List<String> sounds;
    long soundElapsed;
    float soundInterval;
    int soundIndex;
    /**
     * soundVolume is the only sound field with a non-zero default, 1.0; sounds starts null, and
     * soundElapsed, soundInterval and soundIndex start at 0.
     */
    float soundVolume = 1.0f;
}
