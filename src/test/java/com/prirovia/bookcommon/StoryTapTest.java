/*
 * Checks how taps on story pages are handled, using StoryCase to show pages in read-it-myself or
 * read-to-me mode and to tap words or fixed screen points. A word tap plays a word sound and
 * animates the word's scale. A picture tap spawns a WordParticle, adds to the static
 * BookPage.tally and selects words, and the tally page reads those counts back. Private fields of
 * the renderer, the particle and the AlertDialog are read with ReflectionHelpers. Back opens a
 * story dialog, whose buttons are clicked or cancelled to check where the app goes and what
 * progress is kept.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Taps on a story page: words, picture hotspots and the tally they feed, and the story dialog of
 * Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoryTapTest extends StoryCase {

    @Test
    public void aTappedWordSaysItselfAndGrowsBack() throws Exception {
        show(0, ReadMode.READMODE_READMYSELF);
        WordItem kite = word("kite", 1);
        tap(kite);
        // The sound is named word_ plus the word, and it is playing straight after the tap.
        assertTrue(playing("word_kite"));
        assertTrue(kite.highlighted);
        // The word grows past 1.1 within half a second, then within 1.5 s it is unlit and exactly
        // back at scale 1.
        assertTrue(until(() -> kite.scale.y > 1.1f, 500));
        assertTrue(until(() -> !kite.highlighted, 1500));
        assertEquals(1.0f, kite.scale.y, 0.0f);
        // tapCount is 0 again once the word's animation is done.
        assertEquals(0, kite.tapCount);
    }

    @Test
    public void aTappedPictureSendsItsWordAndIsCounted() throws Exception {
        BookActivity view = show(1, ReadMode.READMODE_READMYSELF);
        // A fixed screen point, which holds for the w800dp-h480dp qualifiers of this class.
        tap(615, 95); // the sun
        assertEquals(1, view.wordParticles.size());
        assertEquals(1, BookPage.tally.count("sky"));
        // selectedWords is private; the live list is kept, so it can be checked empty at the end.
        List<?> selected = ReflectionHelpers.getField(view.renderer, "selectedWords");
        assertEquals(List.of(3, 16), selected);
        // The found sound does not play on the tap but follows within 1.5 s.
        assertFalse(playing("sun_found"));
        assertTrue(until(() -> playing("sun_found"), 1500));
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 300), "story_page2_particle");
        assertTrue(until(() -> view.wordParticles.isEmpty(), 5000));
        assertTrue(selected.isEmpty());
    }

    /**
     * A long word that the page text lacks is fitted to the page; a picture without a highlight
     * image is drawn while it is selected.
     */
    @Test
    public void awkwardPictures() throws Exception {
        PageContext page = activity.bookPage.pages.get(1);
        // Both text and label are set to a long phrase, so the particle's text would be wider than
        // the page allows at its normal size.
        page.page.textItems.get(1).text = page.page.textItems.get(1).label = "a round ball that bounces all over the meadow";
        // An element on page 2 is given a highlight path with no image behind it, and the sun is
        // tapped last.
        page.pageData.elements.get(2).highlightImagePath = "images/none.png";
        BookActivity view = show(1, ReadMode.READMODE_READMYSELF);
        tap(145, 245); // the ball
        WordParticle ball = view.wordParticles.get(0);
        float width = ReflectionHelpers.getField(ball, "textWidth");
        float stroke = ReflectionHelpers.getField(ball, "strokeWidth");
        // The fitted width is at most 85% of pageWidth plus the stroke on both sides plus 1 px;
        // with pageWidth 800 and stroke 2, that is 680 + 4 + 1 = 685.
        assertTrue(width + " " + stroke, width <= 0.85f * BookPage.pageWidth + 2 * stroke + 1);
        tap(615, 95); // the sun
        // Drawing frames while that picture is selected must not throw.
        DevicePlayer.frames(activity.bookPage, 200);
    }

    @Test
    public void theTallyPageCountsWhatWasFound() throws Exception {
        show(0, ReadMode.READMODE_READMYSELF);
        // One find on page 1 and two on page 2 before the tally page is shown.
        tap(420, 120); // the kite
        show(1, ReadMode.READMODE_READMYSELF);
        tap(615, 95); // the sun
        tap(145, 245); // the ball
        show(2, ReadMode.READMODE_READMYSELF);
        // The totals appear as word items on the tally page, 2 and 1, after the three taps.
        assertEquals("2", ((WordItem) story().renderer.wordItems.get(3)).text);
        assertEquals("1", ((WordItem) story().renderer.wordItems.get(8)).text);
        word("all", 1); // "You found them all!"
        assertTrue(playing("tally_gotthemall"));
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 300), "story_page3_tally");
    }

    @Test
    public void backOnAStoryPageAsksAndMenuKeepsTheProgress() throws Exception {
        show(1, ReadMode.READMODE_READMYSELF);
        activity.onBackPressed();
        // The positive answer returns to the title BookPageView with playState.count still at 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> activity.bookPage.pageView instanceof BookPageView, 1000));
        assertEquals(1, activity.bookPage.playState.count);
    }

    /**
     * Cancel leaves the page with the flags clear; EXIT (not clicked: it ends the process) is
     * wired to an ExitClickListener; START OVER shows the title page with the progress cleared.
     */
    @Test
    public void theStoryDialogsOtherAnswers() throws Exception {
        BookActivity view = show(1, ReadMode.READMODE_READMYSELF);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // cancel rather than a button, so the dialog's cancel path is the one that must clear
        // dialogOpen and pendingChoice.
        dialog.cancel();
        DevicePlayer.frames(activity.bookPage, 100);
        assertFalse(view.dialogOpen || view.pendingChoice);
        assertSame(view, story());
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // mAlert and mButtonNegativeMessage are the framework's private fields holding the
        // negative button's message; its obj is the listener that was set.
        Message exit = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonNegativeMessage");
        assertTrue(exit.obj instanceof ExitClickListener);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(until(() -> activity.bookPage.pageView instanceof BookPageView, 1000));
        assertEquals(0, activity.bookPage.playState.count);
        // Page_reached reads 0, not the -1 default, so START OVER wrote the value rather than
        // removing it.
        assertEquals(0, activity.getSharedPreferences("BookData", 0).getInt("Page_reached", -1));
    }

    /**
     * A fifth tap is refused while four run; a tap during narration does nothing.
     */
    @Test
    public void tapsRefused() throws Exception {
        show(0, ReadMode.READMODE_READMYSELF);
        // After five taps in a row, is ends with tapCount 1, and day, the fifth, is never lit.
        for (String text : new String[] {"The", "flew", "It", "is", "day"}) {
            tap(word(text, 1));
        }
        assertEquals(1, word("is", 1).tapCount);
        assertFalse(word("day", 1).highlighted);
        // The same page is shown again in read to me, and the tap is made only after playback has
        // started.
        BookActivity view = show(0, ReadMode.READMODE_READTOME);
        assertTrue(until(() -> view.renderer.isPlaying(), 2500));
        tap(word("kite", 1));
        assertEquals(0, word("kite", 1).tapCount);
        assertFalse(playing("word_kite"));
    }

    /**
     * "big,1,big_red_kite,0,2": the first "big" plays the group's sound and grows with the two
     * words after it about one centre.
     */
    @Test
    public void aWordGroupPlaysOneSoundAboutOneCentre() throws Exception {
        show(0, ReadMode.READMODE_READMYSELF);
        WordItem big = word("big", 1);
        tap(big);
        // The group sound plays instead of the single word's sound.
        assertTrue(playing("word_big_red_kite") && !playing("word_big"));
        assertNotNull(big.groupCenter);
        // red and kite share big's groupCenter value; The, outside the group, has none, and flew
        // after it does not light.
        assertEquals(big.groupCenter, word("red", 1).groupCenter);
        assertEquals(big.groupCenter, word("kite", 1).groupCenter);
        assertNull(word("The", 1).groupCenter);
        assertFalse(word("flew", 1).highlighted);
    }

    @Test
    public void theSecondMatchOfAQueryIsThePicture() throws Exception {
        PageRenderer renderer = show(1, ReadMode.READMODE_READMYSELF).renderer;
        // A WordParticle with only its label set is enough to make a query.
        WordParticle query = new WordParticle();
        query.label = "sun";
        assertTrue(renderer.findQuery(query, 1));
        // The first match is the word sun, so the offset is its x.
        assertEquals(word("sun", 1).position.x, renderer.getOffsetX(), 0.0f);
        assertTrue(renderer.findQuery(query, 2));
        // The second match moves the offset to the picture, at 560, 150.
        assertEquals(560.0f, renderer.getOffsetX(), 0.0f);
        assertEquals(150.0f, renderer.getOffsetY(), 0.0f);
    }

    @Test
    public void tallyTotalsBelowTheThresholdAndNone() throws Exception {
        show(2, ReadMode.READMODE_READMYSELF);
        // With nothing found, neither tally sound plays, and the page shows the pictures prompt.
        assertFalse(playing("tally_gotsomeofthem") || playing("tally_gotthemall"));
        word("pictures", 1); // "Tap the pictures to find them."
        BookPage.tally.add("toys", "kite");
        BookPage.tally.add("sky", "sun");
        // Three adds, with kite twice, still leave the totals below the all-found threshold, so
        // the page says some.
        BookPage.tally.add("toys", "kite");
        // Shown again, so the tally page reads the new counts.
        show(2, ReadMode.READMODE_READMYSELF);
        word("some", 1); // "You found some of them."
        assertTrue(playing("tally_gotsomeofthem"));
        assertFalse(playing("tally_gotthemall"));
    }
}
