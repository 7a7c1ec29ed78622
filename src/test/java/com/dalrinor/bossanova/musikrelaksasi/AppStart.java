package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on its host here (Robolectric) as a user opens it: the launcher, then, with
 * -Dscreen=AudioNNN, a tap on that screen's entry, with the services it starts run by
 * {@link ServiceHost}. Saves a screenshot under target/ and prints its path.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Empty means no screen: only the launcher is started.
        String screen = System.getProperty("screen", "");
        Activity activity;
        if (screen.isEmpty()) {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        } else {
            // The host here plays what the screen starts as a device would: each source for a second.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The screen class is MainActivity's name with that word replaced, e.g.
            // -Dscreen=Audio359358 opens the Audio359358 class in the same package.
            activity = new ServiceHost().open(Class.forName(MainActivity.class.getName().replace("MainActivity", screen))
                    .asSubclass(Activity.class)).get();
        }
        View root = activity.getWindow().getDecorView();
        // The size is the laid-out decor view's; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // e.g. target/screenshot-Audio359358.png; each run overwrites the file, and target/ must
        // already exist.
        File file = new File("target/screenshot" + (screen.isEmpty() ? "" : "-" + screen) + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
