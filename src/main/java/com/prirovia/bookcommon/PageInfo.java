/*
 * Data only; size starts at (0, 0) and textItems as an empty list, not null.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A story page's size and the text items of its pictures, found by a tap in their bounds.
 */
final class PageInfo {
    PointF size = new PointF();
    List<TextItem> textItems = new ArrayList<>();
}
