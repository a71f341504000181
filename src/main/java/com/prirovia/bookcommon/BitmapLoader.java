/*
 * Decodes an asset image and can then resize it, either to the page size, by scale factors or to
 * an exact size. All three public methods go through decode and then resize. When resize makes a
 * new bitmap it recycles the source, so callers own only the bitmap that is returned.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from the assets. Each method returns null when the asset is missing or cannot be
 * decoded.
 */
final class BitmapLoader {

    /**
     * fitPage scales the image to the page size (BookPage.width by BookPage.height); rgb565
     * decodes it without alpha.
     */
    final Bitmap loadBitmap(Context context, String assetPath, boolean fitPage, boolean rgb565) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving memory, at the cost of
        // transparency.
        options.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = decode(context, assetPath, options);
        if (bitmap == null || !fitPage) {
            return bitmap;
        }
        return resize(bitmap, BookPage.width, BookPage.height);
    }

    /**
     * Scales the image by the two factors, e.g. 0.5 halves it.
     */
    final Bitmap loadBitmapWithSize(Context context, String assetPath, float scaleX, float scaleY) {
        Bitmap bitmap = decode(context, assetPath, new BitmapFactory.Options());
        if (bitmap == null) {
            return null;
        }
        // Example: an 800 by 600 image with factors of 0.5 becomes 400 by 300.
        return resize(bitmap, bitmap.getWidth() * scaleX, bitmap.getHeight() * scaleY);
    }

    /**
     * Scales the image to width by height pixels.
     */
    final Bitmap loadScaled(Context context, String assetPath, float width, float height) {
        Bitmap bitmap = decode(context, assetPath, new BitmapFactory.Options());
        if (bitmap == null) {
            return null;
        }
        return resize(bitmap, width, height);
    }

    private static Bitmap decode(Context context, String assetPath, BitmapFactory.Options options) {
        if (assetPath == null) {
            return null;
        }
        // try-with-resources closes the asset stream even when decoding fails.
        try (InputStream in = context.getAssets().open(assetPath)) {
            // decodeStream returns null for data it cannot decode, and callers get that null back
            // unchanged.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap resize(Bitmap bitmap, float width, float height) {
        // Rounded, with a floor of 1 pixel, so a factor that would give 0.3 pixels still yields a
        // 1-pixel bitmap instead of an invalid size.
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            // When the size already matches, the original is returned without a copy and is not
            // recycled.
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // The source is recycled, so it cannot be drawn after this point; only the scaled copy can
        // be used.
        bitmap.recycle();
        return scaled;
    }
}
