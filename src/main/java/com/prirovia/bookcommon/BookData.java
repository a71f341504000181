/*
 * Holds one non-story page as filled from the book file: its frame sets, its design size, an
 * optional particle effect and an optional hit map.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.List;

/**
 * A page drawn by BookPageView: the title page, the info page or the apps page. scale is the
 * page size the book was made for, in page coordinates.
 */
final class BookData {
    List<FrameSet> frameSets;
    PointF scale;
    boolean hasParticles;
    SnowConfig particleConfig;
    /**
     * BookPage scales its rects from book coordinates to screen pixels once, when the book is
     * loaded.
     */
    HitMap hitMap;
}
