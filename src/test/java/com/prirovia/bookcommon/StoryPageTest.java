/*
 * Exercises story pages through the StoryCase helpers: show opens a page in a read mode, and
 * frames or until advance drawing so that the renderer's timers run. Tests read renderer state
 * directly, such as wordRefs, wordItems, highlighted and scale, and read SoundManager channels
 * through playing. Together these check the fade-in, narration highlighting, auto play page turns
 * and the text splitter. Some tests edit page text before show, so the renderer lays out the
 * changed text.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Story pages: a page laid out and faded in, its narration lighting the words in turn, and auto
 * play turning the pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoryPageTest extends StoryCase {

    @Test
    public void readToMeOpensTheFirstPageFadingIn() throws Exception {
        // The tap is repeated on every poll until a BookActivity is shown, so the test does not
        // depend on when the title page first accepts it.
        assertTrue(until(() -> {
            tap(400, 200); // Read to me
            return activity.bookPage.pageView instanceof BookActivity;
        }, 10000));
        assertEquals(ReadMode.READMODE_READTOME, BookPage.readMode);
        assertEquals(0, activity.bookPage.pageIndex);
        // The pixel after 200 ms is compared with the one after 1.4 s in all, so the page must
        // still be changing early on, as a fade would be.
        int early = DevicePlayer.frames(activity.bookPage, 200).getPixel(400, 280);
        Bitmap page = DevicePlayer.frames(activity.bookPage, 1200);
        DevicePlayer.save(page, "story_page1");
        assertNotEquals(early, page.getPixel(400, 280));
        assertEquals(Color.rgb(0x28, 0x96, 0x28), page.getPixel(400, 280));
        assertEquals(15, story().renderer.wordRefs.size());
        // windy and day must be set in different typefaces.
        assertNotEquals(word("windy", 1).typeface, word("day", 1).typeface);
    }

    @Test
    public void narrationLightsEachWordThenTheBackgroundSoundFollows() throws Exception {
        BookActivity view = show(0, ReadMode.READMODE_READTOME);
        assertFalse(view.renderer.isPlaying());
        // Narration does not start on show itself but after a delay, which is polled here for up
        // to 2.5 s.
        assertTrue(until(() -> view.renderer.isPlaying(), 2500));
        assertTrue(playing("page1_narration"));
        Set<String> lit = new HashSet<>();
        // A one-element array, so the lambda can keep the largest scale it has seen.
        float[] grown = {1.0f};
        // Gathers every word lit on any frame until playback ends, since each word is lit only for
        // its own span.
        assertTrue(until(() -> {
            for (Object ref : view.renderer.wordRefs) {
                WordItem word = (WordItem) view.renderer.wordItems.get((Integer) ref);
                if (word.highlighted) {
                    lit.add(word.text);
                    grown[0] = Math.max(grown[0], word.scale.y);
                }
            }
            return !view.renderer.isPlaying();
        }, 6000));
        assertEquals(Set.of("The", "big", "red", "kite", "flew", "up", "It", "is", "a", "windy", "day"), lit);
        assertTrue(grown[0] > 1.1f);
        // Once narration ends, the last word is unlit and exactly back at scale 1.
        assertFalse(word("day", 1).highlighted);
        assertEquals(1.0f, word("day", 1).scale.y, 0.0f);
        assertTrue(playing("background_meadow"));
        // Read to me leaves the page unfinished after narration, with the background sound now
        // playing.
        assertFalse(view.page.status.finished);
    }

    @Test
    public void autoPlayTurnsEveryPageThenReturnsToTheTitle() throws Exception {
        show(0, ReadMode.READMODE_AUTOPLAY);
        Set<Integer> shown = new HashSet<>();
        // Records each story page index seen while auto play runs, until the title BookPageView
        // comes back.
        assertTrue(until(() -> {
            if (activity.bookPage.pageView instanceof BookActivity) {
                shown.add(activity.bookPage.pageIndex);
            }
            return activity.bookPage.pageView instanceof BookPageView;
        }, 20000));
        assertEquals(Set.of(0, 1, 2), shown);
        // playState.count is back at 0 once auto play has gone past the last page.
        assertEquals(0, activity.bookPage.playState.count);
    }

    @Test
    public void readItMyselfStartsNothing() throws Exception {
        BookActivity view = show(0, ReadMode.READMODE_READMYSELF);
        // Waits past autoPlayDelay plus a margin, to show that nothing starts on its own.
        DevicePlayer.frames(activity.bookPage, AppState.autoPlayDelay + 500);
        assertFalse(view.renderer.isPlaying());
        assertFalse(playing("page1_narration"));
        assertFalse(word("The", 1).highlighted);
    }

    /**
     * One time group starts a frame; words of the same time light together, each until the next
     * other time plus highlightExtraMs.
     */
    @Test
    public void wordsOfOneTimeLightTogether() throws Exception {
        BookActivity view = show(0, ReadMode.READMODE_READTOME);
        PageRenderer renderer = view.renderer;
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        // Drives the renderer with explicit elapsed times instead of real frames: a step past
        // autoPlayDelay followed by a zero step is enough to start playback.
        renderer.draw(AppState.autoPlayDelay + 1, canvas, true, false);
        renderer.draw(0, canvas, true, false);
        assertTrue(renderer.isPlaying());
        // After 850 ms and two zero steps, red is still unlit; the next 100 ms crosses the time
        // that red and kite share, and both light on the same frame.
        renderer.draw(850, canvas, true, false);
        renderer.draw(0, canvas, true, false);
        renderer.draw(0, canvas, true, false);
        assertFalse(word("red", 1).highlighted);
        renderer.draw(100, canvas, true, false);
        assertTrue(word("red", 1).highlighted && word("kite", 1).highlighted);
        assertFalse(word("flew", 1).highlighted);
        // kite stays lit for 400 ms, the gap to the next time, plus highlightExtraMs, within 1 ms.
        assertEquals(400 + AppState.highlightExtraMs, word("kite", 1).phraseTask.duration, 1);
    }

    /**
     * A closing brace or bracket at the end of a line or before a space: no mark is lost, and
     * the next word starts without the space.
     */
    @Test
    public void closingMarksSplitCleanly() throws Exception {
        // Page 1's first text is replaced before show, so the renderer splits the new text; the
        // hill and kite image items follow the words.
        activity.bookPage.pages.get(0).pageData.elements.get(0).text = "a {windy} day\nand [warm].";
        List<String> texts = new ArrayList<>();
        for (Object word : show(0, ReadMode.READMODE_READMYSELF).renderer.wordItems) {
            texts.add(((WordItem) word).text);
        }
        // The braces and brackets are gone from the words, and the full stop after ] is an item of
        // its own.
        assertEquals(List.of("a", "windy", "day", "and", "warm", ".", "hill", "kite"), texts);
    }

    @Test
    public void anEmptyTextLaysOutNoWord() throws Exception {
        activity.bookPage.pages.get(0).pageData.elements.get(0).text = "";
        for (Object word : show(0, ReadMode.READMODE_READMYSELF).renderer.wordItems) {
            assertTrue(((WordItem) word).isImage); // the hill and the kite
        }
    }

    /**
     * A page without timings: auto play moves on at once (past the last page, to the title page);
     * read to me stays on the page and may start again.
     */
    @Test
    public void aPageWithoutTimings() throws Exception {
        BookActivity view = show(2, ReadMode.READMODE_READTOME);
        // On page 3, startPlayback returns true in read to me yet starts nothing: the page is not
        // playing, not finished and not starting.
        assertTrue(view.renderer.startPlayback());
        assertFalse(view.renderer.isPlaying() || view.page.status.finished || view.renderer.starting);
        BookPage.readMode = ReadMode.READMODE_AUTOPLAY;
        // With the static readMode switched to auto play, starting again marks the page finished
        // at once, and the title page follows.
        assertTrue(view.renderer.startPlayback());
        assertTrue(view.page.status.finished);
        assertTrue(until(() -> activity.bookPage.pageView instanceof BookPageView, 1000));
    }
}
