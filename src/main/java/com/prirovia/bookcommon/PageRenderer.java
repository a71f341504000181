/*
 * Turns one book page's elements into drawable items and animates them. init builds a TextBlock of
 * colours, font metrics, lines and line start points for each element, then layoutItem cuts the
 * text into per-word WordItems, each pre-rendered into a normal and a highlight bitmap, or makes
 * one item per image. wordItems holds every drawn item, while wordRefs lists the wordItems indexes
 * that count as words; narration timings, taps and word groups all address items through wordRefs
 * positions. Each frame, draw fades the page in or out, starts auto-play after a delay, advances
 * narration highlighting by the timings, then paints all items and finally the selected ones
 * enlarged. highlightMatch plays a tapped word's sound and animates it alone or with its group,
 * findQuery selects the words matching a search phrase, and release cancels timers, recycles
 * bitmaps and nulls the shared state.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

/**
 * init must run before the other methods, since it sets book, paint, timings and the item lists
 * they read. setMatrices must come before init for free images to get touch boxes in screen scale,
 * because layoutItem maps them through scaleMatrix during init.
 */
public final class PageRenderer {
    public int pageIndex;
    /**
     * Told through onPlaybackFinished when auto-play narration ends or the page has no timings;
     * set by init and nulled by release.
     */
    public BookActivity view;
    /**
     * Source of the page's elements, word groups, timings, narration file and background sound;
     * set by init.
     */
    private PageContext book;
    /**
     * True while a page not in READMODE_READMYSELF waits out AppState.autoPlayDelay before draw
     * starts playback; restart sets it again.
     */
    public boolean autoPaused = false;
    public Rect bounds;
    /**
     * Shared paint. init makes a new one per element with that element's font and size, so
     * layoutItem measures with it in the same loop step, and draw reuses it for every bitmap.
     */
    private Paint paint;
    /**
     * Union of all item hit rectangles, built in layoutItem and again at the end of init.
     */
    public Region touchRegion = new Region();
    /**
     * Every laid-out item (text pieces, punctuation and images) in layout order; draw paints them
     * in this order, and selectedWords holds indexes into it.
     */
    public List wordItems = new ArrayList<>();
    /**
     * Indexes into wordItems of the items that count as words: each image and each token ending in
     * a word character. Position k here pairs with timings entry k and with the occurrence counts
     * in word groups; punctuation items have no entry.
     */
    public List wordRefs = new ArrayList<>();
    /**
     * wordItems indexes drawn enlarged in draw's second pass; findQuery appends to it,
     * removeFromSelection takes values out and reset clears it.
     */
    private List selectedWords = new ArrayList<>();
    /**
     * wordItems indexes matched by the latest findQuery, which clears it first.
     */
    public List matchedWords = new ArrayList<>();
    /**
     * Wall-clock bookkeeping for the fade-out after startTimers. firstFrame makes the first frame
     * set lastFrameMs to now, so that frame adds no time to accumulatedMs.
     */
    long accumulatedMs;
    long nowMs;
    long lastFrameMs;
    boolean firstFrame;
    /**
     * Set once alpha reaches 255 and cleared when it falls to 0; together with started it switches
     * draw from fade-in to fade-out.
     */
    public boolean fullyVisible = false;
    public boolean fadingIn = true;
    private boolean started = false;
    /**
     * Results of findQuery: position and typeface of the requested occurrence, or 0,0 and the
     * page's default font when there is none.
     */
    private Typeface highlightFont;
    private float offsetX, offsetY;
    /**
     * Colour written into each word's color as timed highlighting reaches it.
     */
    private int highlightColor;
    /**
     * Current page alpha, 0 to 255, recomputed by draw and applied to the shared paint.
     */
    private int alpha = 255;
    private boolean playing;
    /**
     * Position of the next word to highlight, shared by timings and wordRefs.
     */
    private int wordIndex;
    /**
     * Seconds of narration elapsed since playback started, advanced by draw.
     */
    private float elapsed;
    /**
     * Start time in seconds for each wordRefs position, plus one final entry at which timed
     * playback ends.
     */
    private List timings;
    /**
     * Copied into every word and phrase task as it is created.
     */
    private int rate;
    /**
     * Set by reset so the next unhidden draw clears playing once more.
     */
    boolean resetPending = false;
    /**
     * Whether auto-play has already been started for this showing of the page; restart clears it.
     */
    boolean autoScrollDone = false;
    /**
     * Makes the first playing frame after startPlayback add zero time, so highlighting starts from
     * 0 seconds whatever the frame gap.
     */
    boolean restartFlag = false;
    /**
     * Narration length in milliseconds plus 1500, after which draw ends playback even if timings
     * remain.
     */
    float totalDuration = 0.0f;
    private List pendingItems;
    /**
     * Milliseconds of caller-supplied frame time since init, startTimers or restart; drives the
     * fade-in and the auto-play delay.
     */
    private long elapsedMs;
    boolean needsInvalidate = false;
    /**
     * Guards startPlayback against running again while it is still setting up.
     */
    boolean starting = false;
    public boolean animating = false;
    /**
     * When true, startPlayback loads no narration and no background sound is played at the end.
     */
    boolean muted = false;
    /**
     * Sound tag chosen by the tally reward command in init.
     */
    String lastTag = "";
    /**
     * One TextBlock per page element, in the same order as pageData.elements, so one index reaches
     * both.
     */
    ArrayList layoutItems = new ArrayList<>();
    /**
     * Copies of the matrices given to setMatrices; scaleMatrix maps free images from layout space
     * to the screen.
     */
    Matrix scaleMatrix = new Matrix();
    Matrix inverseMatrix = new Matrix();
    /**
     * hasSpriteItems becomes true once any image is not fixed-layout; hasSelectableText becomes
     * true once any element is alwaysVisible.
     */
    boolean hasSpriteItems = false;
    boolean hasSelectableText = false;

    /**
     * Creates one text item for a token at the given baseline point, formatted by element index,
     * pre-renders its normal and highlight bitmaps and appends it to wordItems but not to
     * wordRefs; the caller adds that entry for real words. Returns null and adds nothing for empty
     * text, so callers null-check the result.
     */
    private WordItem addWord(String text, PointF position, boolean curlyQuote, boolean straightQuote, int index, boolean alwaysVisible, boolean punctuation) {
        if (text.length() != 0) {
            WordItem item = new WordItem(this);
            item.alwaysVisible = alwaysVisible;
            item.scale.y = 1.0f;
            item.scale.x = 1.0f;
            item.text = text;
            item.position.x = position.x;
            item.position.y = position.y;
            item.punctuation = punctuation;
            // index selects the same element in pageData.elements and layoutItems; init keeps the
            // two lists in step.
            ElementSpec spec = (ElementSpec) this.book.pageData.elements.get(index);
            TextBlock fmt = (TextBlock) this.layoutItems.get(index);
            String fontName = spec.font.name;
            // Inside braces the two regular faces named here switch to their italic names; other
            // fonts keep their names.
            if (fontName.equals("timesnewromanpsmt")) {
                if (curlyQuote) {
                    if (spec.font.name.equals("timesnewromanpsmt")) {
                        fontName = "timesnewromanps_italicmt";
                    } else if (spec.font.name.equals("timesnewromanps_boldmt")) {
                        fontName = "timesnewromanps_bolditalicmt";
                    } else if (spec.font.name.equals("trebuchetms")) {
                        fontName = "timesnewromanps_trebuchetms_italic";
                    }
                }
            } else if (fontName.equals("trebuchetms") && curlyQuote) {
                fontName = "trebuchetms_italic";
            }
            int fontIndex;
            // An already loaded typeface with this exact name is preferred. The loop leaves
            // fontIndex equal to the list size only when none matched, and only then is the font
            // loaded by name.
            for (fontIndex = 0; fontIndex < AppState.fonts.size(); fontIndex++) {
                if (fontName.equals(((FontEntry) AppState.fonts.get(fontIndex)).name)) {
                    item.typeface = ((FontEntry) AppState.fonts.get(fontIndex)).typeface;
                    break;
                }
            }
            if (fontIndex == AppState.fonts.size()) {
                item.typeface = BookPage.loadFont(fontName);
            }
            item.color = fmt.color;
            item.highlightColor = fmt.highlightColor;
            item.strokeWidth = fmt.strokeWidth;
            item.strokeColor = fmt.strokeColor;
            item.horizontalScale = fmt.horizontalScale;
            // paint still holds this element's text size from init, so with the typeface set the
            // measure gives the word's advance at the element's size.
            this.paint.setTypeface(item.typeface);
            item.width = this.paint.measureText(text, 0, text.length());
            item.lineHeight = fmt.lineHeight;
            item.bitmapHeight = fmt.ascent + fmt.descentHeight;
            item.descentHeight = fmt.lineHeight - fmt.ascent;
            item.ascent = fmt.ascent;
            item.textSize = fmt.textSize;
            item.lineSpacing = fmt.lineSpacing;
            item.bounds.left = item.position.x;
            item.bounds.right = item.position.x + item.width;
            item.bounds.top = item.position.y - fmt.ascent;
            item.bounds.bottom = item.position.y + fmt.descentHeight;
            item.spaceWidth = fmt.spaceWidth;
            item.rotation = fmt.rotation;
            item.rotationCenter.x = fmt.center.x;
            item.rotationCenter.y = fmt.center.y;
            if (!item.text.equals("")) {
                // A leading U+25BC marks text drawn at a scaled-up size
                if (item.text.charAt(0) == '\u25BC') {
                    // The marker itself is not drawn: it is dropped, the size is scaled and
                    // rounded up, and the width measured again at that size, with the shared
                    // paint's size restored afterwards. With size 20 and a scale of 1.5 the word
                    // draws at 30.
                    item.text = item.text.substring(1);
                    item.textSize *= AppState.markedTextScale;
                    item.textSize = (float) Math.ceil(item.textSize);
                    item.textPaint.setTextSize(item.textSize);
                    float textSizeSave = item.renderer.paint.getTextSize();
                    item.renderer.paint.setTextSize(item.textSize);
                    item.width = item.renderer.paint.measureText(item.text);
                    item.renderer.paint.setTextSize(textSizeSave);
                }
                item.renderer.paint.setFilterBitmap(true);
                item.textPaint.setFilterBitmap(true);
                item.textPaint.setAntiAlias(true);
                item.textPaint.setTypeface(item.typeface);
                item.textPaint.setTextSize(item.textSize);
                item.textPaint.setColor(item.color);
                // The bitmap gets one space width more than the text, half on each side: a 50-wide
                // word with spaceWidth 8 gets a 58-wide bitmap and is drawn from x 4.
                item.width += item.spaceWidth;
                float offsetX = item.spaceWidth / 2.0f;
                // Extra rows leave room for the outline: strokeWidth 2 adds 7 rows and puts the
                // baseline at 4 plus the ascent. The cast applies before the doubling, so 2.5
                // counts as 2 here.
                int strokeRows = ((int) item.strokeWidth * 2) + 3;
                float offsetY = 2.0f + item.strokeWidth;
                float locy = offsetY + (item.lineHeight - item.descentHeight);
                item.bitmap = Bitmap.createBitmap((int) item.width, (int) item.bitmapHeight + strokeRows, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(item.bitmap);
                // Punctuation and commas keep at most a 2-pixel outline; the bitmap was already
                // sized for the wider stroke, so it still fits.
                if ((item.punctuation || item.text.equals(",")) && item.strokeWidth > 2.0f) {
                    item.strokeWidth = 2.0f;
                }
                // The outline is drawn first with FILL_AND_STROKE and the fill drawn over it,
                // leaving only the rim in the stroke colour. Color.parseColor throws
                // IllegalArgumentException on a colour string it cannot read.
                if (item.strokeColor != null) {
                    item.textPaint.setStrokeWidth(item.strokeWidth);
                    item.textPaint.setColor(Color.parseColor(item.strokeColor));
                    item.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawText(item.text, offsetX, locy, item.textPaint);
                }
                item.textPaint.setColor(item.color);
                item.textPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(item.text, offsetX, locy, item.textPaint);
                // The highlight bitmap has the same size and text placement, filled with
                // highlightColor and keeping the outline when there is one, so draw can swap the
                // two without moving anything.
                if (item.strokeColor != null) {
                    item.highlightBitmap = Bitmap.createBitmap((int) item.width, ((int) item.bitmapHeight) + strokeRows, Bitmap.Config.ARGB_8888);
                    Canvas highlightCanvas = new Canvas(item.highlightBitmap);
                    item.textPaint.setStrokeWidth(item.strokeWidth);
                    item.textPaint.setColor(Color.parseColor(item.strokeColor));
                    item.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    highlightCanvas.drawText(item.text, offsetX, locy, item.textPaint);
                    item.textPaint.setColor(item.highlightColor);
                    item.textPaint.setStyle(Paint.Style.FILL);
                    highlightCanvas.drawText(item.text, offsetX, locy, item.textPaint);
                    item.renderer.paint.setFilterBitmap(false);
                } else {
                    item.textPaint.setStyle(Paint.Style.FILL);
                    item.highlightBitmap = Bitmap.createBitmap((int) item.width, ((int) item.bitmapHeight) + strokeRows, Bitmap.Config.ARGB_8888);
                    Canvas highlightCanvas = new Canvas(item.highlightBitmap);
                    item.textPaint.setColor(item.highlightColor);
                    highlightCanvas.drawText(item.text, offsetX, locy, item.textPaint);
                    item.renderer.paint.setFilterBitmap(false);
                }
                // origin is where the bitmap's top-left corner goes on the page, chosen so the
                // baseline drawn inside lands on position.y: origin.y plus offsetY plus ascent
                // gives back position.y.
                item.origin.x = item.position.x - offsetX;
                item.origin.y = item.position.y - item.ascent - offsetY;
                // The touch box is centred on the bitmap's middle and reaches lineSpacing/1.75
                // above and below, 20 each way for a spacing of 35.
                item.hitRect.top = (int) (item.origin.y + (item.bitmapHeight / 2.0f) + (-(item.lineSpacing / 1.75f)));
                item.hitRect.bottom = (int) (item.origin.y + (item.bitmapHeight / 2.0d) + (item.lineSpacing / 1.75f));
                // Horizontally it adds half a space width plus screenWidth*5/480 on each side: 5
                // pixels on a 480-wide screen, 10 on a 960-wide one.
                item.hitRect.left = ((int) item.origin.x) - ((int) offsetX) - ((int) ((float) (BookPage.screenWidth * 5) / 480.0f));
                item.hitRect.right = (int) (offsetX + (item.origin.x + item.width) + ((float) ((int) ((float) (BookPage.screenWidth * 5) / 480.0f))));
                // From here bounds and hitRect hold the same box.
                item.bounds.set(item.hitRect);
            }
            this.wordItems.add(item);
            return item;
        }
        return null;
    }

    /**
     * Builds the items for element index from its TextBlock. An image becomes a single item added
     * to both wordItems and wordRefs. Text is scanned line by line and character by character,
     * each word or punctuation token placed where the previous one ended, on a baseline point that
     * moves right by measured widths.
     */
    private void layoutItem(int index) {
        TextBlock fmt = (TextBlock) this.layoutItems.get(index);
        if (fmt.isImage) {
            WordItem item = new WordItem(this);
            item.alwaysVisible = fmt.alwaysVisible;
            item.isImage = true;
            item.scale.y = 1.0f;
            item.scale.x = 1.0f;
            item.text = fmt.imageName;
            // The item gets its own copies of the layout matrix and transform.
            item.layoutMatrix = new Matrix();
            item.layoutMatrix.set(fmt.layoutMatrix);
            item.workMatrix = new Matrix();
            item.transform = new ElementTransform();
            item.transform.set(fmt.transform);
            item.fixedLayout = fmt.fixedLayout;
            BitmapLoader bitmapLoader = new BitmapLoader();
            // Both bitmaps are requested at the transform size, and imageScale stretches whatever
            // size comes back to it: a 100-pixel-wide bitmap for a 200-wide transform gets 2. A
            // missing bitmap leaves the scale at 1, and draw skips an image whose bitmap to show
            // is null.
            item.bitmap = bitmapLoader.loadScaled(AppState.context, fmt.imagePath, item.transform.size.x, item.transform.size.y);
            item.highlightBitmap = bitmapLoader.loadScaled(AppState.context, fmt.highlightImagePath, item.transform.size.x, item.transform.size.y);
            if (item.bitmap != null) {
                item.imageScale.x = item.transform.size.x / ((float) item.bitmap.getWidth());
                item.imageScale.y = item.transform.size.y / ((float) item.bitmap.getHeight());
            } else {
                item.imageScale.x = 1.0f;
                item.imageScale.y = 1.0f;
            }
            this.wordItems.add(item);
            // Images count as words, so taps and timings can address them.
            this.wordRefs.add(Integer.valueOf(this.wordItems.size() - 1));
            // A fixed image's touch box is its transform rectangle in page coordinates, and
            // position becomes its bottom-left corner.
            if (item.fixedLayout) {
                item.hitRect.left = (int) item.transform.position.x;
                item.hitRect.right = item.hitRect.left + ((int) item.transform.size.x);
                item.hitRect.top = (int) item.transform.position.y;
                item.hitRect.bottom = item.hitRect.top + ((int) item.transform.size.y);
                item.position.x = (float) item.hitRect.left;
                item.position.y = (float) item.hitRect.bottom;
                item.rotation = fmt.rotation;
            } else {
                // A free image's box comes from mapping the anchor to the top-left and the
                // position to the bottom-right through its layout matrix followed by scaleMatrix,
                // the same mapping draw uses every frame.
                item.workMatrix.set(item.layoutMatrix);
                item.workMatrix.postConcat(this.scaleMatrix);
                float[] src = new float[2];
                float[] dest = new float[2];
                src[0] = item.transform.anchor.x;
                src[1] = item.transform.anchor.y;
                dest[0] = item.transform.position.x;
                dest[1] = item.transform.position.y;
                item.workMatrix.mapPoints(dest);
                item.workMatrix.mapPoints(src);
                item.hitRect.left = (int) src[0];
                item.hitRect.top = (int) src[1];
                item.hitRect.right = (int) dest[0];
                item.hitRect.bottom = (int) dest[1];
                item.rotation = fmt.rotation;
            }
            item.bounds.set(item.hitRect);
            // Re-unions every item so far, not just this one; init unions them all again once
            // layout is done.
            for (int i = 0; i < this.wordItems.size(); i++) {
                this.touchRegion.op(((WordItem) this.wordItems.get(i)).hitRect, Region.Op.UNION);
            }
            return;
        }
        // curlyQuote and straightQuote stay on from an opening brace or bracket until the word
        // after the closer has been added; braceClosed and bracketClosed record that the closer
        // has been seen.
        boolean curlyQuote = false;
        boolean straightQuote = false;
        boolean bracketClosed = false;
        boolean braceClosed = false;
        int lineIndex = 0;
        while (lineIndex < fmt.lines.size()) {
            PointF point = new PointF();
            point.x = ((PointF) fmt.linePositions.get(lineIndex)).x;
            // init gives every line the same start y, so each line moves down by its index times
            // lineSpacing: with y 100 and spacing 30 the third line sits at 160.
            point.y = ((PointF) fmt.linePositions.get(lineIndex)).y + (((float) lineIndex) * fmt.lineSpacing);
            String ln = (String) fmt.lines.get(lineIndex);
            boolean wasWord = false;
            String token = "";
            // pos walks the line; startOfToken and endExclusive bound the current token in ln,
            // with endExclusive kept in step with pos; last is the previous character, checked for
            // apostrophes.
            int pos = 0;
            int endExclusive = 0;
            char last = 0;
            int startOfToken = 0;
            while (pos < ln.length()) {
                char ch = ln.charAt(pos);
                boolean contraction = true;
                // An apostrophe only belongs to the word when letters surround it
                if (ch == '\u2019' || ch == '\'') {
                    contraction = false;
                    // An apostrophe at the very end of a line never joins a word.
                    if (pos < ln.length() - 1) {
                        char nxt = ln.charAt(pos + 1);
                        if (((last < 'a' || last > 'z') && (last < 'A' || last > 'Z')) || ((nxt < 'a' || nxt > 'z') && (nxt < 'A' || nxt > 'Z'))) {
                            contraction = false;
                        } else {
                            contraction = true;
                        }
                    }
                }
                // Letters, digits, a joined apostrophe and a few listed symbols extend the word;
                // any other character ends it.
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                        || ((ch == '\u2019' || ch == '\'') && contraction) || ch == '\u00BE' || ch == '#' || ch == '\u00E9') {
                    token = token.concat(ln.substring(pos, pos + 1));
                    pos++;
                    endExclusive++;
                    // A word that runs to the end of the line is added here, since no separator
                    // follows to add it.
                    if (pos == ln.length()) {
                        addWord(ln.substring(startOfToken, endExclusive), point, curlyQuote, straightQuote, index, fmt.alwaysVisible, false);
                        if (braceClosed) {
                            curlyQuote = false;
                            braceClosed = false;
                        }
                        if (bracketClosed) {
                            straightQuote = false;
                            bracketClosed = false;
                        }
                        this.wordRefs.add(Integer.valueOf(this.wordItems.size() - 1));
                    }
                    wasWord = true;
                } else {
                    // An opening brace or bracket is kept out of the token by moving both bounds
                    // past it, and turns on its flag for the next word.
                    if (ch == '{') {
                        startOfToken++;
                        endExclusive++;
                        pos++;
                        curlyQuote = true;
                        last = ch;
                        continue;
                    }
                    // A closer is stepped over here; the word before it is added below with its
                    // flag still on, and the flag is turned off afterwards.
                    if (ch == '}') {
                        braceClosed = true;
                        pos++;
                    } else {
                        if (ch == '[') {
                            startOfToken++;
                            endExclusive++;
                            pos++;
                            straightQuote = true;
                            last = ch;
                            continue;
                        }
                        if (ch == ']') {
                            pos++;
                            bracketClosed = true;
                        }
                    }
                    // The text since the last cut becomes one item. For 'Hi there' the space at 2
                    // adds 'Hi' and moves the start past the space to 3. For 'Hi. Yo' the full
                    // stop adds 'Hi' but leaves the start at 2, so the following space adds '.' as
                    // an item of its own.
                    String part = ln.substring(startOfToken, endExclusive);
                    WordItem item2 = addWord(part, point, curlyQuote, straightQuote, index, fmt.alwaysVisible, false);
                    // Only a token that ended in a word character gets a wordRefs entry; the '.'
                    // above stays in wordItems alone, drawn but never timed or tapped.
                    if (wasWord) {
                        this.wordRefs.add(Integer.valueOf(this.wordItems.size() - 1));
                    }
                    startOfToken = part.length() + startOfToken;
                    // After a braced or bracketed word the closer is skipped in the bounds as
                    // well.
                    if ((curlyQuote && braceClosed) || (straightQuote && bracketClosed)) {
                        startOfToken++;
                        endExclusive++;
                    }
                    if (braceClosed) {
                        curlyQuote = false;
                        braceClosed = false;
                    }
                    if (bracketClosed) {
                        straightQuote = false;
                        bracketClosed = false;
                    }
                    // Measuring with the item's own typeface, italic inside braces, keeps the next
                    // token from overlapping or drifting.
                    if (item2 != null) {
                        this.paint.setTypeface(item2.typeface);
                    }
                    // A marked token is measured without its marker at the enlarged size, as
                    // addWord drew it, and the paint goes back to the element's size.
                    if (part.length() > 0) {
                        if (part.substring(0, 1).charAt(0) == '\u25BC') {
                            String rest = part.substring(1, part.length());
                            float markedSize = (float) Math.ceil(fmt.textSize * AppState.markedTextScale);
                            this.paint.setTextSize(markedSize);
                            point.x = this.paint.measureText(rest) + point.x;
                            this.paint.setTextSize(fmt.textSize);
                        } else {
                            point.x += this.paint.measureText(part);
                        }
                    } else {
                        point.x += this.paint.measureText(part);
                    }
                    // A space-like separator adds spaceWidth, and '|' adds nothing, joining its
                    // neighbours with no gap. A closing brace or bracket counts as a separator
                    // at the end of the line or before a space, which it then steps over.
                    if (ch == ' ' || ch == '|' || ch == '\u00A0' || ch == '\uc2a0' || ch == '\t' || ch == '}' || ch == ']') {
                        if ((ch != '}' && ch != ']') || pos >= ln.length() || ln.charAt(pos) == ' ') {
                            if (ch == '|') {
                                token = "";
                                startOfToken++;
                            } else {
                                token = "";
                                point.x += fmt.spaceWidth;
                                startOfToken++;
                            }
                        } else {
                            token = ln.substring(pos, pos + 1);
                        }
                    } else {
                        token = ln.substring(pos, pos + 1);
                    }
                    // Hyphens, colons, the dash token, left double quotes and em dashes become
                    // separate punctuation items at the current point, and x and the start move
                    // past them, so 'well-known' gives 'well', '-' and 'known'.
                    boolean quoteOrDash = false;
                    if (token.length() > 0 && (token.charAt(0) == '\u201C' || token.charAt(0) == '\u2014')) {
                        quoteOrDash = true;
                    }
                    if (token.equals("-") || token.equals(":") || token.equals(BookPage.dashToken) || quoteOrDash) {
                        addWord(token, point, curlyQuote, straightQuote, index, fmt.alwaysVisible, true);
                        if (token.length() > 0) {
                            String first = token.substring(0, 1);
                            if (first.charAt(0) == '\u25BC') {
                                point.x = this.paint.measureText(first) + point.x;
                            }
                        }
                        startOfToken = token.length() + startOfToken;
                        point.x = this.paint.measureText(token) + point.x;
                        token = "";
                    }
                    pos++;
                    endExclusive++;
                    // When this character was the line's last, any text left between the bounds,
                    // such as a trailing '.', is added here; if nothing is left addWord returns
                    // null and nothing is added.
                    if (pos == ln.length()) {
                        String tail = ln.substring(startOfToken, endExclusive);
                        WordItem item3 = addWord(tail, point, curlyQuote, straightQuote, index, fmt.alwaysVisible, false);
                        if (braceClosed) {
                            curlyQuote = false;
                            braceClosed = false;
                        }
                        if (bracketClosed) {
                            straightQuote = false;
                            bracketClosed = false;
                        }
                        startOfToken = tail.length() + startOfToken;
                        if (item3 != null) {
                            this.paint.setTypeface(item3.typeface);
                        }
                        point.x += this.paint.measureText(tail);
                    }
                    wasWord = false;
                }
                last = ch;
            }
            lineIndex++;
        }
    }

    /**
     * Splits a search phrase into tokens by rules close to layoutItem's, so they can be compared
     * with item texts one by one: words, single punctuation marks and dashes become tokens and
     * braces and brackets are dropped. Unlike layoutItem, every apostrophe counts as a word
     * character, and '|', left double quotes and em dashes get no special handling. 'Hi!' gives
     * 'Hi' and '!'; consecutive separators add empty tokens.
     */
    private static void splitWords(String query, ArrayList words) {
        boolean curlyQuote = false;
        boolean straightQuote = false;
        String token = "";
        int startOfToken = 0;
        int endExclusive = 0;
        int i = 0;
        while (i < query.length()) {
            char ch = query.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z') || ((ch >= '0' && ch <= '9') || ch == '\u2019' || ch == '\'' || ch == '\u00BE' || ch == '#' || ch == '\u00E9'))) {
                token = token.concat(query.substring(i, i + 1));
                i++;
                endExclusive++;
                if (i == query.length()) {
                    words.add(query.substring(startOfToken, endExclusive));
                    straightQuote = false;
                    curlyQuote = false;
                }
                continue;
            }
            // Braces and brackets are removed from the token bounds as in layoutItem.
            if (ch == '{') {
                startOfToken++;
                endExclusive++;
                i++;
                curlyQuote = true;
                continue;
            }
            if (ch == '}') {
                i++;
            } else {
                if (ch == '[') {
                    startOfToken++;
                    endExclusive++;
                    i++;
                    straightQuote = true;
                    continue;
                }
                if (ch == ']') {
                    i++;
                }
            }
            // Any other character ends the token and adds it, even when it is empty.
            String part = query.substring(startOfToken, endExclusive);
            words.add(part);
            startOfToken += part.length();
            // A closing brace or bracket has been stepped over as well.
            if ((curlyQuote && ch == '}') || (straightQuote && ch == ']')) {
                startOfToken++;
                endExclusive++;
            }
            // Separators and closers are skipped; any other character starts the next token, so a
            // trailing '!' ends up as its own token through the tail below.
            if (ch == ' ' || ch == '\u00A0' || ch == '\uc2a0' || ch == '\t' || ch == '}' || ch == ']') {
                startOfToken++;
                token = "";
            } else {
                token = query.substring(i, i + 1);
            }
            // A hyphen or the dash token is added on its own and skipped.
            if (token.equals("-") || token.equals(BookPage.dashToken)) {
                words.add(token);
                startOfToken = token.length() + startOfToken;
                token = "";
            }
            i++;
            endExclusive++;
            // At the end of the text whatever remains after the last cut, possibly empty, is
            // added.
            if (i == query.length()) {
                String tail = query.substring(startOfToken, endExclusive);
                words.add(tail);
                startOfToken = tail.length() + startOfToken;
                curlyQuote = false;
                straightQuote = false;
            }
        }
    }

    /**
     * Handles a tap on the word at wordRefs position index: plays its sound and starts a 30 ms
     * Timer animation on it, or on the whole word group it belongs to. Nothing happens while timed
     * narration is playing.
     */
    public final void highlightMatch(int index, BookActivity view) {
        if (!this.playing) {
            ArrayList wordIds = new ArrayList();
            wordIds.add(Integer.valueOf(index));
            WordItem word = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(index)).intValue());
            word.groupCenter = null;
            // Counts animations in flight across all items; the tap goes ahead only while that
            // total is 3 or less.
            int total = 0;
            for (int i = 0; i < this.wordItems.size(); i++) {
                total = ((WordItem) this.wordItems.get(i)).tapCount + total;
            }
            if (total <= 3) {
                // A repeated tap on a word still animating stops its timer, detaches its task and
                // gives back its count, so the new run replaces the old one.
                if (word.wordTimer != null) {
                    if (word.wordTask != null) {
                        word.wordTask.item = null;
                    }
                    word.tapCount--;
                    if (word.tapCount < 0) {
                        word.tapCount = 0;
                    }
                    word.wordTimer.cancel();
                }
                // The sound id is 'word_' plus the text without apostrophes, '$' or left double
                // quotes, lower-cased: "Don't" plays word_dont.
                String bareText = "";
                for (int i2 = 0; i2 < word.text.length(); i2++) {
                    char c = word.text.charAt(i2);
                    if (c != '\u2019' && c != '\'' && c != '$' && c != '\u201C') {
                        bareText = bareText.concat(word.text.substring(i2, i2 + 1));
                    }
                }
                String soundId = "word_".concat(bareText.toLowerCase());
                // instance is which occurrence of this text the tapped word is, counting wordRefs
                // positions up to and including index; the third 'the' on the page gives 3. It is
                // only counted when the page has word groups.
                int instance = 0;
                if (this.book.pageData.wordGroups.size() > 0) {
                    instance = 0;
                    for (int k = 0; k < index + 1; k++) {
                        if (((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(k)).intValue())).text.toLowerCase().equals(word.text.toLowerCase())) {
                            instance++;
                        }
                    }
                }
                // Each group entry: word,occurrence,sound[,first offset,last offset]
                boolean groupFound = false;
                for (int i3 = 0; i3 < this.book.pageData.wordGroups.size() && !groupFound; i3++) {
                    String[] data = ((String) this.book.pageData.wordGroups.get(i3)).split(",");
                    if (word.text.toLowerCase().equals(data[0].toLowerCase())) {
                        // A group entry applies only when this tap is its listed occurrence. With
                        // 'big,2,bigdog,0,1', tapping the second 'big' plays word_bigdog and
                        // lights that word and the next wordRefs position; without offsets only
                        // the word itself is lit. A non-numeric count or offset throws
                        // NumberFormatException.
                        int count = Integer.valueOf(data[1]);
                        int found = 0;
                        for (int k2 = 0; k2 < this.wordRefs.size(); k2++) {
                            int refIndex = (Integer) this.wordRefs.get(k2);
                            if (((WordItem) this.wordItems.get(refIndex)).text.toLowerCase().equals(data[0].toLowerCase()) && ++found == instance
                                    && found == count) {
                                wordIds.clear();
                                soundId = "word_".concat(data[2].toLowerCase());
                                int firstOffset;
                                int lastOffset;
                                if (data.length > 3) {
                                    firstOffset = Integer.valueOf(data[3]);
                                    lastOffset = Integer.valueOf(data[4]);
                                } else {
                                    firstOffset = 0;
                                    lastOffset = 0;
                                }
                                // Offsets are wordRefs positions relative to the matching word,
                                // first to last inclusive, and they replace the tapped index
                                // collected earlier.
                                for (; firstOffset < lastOffset + 1; firstOffset++) {
                                    wordIds.add(Integer.valueOf(k2 + firstOffset));
                                }
                                groupFound = true;
                                break;
                            }
                        }
                    }
                }
                // The sound starts before any animation does.
                SoundManager.playSound(soundId, AppState.wordVolume);
                int activeCount = 0;
                for (int i6 = 0; i6 < wordIds.size(); i6++) {
                    WordItem w = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(((Integer) wordIds.get(i6)).intValue())).intValue());
                    // Another word of the group still animating stops and takes back its count,
                    // as the tapped word did above.
                    if (w != word && w.wordTimer != null) {
                        w.wordTask.item = null;
                        w.tapCount = Math.max(0, w.tapCount - 1);
                        w.wordTimer.cancel();
                    }
                    // Each word gets a fresh Timer running its task every 30 ms from now, and its
                    // tap count goes up by one.
                    w.wordTimer = new Timer();
                    w.wordTask = new WordTimerTask(Objects.requireNonNull(w));
                    w.wordTask.period = 30L;
                    w.wordTask.item = w;
                    w.wordTask.frame = 0;
                    w.wordTask.rate = this.rate;
                    w.highlighted = true;
                    w.tapCount++;
                    w.wordTimer.schedule(w.wordTask, 0L, w.wordTask.period);
                    w.groupCenter = null;
                    activeCount++;
                }
                // For a group of two or more, every word scales about one shared point, the centre
                // of the box around their hit rectangles. The box starts with left and top at the
                // screen size and right and bottom at 0 so the words' rectangles replace them:
                // rectangles spanning x 10 to 50 and 60 to 100 give a centre x of 55.
                if (activeCount > 1 && activeCount == wordIds.size()) {
                    RectF groupBounds = new RectF();
                    groupBounds.left = (float) BookPage.screenWidth;
                    groupBounds.top = (float) BookPage.screenHeight;
                    PointF center = new PointF();
                    for (int i7 = 0; i7 < wordIds.size(); i7++) {
                        WordItem w2 = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(((Integer) wordIds.get(i7)).intValue())).intValue());
                        if (w2.hitRect.top < groupBounds.top) {
                            groupBounds.top = (float) w2.hitRect.top;
                        }
                        if (w2.hitRect.bottom > groupBounds.bottom) {
                            groupBounds.bottom = (float) w2.hitRect.bottom;
                        }
                        if (w2.hitRect.left < groupBounds.left) {
                            groupBounds.left = (float) w2.hitRect.left;
                        }
                        if (w2.hitRect.right > groupBounds.right) {
                            groupBounds.right = (float) w2.hitRect.right;
                        }
                        // Recomputed each pass; the value after the last word is the one used.
                        center.x = (groupBounds.right + groupBounds.left) / 2.0f;
                        center.y = (groupBounds.top + groupBounds.bottom) / 2.0f;
                    }
                    for (int i8 = 0; i8 < wordIds.size(); i8++) {
                        WordItem w3 = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(((Integer) wordIds.get(i8)).intValue())).intValue());
                        w3.groupCenter = new PointF();
                        w3.groupCenter.x = center.x;
                        w3.groupCenter.y = center.y;
                    }
                }
                this.needsInvalidate = true;
                view.invalidate();
            }
        }
    }

    /**
     * Copies the values into the renderer's own matrices, so later changes to the caller's objects
     * have no effect. layoutItem reads scaleMatrix for free image touch boxes, and draw reads it
     * every frame.
     */
    public final void setMatrices(Matrix scaleMatrix2, Matrix inverseMatrix2) {
        this.scaleMatrix.set(scaleMatrix2);
        this.inverseMatrix.set(inverseMatrix2);
    }

    /**
     * Lays out the page. For each element it builds a TextBlock with colours, frame, font metrics,
     * lines and their start points, or image paths and layout matrix, then calls layoutItem for
     * that same index before moving on. Finally it copies the timings, builds touchRegion and
     * resets playback state; pageScaleMatrix carries the x and y page scale for free images.
     */
    public final void init(BookActivity view, PageContext page, PointF pageScaleMatrix) {
        this.view = view;
        this.book = page;
        for (int i2 = 0; i2 < page.pageData.elements.size(); i2++) {
            ElementSpec element = (ElementSpec) page.pageData.elements.get(i2);
            TextBlock fmt = new TextBlock(this);
            fmt.rotation = element.rotation;
            fmt.alwaysVisible = element.alwaysVisible;
            if (fmt.alwaysVisible) {
                this.hasSelectableText = true;
            }
            if (!element.isImage) {
                String fontName = element.font.name;
                int fontIndex = 0;
                Typeface typeface;
                while (true) {
                    // typeface stays null when no loaded font has this name; loadFont then
                    // supplies it.
                    if (fontIndex >= AppState.fonts.size()) {
                        typeface = null;
                        break;
                    }
                    if (fontName.equals(((FontEntry) AppState.fonts.get(fontIndex)).name)) {
                        typeface = ((FontEntry) AppState.fonts.get(fontIndex)).typeface;
                        break;
                    }
                    fontIndex++;
                }
                if (fontIndex == AppState.fonts.size()) {
                    typeface = BookPage.loadFont(fontName);
                }
                // Added before layoutItem runs, so layoutItems index i2 matches the element index
                // that layoutItem and addWord read.
                this.layoutItems.add(fmt);
                fmt.color = Color.parseColor(element.color);
                fmt.highlightColor = Color.parseColor(element.highlightColor);
                fmt.strokeWidth = element.strokeWidth;
                fmt.strokeColor = element.strokeColor;
                fmt.textSize = element.textSize;
                fmt.horizontalScale = element.horizontalScale;
                // frame holds x, y, width, height: [100, 50, 200, 80] gives right 300, bottom 130
                // and centre (200, 90), the pivot for the element's rotation.
                fmt.frame = new Rect();
                fmt.frame.left = element.frame[0];
                fmt.frame.right = fmt.frame.left + element.frame[2];
                fmt.frame.top = element.frame[1];
                fmt.frame.bottom = fmt.frame.top + element.frame[3];
                fmt.center.x = ((float) fmt.frame.left) + (((float) (fmt.frame.right - fmt.frame.left)) / 2.0f);
                fmt.center.y = ((float) fmt.frame.top) + (((float) (fmt.frame.bottom - fmt.frame.top)) / 2.0f);
                // A fresh paint per element with this font and size; layoutItem measures with it
                // below, and draw uses whichever paint the last element left.
                this.paint = new Paint();
                this.paint.setAntiAlias(true);
                this.paint.setTypeface(typeface);
                this.paint.setTextSize(fmt.textSize);
                // spaceWidth is one space in this font, used for gaps between words and for bitmap
                // padding.
                fmt.spaceWidth = this.paint.measureText(" ", 0, 1);
                Paint.FontMetrics fm = this.paint.getFontMetrics();
                fmt.ascent = -fm.top;
                fmt.descent = fm.descent;
                fmt.ascentMetric = -fm.ascent;
                fmt.descentHeight = fm.bottom;
                fmt.lineHeight = ((-fm.ascent) - fm.top) / 2.0f + fm.descent;
                // A zero lineSpacing in the element means it is derived from the font metrics.
                if (element.lineSpacing == 0.0f) {
                    fmt.lineSpacing = ((-fm.ascent) - fm.top) / 2.0f + fm.descent + fm.leading;
                } else {
                    fmt.lineSpacing = element.lineSpacing;
                }
                float top = -fm.top;
                fmt.lineHeight = fm.bottom + top;
                // The final ascent and lineHeight come from glyph bounds, not font metrics: if 'A'
                // is 14 pixels tall and 'Ag' 18, ascent is 14, lineHeight 18 and descentHeight 4.
                Rect textBounds = new Rect();
                this.paint.getTextBounds("A", 0, 1, textBounds);
                fmt.ascent = (float) (textBounds.bottom - textBounds.top);
                this.paint.getTextBounds("Ag", 0, 2, textBounds);
                fmt.lineHeight = (float) (textBounds.bottom - textBounds.top);
                fmt.descentHeight = fmt.lineHeight - fmt.ascent;
                fmt.lines = new ArrayList();
                // Text starting with U+00BB (UTF-8 C2 BB) is a tally command
                byte[] appSpecial = element.text.substring(0, Math.min(1, element.text.length())).getBytes();
                if (appSpecial.length > 1 && appSpecial[0] == -62 && appSpecial[1] == -69) {
                    // The text after the marker is name:argument. tallyCount:key shows the tally
                    // count for key. tallyTotalsRewardSound compares the tally total with the
                    // first number of its list and shows the none text at 0, the all text at or
                    // above it and the some text otherwise, playing the matching tag, at volume 0
                    // for none. Other names keep the text after the marker.
                    String text = element.text.substring(1);
                    String[] parms = text.split(":");
                    if (parms[0].equals("tallyCount")) {
                        text = String.format("%d", Integer.valueOf(BookPage.tally.count(parms[1])));
                    } else if (parms[0].equals("tallyTotalsRewardSound")) {
                        String[] prizeIndexes = parms[1].split(",");
                        float volume;
                        if (BookPage.tally.total() == 0) {
                            text = AppState.tallyNoneText;
                            volume = 0.0f;
                        } else if (BookPage.tally.total() >= Integer.valueOf(prizeIndexes[0]).intValue()) {
                            this.lastTag = "tally_gotthemall";
                            text = AppState.tallyAllText;
                            volume = AppState.tallyAllVolume;
                        } else {
                            this.lastTag = "tally_gotsomeofthem";
                            text = AppState.tallySomeText;
                            volume = AppState.tallySomeVolume;
                        }
                        SoundManager.playIfIdle(this.lastTag, volume);
                    }
                    // If splitting finds no line but there is text, the whole text becomes one
                    // line; empty text gives no lines and so no items.
                    BookPage.splitLines(text, fmt.lines, "\n");
                    if (fmt.lines.size() == 0 && text.length() > 0) {
                        fmt.lines.add(text);
                    }
                } else {
                    BookPage.splitLines(element.text, fmt.lines, "\n");
                    if (fmt.lines.size() == 0 && element.text.length() > 0) {
                        fmt.lines.add(element.text);
                    }
                }
                if (fmt.lines.size() > 0) {
                    fmt.linePositions = new ArrayList();
                }
                // Each line loses one trailing space so alignment measures only visible text; a
                // line that is just one space is kept.
                for (int i4 = 0; i4 < fmt.lines.size(); i4++) {
                    PointF pos = new PointF();
                    fmt.linePositions.add(pos);
                    String line = (String) fmt.lines.get(i4);
                    int lastIndex = line.length() - 1;
                    if (lastIndex > 0 && line.charAt(lastIndex) == ' ') {
                        fmt.lines.set(i4, line.substring(0, lastIndex));
                    }
                }
                // Every line of a block gets the same start y, and layoutItem adds index times
                // lineSpacing. The final y is the frame's middle plus half the ascent minus half
                // the total line spacing: a frame from 0 to 100 with ascent 14, spacing 30 and two
                // lines puts the baselines at 42 and 72. Centred lines start at the frame's middle
                // minus half their width; right-aligned lines end at the frame's right edge.
                if (element.alignment.equals("center")) {
                    for (int j = 0; j < fmt.lines.size(); j++) {
                        fmt.origin.x = (((float) fmt.frame.left + ((float) fmt.frame.right)) / 2.0f) - (this.paint.measureText((String) fmt.lines.get(j), 0, ((String) fmt.lines.get(j)).length()) / 2.0f);
                        fmt.origin.y = ((float) fmt.frame.top) + ((((float) (fmt.frame.bottom - fmt.frame.top)) - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f) + (-(fmt.lineHeight / 2.0f)) + fmt.ascent;
                        float offset = (((float) (fmt.frame.bottom - fmt.frame.top)) - fmt.descentHeight - fmt.lineHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f;
                        fmt.origin.y = ((float) fmt.frame.bottom) - fmt.descentHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1))) - offset;
                        ((PointF) fmt.linePositions.get(j)).x = fmt.origin.x;
                        ((PointF) fmt.linePositions.get(j)).y = fmt.origin.y;
                    }
                } else if (element.alignment.equals("right")) {
                    for (int j2 = 0; j2 < fmt.lines.size(); j2++) {
                        fmt.origin.x = ((float) fmt.frame.right) - this.paint.measureText((String) fmt.lines.get(j2), 0, ((String) fmt.lines.get(j2)).length());
                        fmt.origin.y = ((float) fmt.frame.top) + ((((float) (fmt.frame.bottom - fmt.frame.top)) - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f) + (-(fmt.lineHeight / 2.0f)) + fmt.ascent;
                        float offset2 = (((float) (fmt.frame.bottom - fmt.frame.top)) - fmt.descentHeight - fmt.lineHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f;
                        fmt.origin.y = ((float) fmt.frame.bottom) - fmt.descentHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1))) - offset2;
                        ((PointF) fmt.linePositions.get(j2)).x = fmt.origin.x;
                        ((PointF) fmt.linePositions.get(j2)).y = fmt.origin.y;
                    }
                } else {
                    fmt.origin.x = (float) fmt.frame.left;
                    fmt.origin.y = ((float) fmt.frame.top) + ((((float) (fmt.frame.bottom - fmt.frame.top)) - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f) + (-(fmt.lineHeight / 2.0f)) + fmt.ascent;
                    float offset3 = (((float) (fmt.frame.bottom - fmt.frame.top)) - fmt.descentHeight - fmt.lineHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1)))) / 2.0f;
                    fmt.origin.y = ((float) fmt.frame.bottom) - fmt.descentHeight - (fmt.lineSpacing * ((float) (fmt.lines.size() - 1))) - offset3;
                    for (int j3 = 0; j3 < fmt.lines.size(); j3++) {
                        ((PointF) fmt.linePositions.get(j3)).x = fmt.origin.x;
                        ((PointF) fmt.linePositions.get(j3)).y = fmt.origin.y;
                    }
                }
            } else {
                // An image element records its file paths and transform; layoutMatrix stays the
                // identity for fixed images.
                fmt.isImage = true;
                fmt.imageName = element.text;
                fmt.imagePath = element.imagePath;
                fmt.highlightImagePath = element.highlightImagePath;
                fmt.layoutMatrix = new Matrix();
                fmt.transform = new ElementTransform();
                fmt.transform.set(element.transformData);
                fmt.fixedLayout = element.fixedLayout;
                if (!fmt.fixedLayout) {
                    this.hasSpriteItems = true;
                }
                if (!fmt.fixedLayout) {
                    // For a free image, goalMatrix scales by the element scale times the page
                    // scale about the screen centre, then shifts by the element offset plus a term
                    // that grows with the scale; layoutMatrix is its inverse, to which scaleMatrix
                    // is appended later.
                    Matrix goalMatrix = new Matrix();
                    goalMatrix.postScale(element.scale.x * pageScaleMatrix.x, element.scale.y * pageScaleMatrix.y, ((float) BookPage.screenWidth) / 2.0f, ((float) BookPage.screenHeight) / 2.0f);
                    goalMatrix.postTranslate(((element.scale.x * pageScaleMatrix.x) - 1.0f) * BookPage.screenWidth / 2.0f + element.offset.x, ((element.scale.y * pageScaleMatrix.y) - 1.0f) * BookPage.screenHeight / 2.0f + element.offset.y);
                    goalMatrix.invert(fmt.layoutMatrix);
                }
                this.layoutItems.add(fmt);
                // A paint exists even on a page of only images, so draw still paints them.
                this.paint = new Paint();
            }
            layoutItem(i2);
        }
        // The timings go into the renderer's own list, which release empties without touching
        // pageData's list.
        this.timings = new ArrayList();
        for (int i6 = 0; i6 < page.pageData.wordTimings.size(); i6++) {
            this.timings.add(page.pageData.wordTimings.get(i6));
        }
        for (int i8 = 0; i8 < this.timings.size(); i8++) {
            this.timings.set(i8, this.timings.get(i8));
        }
        for (int i9 = 0; i9 < this.wordItems.size(); i9++) {
            this.touchRegion.op(((WordItem) this.wordItems.get(i9)).hitRect, Region.Op.UNION);
        }
        this.elapsed = 0.0f;
        this.pageIndex = 0;
        this.wordIndex = 0;
        this.playing = false;
        this.elapsedMs = 0;
    }

    /**
     * Removes each given value from selectedWords. The list is raw, so remove receives an Object
     * and deletes the first element equal to that Integer rather than the element at that
     * position; each value removes at most one entry, and values not present are ignored.
     */
    public final void removeFromSelection(List indexes) {
        for (int i = 0; i < indexes.size(); i++) {
            for (int j = 0; j < this.selectedWords.size(); j++) {
                if (this.selectedWords.get(j).equals(indexes.get(i))) {
                    this.selectedWords.remove(indexes.get(i));
                    break;
                }
            }
        }
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    /**
     * Advances and paints one frame. When hidden is false it updates fade alpha, auto-play and the
     * reset flag; when hidden, only alwaysVisible items are painted and those timings stand still,
     * though narration highlighting still advances. Items are painted in wordItems order, then, if
     * selectAll, the selected ones enlarged on top. Returns true while the caller should keep
     * drawing.
     */
    public final boolean draw(float deltaMs, Canvas canvas, boolean selectAll, boolean hidden) {
        if (!hidden) {
            // After startTimers a fully visible page fades out over AppState.fadeDuration of
            // wall-clock time: with a 500 ms fade, 250 ms in gives alpha 127. The alpha uses the
            // time summed before this frame's gap is added.
            if (this.started && this.fullyVisible) {
                if (this.firstFrame) {
                    this.firstFrame = false;
                    this.lastFrameMs = System.currentTimeMillis();
                    this.nowMs = this.lastFrameMs;
                }
                if (this.accumulatedMs > AppState.fadeDuration) {
                    this.alpha = 0;
                } else {
                    this.alpha = (int) (255.0f * (1.0f - (((float) this.accumulatedMs) / AppState.fadeDuration)));
                }
                this.nowMs = System.currentTimeMillis();
                this.accumulatedMs += this.nowMs - this.lastFrameMs;
                this.lastFrameMs = this.nowMs;
            } else if (this.fadingIn) {
                if (this.book.pageData.fadeIn == 0.0f || this.elapsedMs > AppState.fadeDuration) {
                    this.alpha = 255;
                } else {
                    this.alpha = (int) (255.0f * (((float) this.elapsedMs) / AppState.fadeDuration));
                }
            }
            if (this.alpha >= 255) {
                this.fadingIn = false;
                this.fullyVisible = true;
            }
            // In any read mode but READMODE_READMYSELF, playback waits AppState.autoPlayDelay of
            // elapsedMs and then starts once; autoScrollDone keeps it from starting again until
            // restart.
            if (BookPage.readMode != ReadMode.READMODE_READMYSELF && !this.autoScrollDone) {
                this.autoPaused = true;
            }
            if (BookPage.readMode != ReadMode.READMODE_READMYSELF && this.elapsedMs > AppState.autoPlayDelay && !this.autoScrollDone) {
                this.autoPaused = false;
                this.autoScrollDone = true;
                startPlayback();
            }
            if (this.alpha < 0) {
                this.alpha = 0;
            }
            if (this.alpha == 0) {
                this.fullyVisible = false;
            }
            // elapsedMs grows after the checks above, so they see the total up to the previous
            // frame.
            this.elapsedMs = (long) (this.elapsedMs + deltaMs);
            if (this.resetPending) {
                this.resetPending = false;
                this.playing = false;
            }
        }
        // Paint is null only after release; nothing is drawn then.
        if (this.paint == null) {
            return false;
        }
        this.paint.setAntiAlias(false);
        this.paint.setColorFilter(AppState.colorFilter);
        if (this.playing) {
            // elapsed is kept in seconds while deltaMs is in milliseconds.
            if (this.restartFlag) {
                deltaMs = 0.0f;
                this.restartFlag = false;
            }
            this.elapsed += deltaMs / 1000.0f;
            // A word starts when elapsed passes its timing. The last timing is never a word start:
            // reaching it ends timed playback.
            if (this.elapsed > ((Float) this.timings.get(this.wordIndex)).floatValue()) {
                boolean bulk = true;
                // Playback stays on while any word still has a phrase timer and a vertical scale
                // other than 1. Once none does, the phrase timers stop, auto-play is told playback
                // finished, and the background sound plays if its name is longer than 8
                // characters, sound is enabled and the page is not muted.
                if (this.wordIndex > this.wordRefs.size() - 1 || this.wordIndex >= this.timings.size() - 1) {
                    this.playing = false;
                    for (int i = 0; i < this.wordRefs.size(); i++) {
                        WordItem word = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i)).intValue());
                        if (word.phraseTimer != null && word.scale.y != 1.0f) {
                            this.playing = true;
                            break;
                        }
                    }
                    if (!this.playing) {
                        for (int i2 = 0; i2 < this.wordRefs.size(); i2++) {
                            WordItem word2 = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i2)).intValue());
                            if (word2.phraseTask != null) {
                                word2.phraseTask.item = null;
                            }
                            if (word2.phraseTimer != null) {
                                word2.phraseTimer.cancel();
                            }
                        }
                        if (BookPage.readMode == ReadMode.READMODE_AUTOPLAY) {
                            this.view.onPlaybackFinished(false);
                        }
                    }
                    if (!this.playing && !this.muted && AppState.backgroundSoundEnabled) {
                        if (this.book.backgroundSound != null) {
                            if (this.book.backgroundSound.length() > 8) {
                                SoundManager.getInstance();
                                SoundManager.playSound(this.book.backgroundSound, AppState.backgroundVolume);
                            }
                        }
                    }
                } else {
                    // Words sharing the same start time are highlighted together
                    while (bulk) {
                        // Each word takes the highlight colour and a fresh phrase task, replacing
                        // one left from before. Its duration runs to the next different start time
                        // plus highlightExtraMs: with timings 1.0, 1.0 and 1.6 seconds the first
                        // two words both get 600 ms plus that extra.
                        WordItem word3 = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(this.wordIndex)).intValue());
                        word3.color = this.highlightColor;
                        if (word3.phraseTimer != null) {
                            if (word3.phraseTask != null) {
                                word3.phraseTask.item = null;
                            }
                            word3.phraseTimer.cancel();
                        }
                        word3.highlighted = true;
                        word3.phraseTimer = new Timer();
                        word3.phraseTask = new PhraseTimerTask(Objects.requireNonNull(word3));
                        word3.phraseTask.period = 30;
                        word3.phraseTask.item = word3;
                        word3.phraseTask.frame = 0;
                        word3.phraseTask.rate = this.rate;
                        word3.phraseTask.startTime = System.currentTimeMillis();
                        int nextIndex = this.wordIndex + 1;
                        while (nextIndex < this.wordRefs.size() && ((Float) this.timings.get(nextIndex)).floatValue() == ((Float) this.timings.get(this.wordIndex)).floatValue()) {
                            nextIndex++;
                        }
                        word3.phraseTask.duration = (long) ((((Float) this.timings.get(nextIndex)).floatValue() - ((Float) this.timings.get(this.wordIndex)).floatValue()) * 1000.0f) + AppState.highlightExtraMs;
                        word3.phraseTimer.schedule(word3.phraseTask, 0, word3.phraseTask.period);
                        this.wordIndex++;
                        // Continues with the next word only while it shares this start time and is
                        // not the final timing.
                        bulk = this.wordIndex < this.timings.size() - 1 && ((Float) this.timings.get(this.wordIndex)).floatValue() == ((Float) this.timings.get(this.wordIndex - 1)).floatValue();
                    }
                }
            } else if (this.elapsed > this.totalDuration / 1000.0f) {
                this.playing = false;
                for (int i3 = 0; i3 < this.wordRefs.size(); i3++) {
                    WordItem word4 = (WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i3)).intValue());
                    if (word4.phraseTask != null) {
                        word4.phraseTask.item = null;
                    }
                    if (word4.phraseTimer != null) {
                        word4.phraseTimer.cancel();
                    }
                    word4.scale.x = 1.0f;
                    word4.scale.y = 1.0f;
                    word4.highlighted = false;
                    word4.groupCenter = null;
                }
                if (BookPage.readMode == ReadMode.READMODE_AUTOPLAY) {
                    this.view.onPlaybackFinished(false);
                }
                if (!this.muted && AppState.backgroundSoundEnabled && this.book.backgroundSound != null && this.book.backgroundSound.length() > 8) {
                    SoundManager.getInstance();
                    SoundManager.playSound(this.book.backgroundSound, AppState.backgroundVolume);
                }
            }
        }
        // The canvas's starting matrix is kept and set again before items are drawn, because the
        // selected-text pass replaces the canvas matrix.
        Matrix tmpMatrix = new Matrix();
        tmpMatrix.set(canvas.getMatrix());
        this.paint.setAlpha(this.alpha);
        this.paint.setFilterBitmap(true);
        for (int i4 = 0; i4 < this.wordItems.size(); i4++) {
            WordItem word5 = (WordItem) this.wordItems.get(i4);
            // While hidden only alwaysVisible items are drawn; those are always drawn fully
            // opaque, with the page alpha restored after each.
            if (!word5.alwaysVisible && hidden) {
                continue;
            }
            if (word5.alwaysVisible) {
                this.paint.setAlpha(255);
            }
            if (!word5.isImage) {
                this.paint.setFilterBitmap(true);
                canvas.setMatrix(tmpMatrix);
                // Text is placed at its rounded origin, stretched by horizontalScale times its
                // animated scale about its group's shared centre or near its own bitmap centre,
                // then rotated about the element's centre.
                Matrix animMatrix = new Matrix();
                animMatrix.postTranslate((float) Math.round(word5.origin.x), (float) Math.round(word5.origin.y));
                if (word5.groupCenter != null) {
                    animMatrix.postScale(word5.horizontalScale * word5.scale.x, word5.scale.y, word5.groupCenter.x, word5.groupCenter.y);
                } else {
                    animMatrix.postScale(word5.horizontalScale * word5.scale.x, word5.scale.y, word5.origin.x + (((float) word5.bitmap.getWidth()) / 2.0f), (word5.scale.y + word5.origin.y) + (((float) word5.bitmap.getHeight()) / 2.0f));
                }
                // A rotation within 0.1 of zero is stored back as 0.1.
                if (Math.abs(word5.rotation) < 0.1f) {
                    word5.rotation = 0.1f;
                }
                animMatrix.postRotate(word5.rotation, word5.rotationCenter.x, word5.rotationCenter.y);
                // A highlighted word draws its highlight bitmap and asks for another frame through
                // needsInvalidate.
                if (word5.highlighted) {
                    canvas.drawBitmap(word5.highlightBitmap, animMatrix, this.paint);
                    this.needsInvalidate = true;
                } else if (word5.bitmap != null) {
                    canvas.drawBitmap(word5.bitmap, animMatrix, this.paint);
                }
            } else {
                // An image shows its highlight bitmap while highlighted and is skipped when the
                // bitmap to show is missing.
                Bitmap spBmp = word5.highlighted ? word5.highlightBitmap : word5.bitmap;
                if (spBmp == null) {
                    continue;
                }
                // Selected images are drawn enlarged in the pass below
                boolean isSelected = false;
                if (selectAll) {
                    for (int i5 = 0; i5 < this.selectedWords.size(); i5++) {
                        if (((WordItem) this.wordItems.get(((Integer) this.selectedWords.get(i5)).intValue())) == word5) {
                            isSelected = true;
                            break;
                        }
                    }
                }
                if (isSelected) {
                    continue;
                }
                // Fixed images are scaled from bitmap size to transform size, moved to their
                // position, then animated and rotated about their own centre; in a group they
                // rotate about their own centre and take the animated scale last, about the shared
                // centre.
                if (word5.fixedLayout) {
                    canvas.setMatrix(tmpMatrix);
                    Matrix animMatrix2 = new Matrix();
                    if (word5.groupCenter != null) {
                        animMatrix2.preScale(word5.imageScale.x, word5.imageScale.y);
                        float x = word5.transform.position.x;
                        float y = word5.transform.position.y;
                        animMatrix2.postTranslate(x, y);
                        animMatrix2.postRotate(word5.rotation, x + ((((float) spBmp.getWidth()) * word5.imageScale.x) / 2.0f), y + ((((float) spBmp.getHeight()) * word5.imageScale.y) / 2.0f));
                        animMatrix2.postScale(word5.scale.x, word5.scale.y, word5.groupCenter.x, word5.groupCenter.y);
                    } else {
                        animMatrix2.preScale(word5.imageScale.x, word5.imageScale.y);
                        float x2 = word5.transform.position.x;
                        float y2 = word5.transform.position.y;
                        animMatrix2.postTranslate(x2, y2);
                        animMatrix2.postScale(word5.scale.x, word5.scale.y, x2 + ((((float) spBmp.getWidth()) * word5.imageScale.x) / 2.0f), y2 + ((((float) spBmp.getHeight()) * word5.imageScale.y) / 2.0f));
                        animMatrix2.postRotate(word5.rotation, x2 + ((((float) spBmp.getWidth()) * word5.imageScale.x) / 2.0f), y2 + ((((float) spBmp.getHeight()) * word5.imageScale.y) / 2.0f));
                    }
                    canvas.drawBitmap(spBmp, animMatrix2, this.paint);
                } else {
                    int paintAlpha2 = this.paint.getAlpha();
                    this.paint.setAlpha(255);
                    Rect src = new Rect();
                    RectF boundsF = new RectF();
                    word5.workMatrix.set(word5.layoutMatrix);
                    word5.workMatrix.postConcat(this.scaleMatrix);
                    float[] src2 = new float[2];
                    float[] dest = new float[2];
                    src2[0] = word5.transform.anchor.x;
                    src2[1] = word5.transform.anchor.y;
                    dest[0] = word5.transform.position.x;
                    dest[1] = word5.transform.position.y;
                    word5.workMatrix.mapPoints(dest);
                    word5.workMatrix.mapPoints(src2);
                    src.left = 0;
                    src.top = 0;
                    src.right = spBmp.getWidth();
                    src.bottom = spBmp.getHeight();
                    boundsF.left = (float) ((int) src2[0]);
                    boundsF.top = (float) ((int) src2[1]);
                    boundsF.right = (float) ((int) dest[0]);
                    boundsF.bottom = (float) ((int) dest[1]);
                    float w = boundsF.right - boundsF.left;
                    float h = boundsF.bottom - boundsF.top;
                    boundsF.left -= (w * (word5.scale.x - 1.0f)) / 2.0f;
                    boundsF.right += (w * (word5.scale.x - 1.0f)) / 2.0f;
                    boundsF.top -= (h * (word5.scale.y - 1.0f)) / 2.0f;
                    boundsF.bottom += (h * (word5.scale.y - 1.0f)) / 2.0f;
                    canvas.drawBitmap(spBmp, src, boundsF, this.paint);
                    this.paint.setAlpha(paintAlpha2);
                }
            }
            if (word5.alwaysVisible) {
                this.paint.setAlpha(this.alpha);
            }
        }
        // Selected items are drawn last so they sit above the rest, using their highlight bitmaps
        // enlarged by the zoom settings.
        if (selectAll && this.selectedWords.size() <= this.wordItems.size()) {
            canvas.setMatrix(tmpMatrix);
            this.paint.setAlpha(this.alpha);
            int i6 = 0;
            while (i6 < this.selectedWords.size()) {
                WordItem word6 = (WordItem) this.wordItems.get(((Integer) this.selectedWords.get(i6)).intValue());
                if (word6.alwaysVisible) {
                    this.paint.setAlpha(255);
                }
                // As in the first pass, an image without its bitmap is skipped.
                if (word6.isImage && word6.highlightBitmap != null) {
                    if (word6.fixedLayout) {
                        Bitmap spBmp2 = word6.highlightBitmap;
                        canvas.setMatrix(tmpMatrix);
                        Matrix animMatrix3 = new Matrix();
                        float zoomX;
                        float zoomY;
                        // Fixed images use the large zoom when AppState.useLargeZoom is set; free
                        // images and text always use zoomX and zoomY.
                        if (AppState.useLargeZoom) {
                            zoomX = AppState.largeZoomX;
                            zoomY = AppState.largeZoomY;
                        } else {
                            zoomX = AppState.zoomX;
                            zoomY = AppState.zoomY;
                        }
                        float y;
                        float x;
                        if (word6.groupCenter != null) {
                            animMatrix3.preScale(word6.imageScale.x, word6.imageScale.y);
                            x = word6.transform.position.x;
                            y = word6.transform.position.y;
                            animMatrix3.postTranslate(x, y);
                            animMatrix3.postScale(zoomX, zoomY, word6.groupCenter.x, word6.groupCenter.y);
                        } else {
                            animMatrix3.preScale(word6.imageScale.x, word6.imageScale.y);
                            x = word6.transform.position.x;
                            y = word6.transform.position.y;
                            animMatrix3.postTranslate(x, y);
                            animMatrix3.postScale(zoomX, zoomY, x + ((((float) spBmp2.getWidth()) * word6.imageScale.x) / 2.0f), y + ((((float) spBmp2.getHeight()) * word6.imageScale.y) / 2.0f));
                        }
                        float[] values = new float[9];
                        animMatrix3.getValues(values);
                        animMatrix3.postRotate(word6.rotation, x + ((((float) spBmp2.getWidth()) * word6.imageScale.x) / 2.0f), y + ((((float) spBmp2.getHeight()) * word6.imageScale.y) / 2.0f));
                        canvas.drawBitmap(spBmp2, animMatrix3, this.paint);
                    } else {
                        int paintAlpha3 = this.paint.getAlpha();
                        this.paint.setAlpha(255);
                        Rect src3 = new Rect();
                        RectF boundsF2 = new RectF();
                        word6.workMatrix.set(word6.layoutMatrix);
                        word6.workMatrix.postConcat(this.scaleMatrix);
                        float[] src4 = new float[2];
                        float[] dest2 = new float[2];
                        src4[0] = word6.transform.anchor.x;
                        src4[1] = word6.transform.anchor.y;
                        dest2[0] = word6.transform.position.x;
                        dest2[1] = word6.transform.position.y;
                        word6.workMatrix.mapPoints(dest2);
                        word6.workMatrix.mapPoints(src4);
                        src3.left = 0;
                        src3.top = 0;
                        src3.right = word6.highlightBitmap.getWidth();
                        src3.bottom = word6.highlightBitmap.getHeight();
                        boundsF2.left = (float) ((int) src4[0]);
                        boundsF2.top = (float) ((int) src4[1]);
                        boundsF2.right = (float) ((int) dest2[0]);
                        boundsF2.bottom = (float) ((int) dest2[1]);
                        float w2 = boundsF2.right - boundsF2.left;
                        float h2 = boundsF2.bottom - boundsF2.top;
                        boundsF2.left -= (w2 * (AppState.zoomX - 1.0f)) / 2.0f;
                        boundsF2.right += (w2 * (AppState.zoomX - 1.0f)) / 2.0f;
                        boundsF2.top -= (h2 * (AppState.zoomY - 1.0f)) / 2.0f;
                        boundsF2.bottom += (h2 * (AppState.zoomY - 1.0f)) / 2.0f;
                        canvas.drawBitmap(word6.highlightBitmap, src3, boundsF2, this.paint);
                        this.paint.setAlpha(paintAlpha3);
                    }
                } else if (!word6.isImage) {
                    // Text is zoomed about its centre by moving the origin back by half the
                    // growth: width 60 with zoom 1.5 and horizontal scale 1 shifts it 15 to the
                    // left. The canvas matrix becomes the starting one combined with this
                    // transform, and the bitmap is drawn at 0,0.
                    Matrix animMatrix4 = new Matrix();
                    Matrix canvasMatrix = new Matrix(tmpMatrix);
                    animMatrix4.preScale(word6.horizontalScale * AppState.zoomX, AppState.zoomY);
                    animMatrix4.postTranslate(word6.origin.x - (((word6.horizontalScale * AppState.zoomX) - 1.0f) * word6.width) / 2.0f, word6.origin.y - (((AppState.zoomY - 1.0f) * word6.lineHeight) / 2.0f));
                    animMatrix4.postRotate(word6.rotation, word6.rotationCenter.x, word6.rotationCenter.y);
                    canvasMatrix.preConcat(animMatrix4);
                    canvas.setMatrix(canvasMatrix);
                    canvas.drawBitmap(word6.highlightBitmap, 0.0f, 0.0f, this.paint);
                }
                if (word6.alwaysVisible) {
                    this.paint.setAlpha(this.alpha);
                }
                i6++;
            }
        }
        // The caller keeps drawing while narration plays or, in auto-play, until the book status
        // is finished.
        return this.playing || (BookPage.readMode == ReadMode.READMODE_AUTOPLAY && !this.book.status.finished);
    }

    /**
     * Searches the page for the phrase in queryWord.label, comparing its tokens with consecutive
     * items and ignoring case. Each match's wordItems indexes are appended to selectedWords, which
     * is not cleared first, and to matchedWords, which is. The index-th match, counting from 1,
     * sets the offset and font the getters report. Returns whether anything matched.
     */
    public final boolean findQuery(WordParticle queryWord, int index) {
        ArrayList queryWords = new ArrayList();
        splitWords(queryWord.label, queryWords);
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        // Defaults kept when the requested match is not found: offset 0,0 and the page's default
        // font.
        this.highlightFont = this.book.pageData.defaultFont.typeface;
        this.matchedWords.clear();
        int foundCount = 0;
        for (int pass = 0; pass < 2; pass++) {
            // The second pass, reached only when the first matched nothing, retries without a
            // final '!' or '?' token; if the phrase ends otherwise it is skipped.
            if (pass == 1) {
                String lastItem = (String) queryWords.get(queryWords.size() - 1);
                if (!lastItem.equals("!") && !lastItem.equals("?")) {
                    continue;
                }
                queryWords.remove(queryWords.size() - 1);
            }
            for (int i = 0; i < this.wordItems.size(); i++) {
                // Only items with a normal bitmap can start a match.
                if (((WordItem) this.wordItems.get(i)).bitmap != null) {
                    int phraseSize = 0;
                    int j = 0;
                    while (true) {
                        boolean matched;
                        if (j < queryWords.size() && i + phraseSize < this.wordItems.size()) {
                            String itemText = ((WordItem) this.wordItems.get(i + phraseSize)).text;
                            // A hyphen on the page is passed over when the query has no hyphen at
                            // that point; it still counts in phraseSize, so it is selected along
                            // with the words around it.
                            if (itemText.equals("-") && !((String) queryWords.get(j)).equals("-")) {
                                phraseSize++;
                                continue;
                            }
                            // A difference of 8178 is a typographic apostrophe against a straight one
                            if (itemText.compareToIgnoreCase((String) queryWords.get(j)) == 8178) {
                                // The query's straight apostrophes are rewritten to the page's
                                // character at the same place and saved into the list, so this
                                // comparison and later ones match exactly.
                                String token = (String) queryWords.get(j);
                                int k = 0;
                                while (k < token.length()) {
                                    if (token.charAt(k) == '\'') {
                                        token = token.replace('\'', itemText.charAt(k));
                                        queryWords.set(j, token);
                                    }
                                    k++;
                                }
                            }
                            if (itemText.compareToIgnoreCase((String) queryWords.get(j)) == 0) {
                                phraseSize++;
                                j++;
                                continue;
                            }
                            matched = false;
                        } else {
                            // A match is the whole query, of one token or more; the page may
                            // have run out first.
                            matched = j > 0 && j == queryWords.size();
                        }
                        if (matched) {
                            // The pass counter doubles as the index here, which ends the outer loop after a match
                            for (pass = 0; pass < phraseSize; pass++) {
                                this.selectedWords.add(Integer.valueOf(i + pass));
                                this.matchedWords.add(Integer.valueOf(i + pass));
                            }
                            // Every match is selected, but only the index-th one reports its
                            // position and typeface.
                            if (++foundCount == index) {
                                this.offsetX = ((WordItem) this.wordItems.get(i)).position.x;
                                this.offsetY = ((WordItem) this.wordItems.get(i)).position.y;
                                this.highlightFont = ((WordItem) this.wordItems.get(i)).typeface;
                            }
                            // Resume just past the match, with the loop's own increment. A
                            // two-token match at 4 resumes at 6.
                            i = phraseSize + i - 1;
                        }
                        break;
                    }
                }
            }
        }
        return foundCount > 0;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final float getOffsetY() {
        return this.offsetY;
    }

    public final Typeface getHighlightFont() {
        return this.highlightFont;
    }

    /**
     * Arms the fade-out in draw: the next frame records the clock, and once the page is fully
     * visible its alpha falls over fadeDuration; elapsedMs also starts over.
     */
    public final void startTimers() {
        this.started = true;
        this.elapsedMs = 0;
        this.accumulatedMs = 0;
        this.firstFrame = true;
    }

    /**
     * Length of the page's narration file as SoundManager reports it.
     */
    public final float getDuration() {
        return SoundManager.getResourceDuration(this.book.pageData.narrationFile);
    }

    /**
     * Starts timed narration from the first word, returning false only when a start is already in
     * progress. With no timings, auto-play is told at once that playback finished. The counters
     * reset in every other case, with restartFlag set so the first frame adds no time.
     */
    public final boolean startPlayback() {
        if (this.starting) {
            return false;
        }
        this.starting = true;
        if (this.timings.size() == 0) {
            if (BookPage.readMode == ReadMode.READMODE_AUTOPLAY) {
                this.view.onPlaybackFinished(true);
            } else {
                this.starting = false;
            }
            return true;
        }
        SoundManager.getInstance();
        // Narration is loaded and playback turned on only when no sound is playing and the page is
        // not muted; otherwise playing keeps its value.
        if (!SoundManager.isPlaying() && !this.muted) {
            SoundManager.getInstance();
            this.totalDuration = SoundManager.loadSound(this.book.pageData.narrationFile, AppState.narrationVolume, 2);
            SoundManager.getInstance();
            SoundManager.resumeAll();
            // 1500 ms of margin past the narration's length before draw's fallback stops playback.
            this.totalDuration += 1500.0f;
            this.playing = true;
        }
        this.pageIndex = 0;
        this.elapsed = 0.0f;
        this.wordIndex = 0;
        this.restartFlag = true;
        this.starting = false;
        this.animating = true;
        return true;
    }

    /**
     * Stops playback and returns every item to the page's text colour, fill style, scale 1 and
     * unhighlighted, fading out any playing sound and clearing selection and matches. Only phrase
     * timers are cancelled; tap animations keep their timers. resetPending makes the next unhidden
     * draw clear playing again.
     */
    public final void reset() {
        this.pageIndex = 0;
        this.elapsed = 0.0f;
        this.wordIndex = 0;
        SoundManager.getInstance();
        if (SoundManager.isPlaying()) {
            SoundManager.getInstance();
            SoundManager.fadeOutAll();
        }
        this.resetPending = true;
        this.playing = false;
        for (int i = 0; i < this.wordItems.size(); i++) {
            WordItem item = (WordItem) this.wordItems.get(i);
            item.color = Color.parseColor(this.book.pageData.textColor);
            item.style = Paint.Style.FILL;
            if (item.phraseTimer != null) {
                item.phraseTimer.cancel();
            }
            item.scale.y = 1.0f;
            item.scale.x = 1.0f;
            item.highlighted = false;
        }
        this.selectedWords.clear();
        this.matchedWords.clear();
        this.animating = false;
    }

    /**
     * Re-arms auto-play and the fade-in for another showing of the page: elapsedMs starts over and
     * draw starts playback again after the delay.
     */
    public final void restart() {
        this.elapsedMs = 0;
        this.autoPaused = true;
        this.autoScrollDone = false;
    }

    /**
     * Frees the page. Tasks of word items are flagged cancelled first, through wordRefs, then the
     * timers of all items are cancelled, bitmaps recycled and every list and reference nulled. No
     * method of this object should be called afterwards.
     */
    public final void release() {
        this.paint = null;
        this.bounds = null;
        if (this.wordRefs != null) {
            for (int i6 = 0; i6 < this.wordRefs.size(); i6++) {
                if (((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).phraseTimer != null && ((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).phraseTask != null) {
                    ((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).phraseTask.cancelled = true;
                }
                if (((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).wordTimer != null && ((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).wordTask != null) {
                    ((WordItem) this.wordItems.get(((Integer) this.wordRefs.get(i6)).intValue())).wordTask.cancelled = true;
                }
            }
        }
        // This loop covers every item, word or not, while the flags above reach only wordRefs
        // items.
        for (int i7 = 0; i7 < this.wordItems.size(); i7++) {
            WordItem word = (WordItem) this.wordItems.get(i7);
            if (word.phraseTimer != null) {
                word.phraseTimer.cancel();
            }
            if (word.wordTimer != null) {
                word.wordTimer.cancel();
            }
        }
        for (int i8 = 0; i8 < this.wordItems.size(); i8++) {
            WordItem word = (WordItem) this.wordItems.get(i8);
            word.position = null;
            word.origin = null;
            word.rotationCenter = null;
            word.scale = null;
            // A recycled bitmap frees its pixel memory and can no longer be drawn.
            if (word.bitmap != null) {
                word.bitmap.recycle();
            }
            word.bitmap = null;
            if (word.highlightBitmap != null) {
                word.highlightBitmap.recycle();
            }
            word.highlightBitmap = null;
            word.bounds = null;
            word.hitRect = null;
            word.layoutMatrix = null;
            word.workMatrix = null;
            word.transform = null;
            word.imageScale = null;
            word.groupCenter = null;
            this.wordItems.set(i8, null);
        }
        this.wordItems.clear();
        this.wordItems = null;
        for (int i10 = 0; i10 < this.wordRefs.size(); i10++) {
            this.wordRefs.set(i10, null);
        }
        this.wordRefs.clear();
        this.wordRefs = null;
        for (int i11 = 0; i11 < this.selectedWords.size(); i11++) {
            this.selectedWords.set(i11, null);
        }
        this.selectedWords.clear();
        this.selectedWords = null;
        for (int i12 = 0; i12 < this.matchedWords.size(); i12++) {
            this.matchedWords.set(i12, null);
        }
        this.matchedWords.clear();
        this.matchedWords = null;
        for (int i13 = 0; i13 < this.timings.size(); i13++) {
            this.timings.set(i13, null);
        }
        this.timings.clear();
        this.timings = null;
        if (this.pendingItems != null) {
            for (int i14 = 0; i14 < this.pendingItems.size(); i14++) {
                this.pendingItems.set(i14, null);
            }
            this.pendingItems.clear();
            this.pendingItems = null;
        }
        this.touchRegion = null;
        for (int i15 = 0; i15 < this.layoutItems.size(); i15++) {
            TextBlock block = (TextBlock) this.layoutItems.get(i15);
            block.frame = null;
            block.origin = null;
            block.center = null;
            if (block.lines != null) {
                for (int i16 = 0; i16 < block.lines.size(); i16++) {
                    block.lines.set(i16, null);
                    block.linePositions.set(i16, null);
                }
                block.lines.clear();
                block.linePositions.clear();
            }
            block.lines = null;
            block.linePositions = null;
            block.layoutMatrix = null;
            block.transform = null;
            this.layoutItems.set(i15, null);
        }
        this.layoutItems.clear();
        this.layoutItems = null;
        this.view = null;
        this.book = null;
        this.scaleMatrix = null;
        this.inverseMatrix = null;
    }
}
