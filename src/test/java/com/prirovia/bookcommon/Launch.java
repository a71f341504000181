/*
 * One test that builds MainActivity through Robolectric's full setup in an 800 by 480 pixel
 * landscape window, with mdpi making one dp one pixel. It then saves frames taken after about 0.3,
 * 1.3, 2.8 and 6.8 s of running real time.
 */
package com.prirovia.bookcommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and writes screenshots of its first seconds to
 * target/screenshots/: run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // register must come before setup, since sounds can start while the activity is being
        // created.
        DevicePlayer.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each frames call makes a new bitmap, so each saved file keeps its own frame.
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 300), "launch_1_startup");
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 1000), "launch_2_fade");
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 1500), "launch_3_moving");
        DevicePlayer.save(DevicePlayer.frames(activity.bookPage, 4000), "launch_4_title");
    }
}
