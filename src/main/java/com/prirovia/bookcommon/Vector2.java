package com.prirovia.bookcommon;

import android.graphics.PointF;

/**
 * A point or a pair of factors of a PathAnimator.
 */
final class Vector2 extends PointF {
}
