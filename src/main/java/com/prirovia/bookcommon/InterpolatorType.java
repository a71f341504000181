/*
 * NONE is also the value a new FrameSet starts with.
 */
package com.prirovia.bookcommon;

/**
 * Easing of a frame set's move from its start to its end transform. NONE places it at its end at
 * once.
 */
enum InterpolatorType {
    NONE,
    LINEAR,
    EASE_IN,
    EASE_IN_OUT,
    EASE_OUT
}
