/*
 * Draws one story page each frame: the white page, then the PageRenderer's content, then the word
 * particles flying from tapped pictures, then the turn-in step. onDraw always calls invalidate, so
 * frames run without stop until release. Touches are ignored while the turn-in locks the view or
 * while the story dialog is open. A short touch is mapped back into book coordinates and
 * hit-tested against the picture text items first and the words second. A long horizontal swipe
 * asks the parent BookPage for the next or previous page. The renderer's busy result blocks swipes
 * while narration or auto play is running.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The story page view, a View despite its name: it draws one story page through a PageRenderer
 * each frame, with the word particles of the pictures tapped. A tap on a word or picture answers
 * it, a swipe turns the page, and Back asks the story dialog.
 */
public final class BookActivity extends BaseView {
    boolean dialogOpen;
    boolean pendingChoice;
    boolean confirmed;
    PageType pageType;
    AlertDialog dialog;
    final PageContext page;
    PageRenderer renderer = new PageRenderer();
    /**
     * Particles that are still alive; each one is removed and released on the frame its draw
     * returns false.
     */
    List<WordParticle> wordParticles = new ArrayList<>();

    BookActivity(Context context, PageContext page) {
        super(context);
        this.context = context;
        this.page = page;
        paint = new Paint();
        touchPoint = new PointF();
        setWillNotDraw(false);
        // Reset on every showing so onPlaybackFinished can move the page on once per page.
        page.status.finished = false;
        FontEntry font = page.pageData.defaultFont;
        // The typeface is loaded the first time a page with this font is shown and is kept on the
        // FontEntry for later pages.
        if (font.typeface == null) {
            font.typeface = BookPage.loadFont(font.name);
        }
        renderer.init(this, page, new PointF(1.0f, 1.0f));
        renderer.setMatrices(new Matrix(), new Matrix());
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // After release, renderer is null and the matrices are gone, so a frame that arrives late
        // returns here.
        if (AppState.released || renderer == null) {
            return;
        }
        drawCanvas = canvas;
        // Measured once per frame and passed to the renderer, the particles and the turn-in, so
        // all three move by the same time.
        long frameDelta = frameDelta();
        updateTimers();
        updateMatrices();
        advance(frameDelta);
        Matrix matrix = new Matrix();
        // The product maps book coordinates first through pageMatrix and then through the canvas's
        // own matrix.
        matrix.setConcat(screenMatrix, pageMatrix);
        canvas.setMatrix(matrix);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, BookPage.width, BookPage.height, paint);
        // True while narration or auto play is running, and then swipes are ignored.
        busy = renderer.draw(frameDelta, canvas, true, false);
        // Walks backwards so that removing an entry does not skip the one after it.
        for (int i = wordParticles.size() - 1; i >= 0; i--) {
            WordParticle particle = wordParticles.get(i);
            // Set again before each particle so every particle starts from the page matrix,
            // whatever the previous draw left on the canvas.
            canvas.setMatrix(matrix);
            particle.update(frameDelta);
            if (!particle.draw(canvas)) {
                renderer.removeFromSelection(particle.glyphs);
                particle.release();
                wordParticles.remove(i);
            }
        }
        stepAnimation(frameDelta);
        if (pageType == BookPage.resetType) {
            // The story dialog's START OVER: back to the title page with the progress cleared.
            pageType = null;
            // Posted so that the page change happens after this frame and not while the view is
            // still drawing.
            post(() -> ((BookPage) getParent()).applyChoice(true, true, false));
        }
        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The touch is still consumed, so no other view receives it.
        if (locked || dialogOpen || pendingChoice) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            touchDownTime = System.currentTimeMillis();
            touchPoint.set(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP && touching) {
            touching = false;
            float swipe = event.getX() - touchPoint.x;
            // Narration and auto play keep the page until they are over.
            if (Math.abs(swipe) > BookPage.pageWidth / 6.0f) {
                if (!busy) {
                    // A leftward swipe has a negative distance and turns forward.
                    turn(swipe < 0);
                }
            } else {
                tap(event.getX(), event.getY());
            }
        }
        return true;
    }

    private void turn(boolean forward) {
        BookPage book = (BookPage) getParent();
        if (forward) {
            BookPage.navigator.open(null, true, null);
        } else if (book.pageIndex > 0) {
            book.showStory(book.pageIndex - 1);
        }
    }

    /**
     * A picture's text item takes the tap first, then a word or image of the text.
     */
    private void tap(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        pageMatrix.invert(inverse);
        // The tap is inverted through pageMatrix only, which gives book coordinates; with a scale
        // of 2, a tap at (400, 300) becomes (200, 150).
        inverse.mapPoints(point);
        List<TextItem> items = page.page.textItems;
        for (int i = 0; i < items.size(); i++) {
            // The casts truncate, so a point at 99.9 is tested as 99.
            if (items.get(i).bounds.contains((int) point[0], (int) point[1])) {
                startParticle(i, point[0], point[1]);
                return;
            }
        }
        for (int i = 0; i < renderer.wordRefs.size(); i++) {
            // wordRefs holds indexes into wordItems, and i is the position in wordRefs that
            // highlightMatch receives.
            WordItem word = (WordItem) renderer.wordItems.get((Integer) renderer.wordRefs.get(i));
            if (word.hitRect.contains((int) point[0], (int) point[1])) {
                renderer.highlightMatch(i, this);
                return;
            }
        }
    }

    /**
     * Sends the text of a picture from the tap to its first match in the page text, which is
     * enlarged while the particle lives, and counts the find.
     */
    private void startParticle(int index, float x, float y) {
        TextItem item = page.page.textItems.get(index);
        WordParticle particle = new WordParticle();
        particle.setup(page, index, item.category, 0.0f, item.sound, AppState.defaultDuration, Color.rgb(255, 200, 0), Color.rgb(90, 40, 0), false);
        // The 1 is passed as given; the result says whether the picture's text was found in the
        // page text.
        boolean found = renderer.findQuery(particle, 1);
        particle.glyphs.addAll(renderer.matchedWords);
        // On a match, the particle is aimed at the renderer's offset for that match; with none, it
        // stays at the tap point.
        particle.initPosition(BookPage.width, BookPage.height, x, y, renderer.getHighlightFont(), found ? renderer.getOffsetX() : x, found ? renderer.getOffsetY() : y, found);
        particle.renderBitmap();
        wordParticles.add(particle);
        // Every tap is counted, including repeated taps on the same picture.
        BookPage.tally.add(item.category, item.label);
    }

    /**
     * Auto play: the page's narration is over, or it has none, so the next page shows.
     */
    final void onPlaybackFinished(boolean noTimings) {
        if (!page.status.finished) {
            page.status.finished = true;
            // Posted so the page is replaced after the call returns, never inside it.
            post(() -> BookPage.navigator.open(null, true, null));
        }
    }

    final void showDialog() {
        // Both flags block touches from the moment the dialog opens.
        dialogOpen = true;
        pendingChoice = true;
        confirmed = false;
        dialog = new AlertDialog.Builder(getContext()).create();
        dialog.setTitle("Leave the story?");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "MENU", new ConfirmClickListener(this));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "START OVER", new ResetClickListener(this));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "EXIT", new ExitClickListener(this));
        dialog.setOnCancelListener(new CancelListener(this));
        dialog.show();
    }

    @Override
    public final void dismissDialog() {
        if (dialog != null) {
            // cancel runs the dialog's cancel listener before dismiss removes the dialog.
            dialog.cancel();
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public final void startMusic() {
        if (page.music != null) {
            SoundManager.playBackground(page.music);
        }
    }

    /**
     * Stops the narration and releases the renderer and the particles.
     */
    @Override
    public final void release() {
        super.releaseView();
        // The renderer is reset before it is released, and then set to null so onDraw stops.
        renderer.reset();
        renderer.release();
        renderer = null;
        for (int i = 0; i < wordParticles.size(); i++) {
            wordParticles.get(i).release();
        }
        wordParticles.clear();
        paint = null;
    }
}
