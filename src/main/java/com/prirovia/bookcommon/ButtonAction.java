/*
 * Lists the actions a title page element can start when it is tapped.
 */
package com.prirovia.bookcommon;

/**
 * What a title page element does when it is tapped. BUTTONACTION_NONE elements are decoration.
 */
enum ButtonAction {
    BUTTONACTION_NONE,
    BUTTONACTION_READTOME,
    BUTTONACTION_READITMYSELF,
    BUTTONACTION_AUTOPLAY,
    BUTTONACTION_INFO,
    BUTTONACTION_PROMO
}
