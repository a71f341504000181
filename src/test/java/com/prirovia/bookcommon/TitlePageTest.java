/*
 * Checks how the app starts and the title page built from assets/book.json. The tests confirm that
 * MainActivity shows a BookPage whose title matches the file, that each animated element comes to
 * rest where its transform puts it, that the snow is drawn and keeps moving, and that BookLoader
 * fills BookData fields by their JSON names. Frame is a recording Canvas: drawing a page into it
 * keeps each bitmap's screen centre, alpha and rotation, so positions are asserted without reading
 * pixels. frame() advances both the real clock and the main looper's clock by one
 * DevicePlayer.FRAME_MS before it draws, so time-based animation moves between frames.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the title page of the book, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TitlePageTest {
    /**
     * The activity under test, built anew for every test by start().
     */
    private ActivityController<MainActivity> controller;

    /**
     * A frame that notes where the centre of each bitmap drawn lands on the screen, with the
     * alpha and the angle (degrees) it was drawn with.
     */
    static final class Frame extends Canvas {
        /**
         * Each entry is {bitmap, centre x, centre y, alpha, angle in degrees}, in drawing order.
         */
        final List<Object[]> drawn = new ArrayList<>();

        Frame() {
            // Draws into a real 800 by 480 bitmap, the screen size for this configuration, so
            // super.drawBitmap still renders the frame.
            super(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Gives the centre in the canvas's local coordinates; mapping it through the current
            // matrix gives the screen position. For example, a 64 by 64 bitmap drawn at (100, 100)
            // under a translation of 10 has its local centre at (132, 132) and its screen centre
            // at (142, 142).
            float[] centre = {left + bitmap.getWidth() / 2.0f, top + bitmap.getHeight() / 2.0f};
            getMatrix().mapPoints(centre);
            float[] m = new float[9];
            getMatrix().getValues(m);
            // For a rotation by θ with uniform scale s, MSCALE_X is s·cosθ and MSKEW_Y is s·sinθ,
            // so atan2 cancels the scale and gives θ. A rotation of -20 degrees is recorded as
            // -20.
            drawn.add(new Object[] {bitmap, centre[0], centre[1], paint.getAlpha(), Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]))});
            super.drawBitmap(bitmap, left, top, paint);
        }

        /**
         * Returns the first entry for this exact bitmap instance. If the bitmap was never drawn,
         * the AssertionError fails the test.
         */
        Object[] of(Bitmap bitmap) {
            for (Object[] entry : drawn) {
                if (entry[0] == bitmap) {
                    return entry;
                }
            }
            throw new AssertionError("not drawn");
        }
    }

    @Before
    public void start() throws Exception {
        DevicePlayer.register();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static Frame frame(BookPageView page) throws InterruptedException {
        // The sleep moves System.currentTimeMillis and idleFor moves the paused main looper, each
        // by one frame, and then the whole page is drawn into a new Frame.
        Thread.sleep(DevicePlayer.FRAME_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DevicePlayer.FRAME_MS));
        Frame frame = new Frame();
        page.draw(frame);
        return frame;
    }

    @Test
    public void theAppStartsOnTheTitlePageOfTheBookFile() throws Exception {
        MainActivity activity = controller.get();
        BookPage book = activity.bookPage;
        // The BookPage is the first child of the content view, so it is what the activity shows.
        assertSame(book, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        BookPageView page = (BookPageView) book.pageView;
        assertSame(book.title, page.book);
        assertFalse(page.resuming);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get("assets/book.json")), StandardCharsets.UTF_8));
        // Reads the book file from the working directory; the title page has one animator for each
        // title frame set.
        assertEquals(file.getJSONObject("title").getJSONArray("frameSets").length(), page.pages.size());
        assertSame(book.title.hitMap, BookPage.hitMap);
        assertEquals(file.getString("music"), AppState.musicName);
        // of() throws if the startup image was not drawn, so this call is the assertion.
        frame(page).of(page.startupImage);
    }

    @Test
    public void everyElementComesToRestAtItsEndAndTheSnowFalls() throws Exception {
        BookPageView page = (BookPageView) controller.get().bookPage.pageView;
        // Plays frames until the page reports finished or 10 seconds of wall time pass; the
        // assertion below turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 10000; !page.finished && System.currentTimeMillis() < end; ) {
            frame(page);
        }
        assertTrue(page.finished);
        Frame frame = frame(page);
        for (Object element : page.pages) {
            PathAnimator animator = (PathAnimator) element;
            FrameSet set = animator.spriteFrames;
            // Particle sets are skipped here; the snow is checked as a whole below.
            if (set.isParticles) {
                continue;
            }
            Object[] drawn = frame.of(animator.primaryBitmap);
            float x = (Float) drawn[1];
            float y = (Float) drawn[2];
            ElementTransform end = set.transform;
            // endPos is the top-left corner, so half the scaled size is added to get the centre.
            // For example, endPos (100, 100), size 64 by 64 and endScale 1 give (132, 132).
            float endX = end.endPos.x + set.size.x * end.endScale.x / 2;
            float endY = end.endPos.y + set.size.y * end.endScale.y / 2;
            if (set.orbitRadius != null) {
                // An orbiting element may rest anywhere within half its orbit radius of the end
                // centre on each axis, with one pixel of slack.
                assertTrue(Math.abs(x - endX) <= set.orbitRadius.x / 2 + 1 && Math.abs(y - endY) <= set.orbitRadius.y / 2 + 1);
            } else if (set.rotationCenter != null) {
                PointF c = set.rotationCenter;
                // For an element that turns about rotationCenter, only its distance from that
                // centre is fixed, so the distances are compared within one pixel.
                assertEquals(Math.hypot(endX - c.x, endY - c.y), Math.hypot(x - c.x, y - c.y), 1);
            } else {
                // The image name is the failure message, so a failure names the element that
                // missed its end.
                assertEquals(set.primaryImage, endX, x, 1);
                assertEquals(set.primaryImage, endY, y, 1);
            }
            int alpha = (Integer) drawn[3];
            // An element with timed alpha must lie between fromValue and toValue; any other
            // element must have exactly endAlpha.
            assertTrue(set.primaryImage, set.timedAlpha ? alpha >= set.fromValue && alpha <= set.toValue : alpha == set.endAlpha);
        }
        SnowEffect snow = page.particles;
        int flakes = 0;
        for (Object[] drawn : frame.drawn) {
            // Counts the draws that used one of the snow images; the count must equal the snow's
            // count of flakes.
            flakes += snow.images.contains(drawn[0]) ? 1 : 0;
        }
        assertEquals((int) snow.count, flakes);
        Snowflake flake = (Snowflake) snow.flakes.get(0);
        float[] before = {flake.x, flake.y};
        // The snow keeps moving after the page has finished, so the first flake's position changes
        // over these frames.
        DevicePlayer.frames(page, 500);
        assertFalse(Arrays.equals(before, new float[] {flake.x, flake.y}));
    }

    /**
     * On SDK 16 an image without a small variant, the pressed one too, loads itself, and a name
     * without a dot is no fault; a second start of the view replaces the elements of the first.
     */
    @Test
    public void startBookOnSdk16AndASecondStart() throws Exception {
        BookData data = new BookData();
        BookLoader.fill(data, new JSONObject("{'scale': [800, 480], 'frameSets': [{'primaryImage': 'images/btn_info.png',"
                + " 'secondaryImage': 'images/btn_info_on.png', 'size': [110, 60]}, {'primaryImage': 'images/ball', 'size': [9, 9]}]}"));
        BookPageView page = new BookPageView(controller.get());
        // sdkVersion is set before startBook so that the images are loaded as on SDK 16.
        AppState.sdkVersion = 16;
        page.startBook(data, true);
        page.startBook(data, true);
        // Two elements, not four, shows that the second startBook replaced the first set rather
        // than adding to it.
        assertEquals(2, page.pages.size());
        assertNotNull(((PathAnimator) page.pages.get(0)).secondaryBitmap);
    }

    /**
     * A negative angle at rest stays, on a fresh page and on a resumed one.
     */
    @Test
    public void negativeAnglesAtRest() throws Exception {
        BookData data = new BookData();
        BookLoader.fill(data, new JSONObject("{'scale': [800, 480], 'frameSets': [{'primaryImage': 'images/star.png',"
                + " 'size': [64, 64], 'transform': {'endPos': [100, 100], 'endAngle': -20}}]}"));
        for (boolean resuming : new boolean[] {false, true}) {
            BookPageView page = new BookPageView(controller.get());
            page.startBook(data, resuming);
            page.fadeProgress = AppState.fadeStart + AppState.fadeDuration;
            // Entry 4 of the recorded draw is the angle in degrees, which must stay at -20 within
            // 0.01 for both a fresh page and a resumed one.
            assertEquals(-20.0, (Double) frame(page).of(((PathAnimator) page.pages.get(0)).primaryBitmap)[4], 0.01);
        }
    }

    @Test
    public void theLoaderFillsFieldsByNameAndRefusesAnUnknownName() throws Exception {
        BookData data = new BookData();
        // Single-quoted JSON is accepted by org.json. The value 480.5 shows that scale keeps
        // fractions as a PointF, while size becomes an integer Point, and 'bounds': null leaves
        // the field null.
        BookLoader.fill(data, new JSONObject("{'hasParticles': true, 'scale': [800, 480.5],"
                + " 'hitMap': {'rects': [[1, 2, 3, 4]], 'target': 'page', 'bounds': null},"
                + " 'frameSets': [{'interpolatorType': 'EASE_IN', 'animDuration': 2, 'startAlpha': 7,"
                + " 'soundElapsed': 9, 'size': [5, 6], 'sounds': ['tweet'], 'transform': {'endPos': [3, 4]}}]}"));
        FrameSet set = data.frameSets.get(0);
        assertTrue(data.hasParticles);
        assertEquals(new PointF(800, 480.5f), data.scale);
        assertEquals(new Rect(1, 2, 3, 4), data.hitMap.rects[0]);
        assertEquals("page", data.hitMap.target);
        assertNull(data.hitMap.bounds);
        assertEquals(InterpolatorType.EASE_IN, set.interpolatorType);
        // The integer 2 in the JSON arrives as a float and 9 arrives as a long, so each field is
        // converted to its own type.
        assertEquals(2.0f, set.animDuration, 0.0f);
        assertEquals(7, set.startAlpha);
        assertEquals(9L, set.soundElapsed);
        assertEquals(new Point(5, 6), set.size);
        assertEquals(Arrays.asList("tweet"), set.sounds);
        assertEquals(new PointF(3, 4), set.transform.endPos);
        try {
            // load() parses a stream, and an unknown key such as "scales" must raise an
            // IOException whose message names the key; fail() catches the case where nothing is
            // thrown.
            BookLoader.load(new BookData(), new ByteArrayInputStream("{\"scales\": [1, 2]}".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("scales"));
        }
    }
}
