/*
 * Animates drifting snowflakes inside a rectangle. loadImages must run first, since setup reads
 * six bitmaps to size each flake's wrap limits and offset. setup then rebuilds the flake list from
 * a SnowConfig, and update moves each flake by its velocity, wrapping those that leave the area.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

public final class SnowEffect {
    float minSpeed;
    float maxSpeed;
    Rect bounds;
    float count;
    ArrayList flakes;
    /**
     * Passed as both size arguments when the images are loaded.
     */
    float scale;
    float angleCenter;
    float angleSpread;
    ArrayList images;

    {
        this.bounds = new Rect();
        this.scale = 1.0f;
        this.images = new ArrayList();
        this.flakes = new ArrayList();
    }

    public final void loadImages() {
        BitmapLoader bitmapLoader = new BitmapLoader();
        for (int i = 0; i < 6; i++) {
            // Loads sno1.png to sno6.png; a flake's imageIndex picks one of them.
            this.images.add(bitmapLoader.loadBitmapWithSize(AppState.context, String.format("images/sno%d.png", i + 1), this.scale, this.scale));
        }
    }

    public final void update(float timeStep) {
        float step;
        // Clamp the time step
        if (timeStep > 0.1f) {
            // Example: 0.25 s between frames moves the flakes as if only 0.1 s had passed.
            step = 0.1f;
        } else {
            step = timeStep;
        }
        for (int i = 0; i < this.count; i++) {
            Snowflake snowflake = (Snowflake) this.flakes.get(i);
            snowflake.x += snowflake.velocity.x * step;
            snowflake.y = step * (-snowflake.velocity.y) + snowflake.y;
            // Wrap flakes that leave the area
            if (snowflake.x < snowflake.minBounds.x) {
                // minBounds holds the horizontal limits: x is left minus image width and y is
                // right plus width, so a flake leaving one side reappears just beyond the other.
                snowflake.x = snowflake.minBounds.y;
            }
            if (snowflake.x > snowflake.minBounds.y) {
                snowflake.x = snowflake.minBounds.x;
            }
            // Only leaving past the bottom wraps vertically, back to above the top.
            if (snowflake.y > snowflake.maxBounds.y) {
                snowflake.y = snowflake.maxBounds.x;
            }
        }
    }

    public final void setup(SnowConfig snowConfig) {
        // Old flakes are released before the list is cleared, so setup can be called again with a
        // new config.
        if (this.flakes != null) {
            for (int i2 = 0; i2 < this.flakes.size(); i2++) {
                ((Snowflake) this.flakes.get(i2)).release();
                this.flakes.set(i2, null);
            }
            this.flakes.clear();
        }
        // The Rect values are copied, so later changes to the config's Rect do not move the area.
        this.bounds.set(snowConfig.bounds);
        this.count = snowConfig.count;
        this.angleCenter = snowConfig.angleCenter;
        this.angleSpread = snowConfig.angleSpread;
        this.minSpeed = snowConfig.minSpeed;
        this.maxSpeed = snowConfig.maxSpeed;
        Random random = new Random();
        for (int i3 = 0; i3 < this.count; i3++) {
            Snowflake snowflake = new Snowflake(this);
            this.flakes.add(snowflake);
            // Images are used in turn, so the seventh flake uses the first image again.
            snowflake.imageIndex = i3 % 6;
            snowflake.minBounds.x = this.bounds.left - ((Bitmap) this.images.get(snowflake.imageIndex)).getWidth();
            snowflake.minBounds.y = this.bounds.right + ((Bitmap) this.images.get(snowflake.imageIndex)).getWidth();
            snowflake.maxBounds.x = this.bounds.top - ((Bitmap) this.images.get(snowflake.imageIndex)).getHeight();
            snowflake.maxBounds.y = this.bounds.bottom + ((Bitmap) this.images.get(snowflake.imageIndex)).getHeight();
            snowflake.offsetX = -((Bitmap) this.images.get(snowflake.imageIndex)).getWidth();
            snowflake.offsetY = -((Bitmap) this.images.get(snowflake.imageIndex)).getHeight();
            snowflake.x = this.bounds.left + ((int) (random.nextFloat() * (this.bounds.right - this.bounds.left)));
            snowflake.y = this.bounds.top + ((int) (random.nextFloat() * (this.bounds.bottom - this.bounds.top)));
            snowflake.angle = (this.angleCenter - this.angleSpread) + ((this.angleSpread * 2.0f) * random.nextFloat());
            // Degrees to radians
            snowflake.angle = ((snowflake.angle * 2.0f) * 3.1416f) / 360.0f;
            snowflake.speed = this.minSpeed + ((this.maxSpeed - this.minSpeed) * random.nextFloat());
            // Example: 180 degrees gives about 3.1416 radians, sin near 0 and cos near -1, so
            // velocity.y is about -speed and update increases y by speed per second.
            snowflake.velocity.x = (float) (snowflake.speed * Math.sin(snowflake.angle));
            snowflake.velocity.y = (float) (snowflake.speed * Math.cos(snowflake.angle));
        }
    }
}
