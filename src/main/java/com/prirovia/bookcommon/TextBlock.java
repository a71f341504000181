/*
 * Data only, filled by PageRenderer.init after construction: the constructor sets only renderer,
 * center and origin start at (0, 0), and the rest start at Java defaults, null, 0 or false.
 */
package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * Layout of one story page element, worked out by PageRenderer.init: its style, its frame, its
 * lines and where each line starts, or for an image its paths and transform.
 */
final class TextBlock {
    final PageRenderer renderer;
    boolean isImage;
    boolean alwaysVisible;
    boolean fixedLayout;
    float rotation;
    int color;
    int highlightColor;
    float strokeWidth;
    String strokeColor;
    float textSize;
    float horizontalScale;
    float spaceWidth;
    float ascent;
    float descent;
    float ascentMetric;
    float descentHeight;
    float lineHeight;
    float lineSpacing;
    Rect frame;
    PointF center = new PointF();
    PointF origin = new PointF();
    /**
     * lines and linePositions are raw Lists, so the compiler does not check their element types.
     */
    List lines;
    List linePositions;
    String imageName;
    String imagePath;
    String highlightImagePath;
    Matrix layoutMatrix;
    ElementTransform transform;

    TextBlock(PageRenderer renderer) {
        this.renderer = renderer;
    }
}
