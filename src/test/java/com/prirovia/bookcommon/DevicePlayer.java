/*
 * A Robolectric test helper. register tells ShadowMediaPlayer the length of each raw sound, frames
 * alternates real sleeps with steps of the main looper and draws the view into one bitmap, and
 * save writes that bitmap as a PNG. Tests call register before the activity is built, then frames
 * and save.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: its media player stands in for the device's, so each raw
 * sound is made known to it with its real length, and frames are drawn as the device would, at
 * the pace of the real clock.
 */
final class DevicePlayer {
    static final int FRAME_MS = 40;

    /**
     * Lengths of res/raw's sounds (8000 Hz, 8-bit mono WAV after a 44-byte header).
     */
    static void register() throws IllegalAccessException {
        for (Field field : R.raw.class.getFields()) {
            // Example: a 36,044-byte file gives (36,044 - 44) / 8 = 4,500 ms, at 8 one-byte
            // samples per ms; a file that does not exist has length 0 and gives -5.
            long ms = (new File("res/raw/" + field.getName() + ".wav").length() - 44) / 8;
            // The shadow looks media info up by data source, so each entry is keyed by the
            // resource id's android.resource URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.prirovia.bookcommon/" + field.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        }
    }

    /**
     * Draws frames of the view for about ms of real time, running the main looper's tasks and
     * timers between them, and returns the last frame.
     */
    static Bitmap frames(View view, long ms) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Loops on wall-clock time: each pass sleeps 40 ms and then moves the paused main looper
        // on by 40 ms, so real Timer threads and looper tasks advance together.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < ms; ) {
            Thread.sleep(FRAME_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
