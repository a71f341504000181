/*
 * Data only; baseFontSize starts at 0, which is read as 27.
 */
package com.prirovia.bookcommon;

/**
 * Text of a story page's word particles: baseFontSize under 1 means 27.
 */
final class TextStyle {
    float baseFontSize;
    FontEntry fontInfo = new FontEntry();
}
