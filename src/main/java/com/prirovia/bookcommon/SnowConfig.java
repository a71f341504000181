/*
 * Settings copied by SnowEffect.setup: area, flake count, angle range in degrees and speed range.
 */
package com.prirovia.bookcommon;

import android.graphics.Rect;

final class SnowConfig {
    float minSpeed;
    float maxSpeed;
    Rect bounds = new Rect();
    float count;
    float angleCenter;
    float angleSpread;
}
