/*
 * Data only, with no methods; all five fields start null until the book file's values are set.
 */
package com.prirovia.bookcommon;

import android.graphics.Rect;

/**
 * The overlay image of a book page and the rects of it that open target with extra when tapped.
 * The book file gives both in page coordinates; BookPage turns the rects into screen pixels.
 */
final class HitMap {
    String image;
    Rect bounds;
    Rect[] rects;
    String target;
    String extra;
}
