/*
 * State of one flake for SnowEffect: position, velocity, draw offset and wrap limits, with
 * minBounds holding the horizontal limits and maxBounds the vertical ones; release drops these
 * objects before the flake is discarded.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;

final class Snowflake {
    float offsetX;
    float offsetY;
    float x;
    float y;
    float speed;
    float angle;
    int imageIndex;
    Point maxBounds;
    Point minBounds;
    PointF velocity;
    final SnowEffect owner;

    Snowflake(SnowEffect snowEffect) {
        this.owner = snowEffect;
        this.velocity = new PointF();
        this.minBounds = new Point();
        this.maxBounds = new Point();
    }

    public final void release() {
        this.velocity = null;
        this.minBounds = null;
        this.maxBounds = null;
    }
}
