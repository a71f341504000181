/*
 * Describes one story page element as filled from the book file, with defaults for every value the
 * file leaves out: black text at size 30, left-aligned, with a dark red highlight colour.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

/**
 * One element of a story page: a text laid out word by word in its frame {left, top, width,
 * height}, or an image (isImage) whose text is its name.
 */
final class ElementSpec {
    boolean isImage;
    boolean alwaysVisible;
    boolean fixedLayout;
    String text = "";
    FontEntry font;
    String color = "#000000";
    String highlightColor = "#C00000";
    float strokeWidth;
    String strokeColor;
    float textSize = 30.0f;
    float horizontalScale = 1.0f;
    float lineSpacing;
    float rotation;
    /**
     * Has no default, so a text element needs its four values in the book file: left, top, width
     * and height.
     */
    int[] frame;
    String alignment = "left";
    String imagePath;
    String highlightImagePath;
    /**
     * BookLoader replaces this whole default object when the book file gives one.
     */
    ElementTransform transformData = new ElementTransform();
    PointF scale = new PointF(1.0f, 1.0f);
    PointF offset = new PointF();
}
