/*
 * Data only; triggerTime starts at -1, so an item whose trigger time is never set plays its sound
 * when the word arrives.
 */
package com.prirovia.bookcommon;

import android.graphics.Rect;

/**
 * A picture hotspot of a story page: a tap in bounds starts a WordParticle with text, finds label
 * in the page text, plays sound and counts the find under category. triggerTime -1 plays the
 * sound when the word arrives.
 */
final class TextItem {
    String text;
    String label;
    String category;
    String sound;
    float triggerTime = -1.0f;
    boolean italic;
    Rect bounds;
}
