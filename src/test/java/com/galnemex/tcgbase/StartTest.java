/*
 * Launches MainActivity under Robolectric with native graphics. Its background set-up task is held
 * back so the loading layout and version text can be checked first. The task is then run by hand,
 * and the sets screen is checked through AppDriver. Finally the window is drawn into a PNG file,
 * and the title and rows are printed.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start command: MainActivity comes up through its loading layout to the
 * sets grid of the sample catalogue. Prints the screen's rows and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnTheSetsGridGroupedByYear() throws Exception {
        // Holds the set-up task back, to see the loading layout first.
        List<Runnable> background = new ArrayList<>();
        // Each AsyncTask started during setup is added to the list instead of being run; reset()
        // afterwards puts the default executor back, so later tasks are not captured.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowPausedAsyncTask.reset();

        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.loading_version)).getText().toString());

        // Setup must have queued exactly one task, the set-up work.
        assertEquals(1, background.size());
        new Thread(background.get(0)).start();
        AppDriver app = new AppDriver(controller);

        assertEquals(View.GONE, app.view(R.id.loading_layout).getVisibility());
        assertEquals("Sets", app.title());
        // Each year appears as a "# " header row, followed by that year's sets in the order shown.
        assertEquals(Arrays.asList("# 2016", "Ashen Dawn", "Tidal Echoes", "# 2017", "Stormwake", "# 2018", "Crystal Hollow"),
                app.rows());

        View screen = app.activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels in a bitmap sized to the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + app.title() + " " + app.rows() + " (picture: target/start-screen.png)");
    }
}
