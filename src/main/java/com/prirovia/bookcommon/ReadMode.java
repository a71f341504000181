/*
 * Three values; SoundTest sets READMODE_READTOME to get narration and sets READMODE_READMYSELF
 * back afterwards.
 */
package com.prirovia.bookcommon;

/**
 * How the story is read: narrated, by the reader alone, or narrated with the pages turning by
 * themselves.
 */
enum ReadMode {
    READMODE_READTOME,
    READMODE_READMYSELF,
    READMODE_AUTOPLAY
}
