/*
 * Only one value, so every transition is the rotation.
 */
package com.prirovia.bookcommon;

/**
 * How a page shown by BookPage.showPage comes in. TRANSITION_ROTATION turns it in about its
 * vertical axis.
 */
enum TransitionType {
    TRANSITION_ROTATION
}
