/*
 * Data only, with no methods; name, typeface and fallback all start null until the book file or
 * the font cache sets them.
 */
package com.prirovia.bookcommon;

import android.graphics.Typeface;

/**
 * A font by its asset name, as the book file names it and as the font cache holds it. A style's
 * font is used only when it names a fallback; otherwise AppState.defaultFontName is.
 */
final class FontEntry {
    String name;
    Typeface typeface;
    String fallback;
}
