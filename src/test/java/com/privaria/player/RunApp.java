/*
 * Runs the app once for manual inspection rather than assertions. It fills the media library,
 * reuses StartTest's answerRequest to drive Start through the permission answer, and follows the
 * single activity Start launched, if any. It lists the song names when that screen has a song
 * list, then renders its whole window off screen to a PNG.
 */
package com.privaria.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.privaria.player.stubs.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the media library holds -Dmusic's files, the permission request
 * is answered Allow (or Deny with -Dallow=false), and the screen reached after 1.5 s is printed and
 * written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        MediaLibrary.install(new File(System.getProperty("music", "src/test/music")));
        // Only the exact string false denies; an unset or any other value allows.
        Start start = StartTest.answerRequest(!"false".equals(System.getProperty("allow")));

        Intent next = shadowOf(start).getNextStartedActivity();
        // On deny Start launches nothing, so Start itself is rendered. Otherwise the launched
        // class is loaded by name and taken through setup to resume.
        Activity screen = next == null ? start : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        ListView list = screen.findViewById(R.id.main_songsListView);
        // list is null on screens without the song list, such as Start, and then the loop prints
        // nothing.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }

        View view = screen.getWindow().getDecorView();
        // 720x1280 px is the 360x640 dp of the qualifiers at xhdpi's factor of 2. Measure and
        // layout set the sizes that draw needs, since nothing has laid out the window yet.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
