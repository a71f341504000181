/*
 * Data only; count starts at 0 in a new PlayState.
 */
package com.prirovia.bookcommon;

/**
 * Reading progress: count is the index of the story page reached, and 0 means there is nothing to
 * resume.
 */
final class PlayState {
    int count;
}
