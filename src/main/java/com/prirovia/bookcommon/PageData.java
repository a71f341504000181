/*
 * Data only. For example, two words starting at 0.0 and 0.6 s with the end marker at 1.2 give
 * wordTimings [0.0, 0.6, 1.2], one entry more than there are words.
 */
package com.prirovia.bookcommon;

import java.util.ArrayList;
import java.util.List;

/**
 * What PageRenderer lays out and narrates. wordTimings holds the start of each word in seconds
 * and one end marker; wordGroups entries read "word,occurrence,sound[,firstOffset,lastOffset]".
 */
final class PageData {
    List<ElementSpec> elements;
    List<String> wordGroups = new ArrayList<>();
    List<Float> wordTimings = new ArrayList<>();
    float fadeIn;
    String narrationFile;
    String textColor = "#000000";
    FontEntry defaultFont;
}
