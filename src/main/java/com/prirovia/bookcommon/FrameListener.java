package com.prirovia.bookcommon;

/**
 * Listener slot of a PathAnimator. Nothing is called on it.
 */
interface FrameListener {
}
