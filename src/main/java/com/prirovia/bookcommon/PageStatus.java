/*
 * Data only; finished starts false in each new PageStatus.
 */
package com.prirovia.bookcommon;

/**
 * finished is set once a story page's narration is over, which ends its autoplay.
 */
final class PageStatus {
    boolean finished;
}
