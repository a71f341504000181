/*
 * Holds an element's placement. The fields start at 1 for scale and 0 for everything else, and set
 * copies values between transforms.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

/**
 * Where an element is: a title page element's start and end position, scale and angle (degrees),
 * or a story image's size, position and anchor.
 */
final class ElementTransform {
    /**
     * Each point is created here and owned by this transform; set writes into these points and
     * never replaces them.
     */
    PointF startPos = new PointF();
    PointF endPos = new PointF();
    PointF startScale = new PointF(1.0f, 1.0f);
    PointF endScale = new PointF(1.0f, 1.0f);
    float startAngle;
    float endAngle;
    PointF size = new PointF();
    PointF position = new PointF();
    PointF anchor = new PointF();

    /**
     * Copies the values, so the two transforms share no point.
     */
    final void set(ElementTransform other) {
        // Writing into the existing points means a caller that kept a reference to one of them
        // sees the new values.
        startPos.set(other.startPos);
        endPos.set(other.endPos);
        startScale.set(other.startScale);
        endScale.set(other.endScale);
        startAngle = other.startAngle;
        endAngle = other.endAngle;
        size.set(other.size);
        position.set(other.position);
        anchor.set(other.anchor);
    }
}
