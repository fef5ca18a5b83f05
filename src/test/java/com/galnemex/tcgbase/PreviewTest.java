/*
 * Serves one 366 by 510 PNG from a local HTTP server, points the app's image server setting at it,
 * and drives card previews through AppDriver. The server returns the image only for /ash_1_eng.png
 * and a 404 for every other path. It holds each request until the release latch opens, so a test
 * can see the loading spinner before the image arrives. Tests switch online or offline through
 * connectivity broadcasts, then read the spinner, the image drawable, toasts, started intents and
 * the cache file to check fetching, gestures, hints, sharing, ads and the offline banner.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The card preview: the full image from a local image server, gestures, share, ads and
 * connectivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private HttpServer server;
    /**
     * Opened at most once per test. Until then, each request waits up to 10 s, which lets a test
     * see the loading state.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private byte[] image;
    private AppDriver app;

    @Before
    public void startImageServer() throws Exception {
        // New pixels of a BufferedImage are zero, so the card is solid black. This is why a
        // stamped watermark shows up as changed pixels.
        BufferedImage card = new BufferedImage(366, 510, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(card, "png", png);
        image = png.toByteArray();

        // Port 0 lets the system pick a free port, which is read back when the URL is stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Only this one path is served, so every card except ash_1 fails to load.
            boolean served = exchange.getRequestURI().getPath().equals("/ash_1_eng.png");
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? image.length : -1);
            if (served) {
                exchange.getResponseBody().write(image);
            }
            exchange.close();
        });
        server.start();

        app = new AppDriver();
        // commit writes synchronously, so the URL is stored before any test opens a preview.
        app.activity.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("image_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void stopImageServer() {
        // Stops without waiting for open exchanges to finish.
        server.stop(0);
    }

    private ImageView previewImage() {
        return app.view(R.id.preview_image);
    }

    private void openSet(String name) {
        app.tapRow(name);
        app.settle();
    }

    @Test
    public void previewFetchesFullImageWithSpinnerAndCachesIt() {
        app.setOnline(true);
        openSet("Ashen Dawn");

        // ash_1 is tapped before the latch opens, so the spinner is still showing, yet a drawable
        // is already set on the image.
        app.tapRow("ash_1");
        assertEquals(View.VISIBLE, app.view(R.id.preview_layout).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.preview_loading).getVisibility());
        assertNotNull(previewImage().getDrawable());

        // Opening the latch lets the fetch finish. The full image is 366 px wide, and its bytes
        // end up in the cache file.
        release.countDown();
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        assertEquals(366, ((BitmapDrawable) previewImage().getDrawable()).getBitmap().getWidth());
        File cached = ImageLoader.getInstance().getCachedFile("ash_1");
        assertEquals(image.length, cached.length());

        // A card the server lacks: the failure toast while online, none while offline.
        app.back();
        app.tapRow("ash_2");
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        // While online, ash_2 gets a 404, which shows the failure toast.
        assertEquals(app.activity.getString(R.string.toast_image_loading_failed), ShadowToast.getTextOfLatestToast());

        app.back();
        app.setOnline(false);
        // Records the toast count, so the check below can show that loading ash_5 offline adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        app.tapRow("ash_5");
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void previewShowsTheServedImageWhenTheCacheCannotHoldIt() throws Exception {
        app.setOnline(true);
        release.countDown();
        // The cache folder is a plain file, so no cache file can be made in it.
        File cacheDir = app.activity.getCacheDir();
        for (File file : cacheDir.listFiles()) {
            file.delete();
        }
        cacheDir.delete();
        assertTrue(cacheDir.createNewFile());
        openSet("Ashen Dawn");

        app.tapRow("ash_1");
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        // The served image still shows, even though no cache file could be written.
        assertEquals(366, ((BitmapDrawable) previewImage().getDrawable()).getBitmap().getWidth());
    }

    /**
     * points holds x, y pairs, one per pointer, with pointer ids 0, 1, ... in order. For example,
     * four floats make a two-pointer event.
     */
    private void touch(int action, float... points) {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Builds the event from count pointers with no meta or button state and a precision of 1,
        // then dispatches it straight to the preview image.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        previewImage().dispatchTouchEvent(event);
        // Recycled after dispatch, because obtain takes the event from a shared pool.
        event.recycle();
    }

    private void swipe(float dx, float dy) {
        // A one-step drag from (100, 300) by dx and dy. The tests use 3000 px, well past the
        // image's size, so the gesture reads as a swipe.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 300 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx, 300 + dy);
        app.settle();
    }

    @Test
    public void swipesMoveThroughTheListAndUpCloses() {
        openSet("Ashen Dawn");
        app.tapRow("ash_1");

        // A left swipe moves to the next card, here from ash_1 to ash_2.
        swipe(-3000, 0);
        assertEquals("ash_2", app.activity.currentCardPreview().getKey());
        // Two right swipes from ash_2 end at ash_12, so moving back past the first card wraps
        // around to the last.
        swipe(3000, 0);
        swipe(3000, 0);
        assertEquals("ash_12", app.activity.currentCardPreview().getKey());

        // Pinch: two fingers moving apart zoom the image.
        float scale = scaleOf(previewImage());
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        // The second pointer's index, 1, is packed into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 80, 300, 220, 300);
        // The distance between the fingers grows from 100 px to 140 px, so the image scale grows
        // by the same factor, 1.4.
        assertEquals(scale * 1.4f, scaleOf(previewImage()), 0.01f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 220, 300);
        touch(MotionEvent.ACTION_UP, 80, 300);

        // An upward swipe closes the preview and returns to the set's cards.
        swipe(0, -3000);
        assertEquals(View.GONE, app.view(R.id.preview_layout).getVisibility());
        assertNull(app.activity.currentCardPreview());
        assertEquals("Ashen Dawn", app.title());
    }

    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Reads the horizontal scale from the 3 by 3 image matrix.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void hintsFollowTheUserCardsNeighbours() {
        AppDriver.putUserData("mycards", AppDriver.owned("ash", "1", 1, 0));
        AppDriver.putUserData("mycards", AppDriver.owned("ash", "2", 1, 0));
        // Opening My cards loads the two inserted rows without a restart.
        app.drawer(R.id.nav_mycards);

        app.tapRow("ash_1");
        // In this two-card list, ash_1 has a next neighbour but no previous one, so only the next
        // hint shows. The counts are shown as well.
        assertEquals(View.VISIBLE, app.view(R.id.preview_next).getVisibility());
        assertNotEquals(View.VISIBLE, app.view(R.id.preview_prev).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.preview_counts).getVisibility());

        // After the swipe to ash_2, the last card, the hints swap.
        swipe(-3000, 0);
        assertNotEquals(View.VISIBLE, app.view(R.id.preview_next).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.preview_prev).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareStampsCachedImageAfterPermissionAndOpensChooser() throws Exception {
        app.setOnline(true);
        release.countDown();
        openSet("Ashen Dawn");

        // Not fetched yet: nothing to share.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tapRow("ash_2");
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        app.view(R.id.preview_share).performClick();
        assertEquals(app.activity.getString(R.string.text_share_failed), ShadowToast.getTextOfLatestToast());
        app.back();

        // Denied now, so the share must first ask for the permission.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tapRow("ash_1");
        AppDriver.waitFor(() -> app.view(R.id.preview_loading).getVisibility() == View.GONE);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The failed share above took the first MediaStore entry; this one gets the second.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), written);

        app.view(R.id.preview_share).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The system's permission request is what opens, not the chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app.activity).getNextStartedActivity().getAction());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant lets the activity continue the share that was waiting on the
        // permission.
        app.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries a PNG stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        Bitmap original = BitmapFactory.decodeByteArray(image, 0, image.length);
        Bitmap stamped = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        // The stamped copy keeps the original's size. (183, 500) is horizontally centred in the
        // 366 px width and 10 px above the 510 px bottom, while the corner pixel (5, 5) is
        // unchanged.
        assertEquals(original.getWidth(), stamped.getWidth());
        assertEquals(original.getHeight(), stamped.getHeight());
        // The watermark sits at the bottom centre, over the original's black.
        assertNotEquals(original.getPixel(183, 500), stamped.getPixel(183, 500));
        assertEquals(original.getPixel(5, 5), stamped.getPixel(5, 5));
    }

    private int adInterval() throws Exception {
        Field field = MainActivity.class.getDeclaredField("adInterval");
        field.setAccessible(true);
        return field.getInt(app.activity);
    }

    @Test
    public void adCellsWhenOnlineAndInterstitialIntervalGrowsToMaximum() throws Exception {
        app.setOnline(true);
        openSet("Ashen Dawn");
        // Online, the first row is an ad cell spanning every column of the grid.
        assertEquals("ad", app.rows().get(0));
        assertTrue(app.cell(0) instanceof ItemAds);
        GridLayoutManager grid = (GridLayoutManager) app.list().getLayoutManager();
        assertEquals(grid.getSpanCount(), grid.getSpanSizeLookup().getSpanSize(0));

        app.back();
        app.setOnline(false);
        openSet("Ashen Dawn");
        // Offline, the reopened set has no ad rows.
        assertTrue(!app.rows().contains("ad"));

        // Each preview counts; after the interval the interstitial shows and the interval grows.
        app.tapRow("ash_1");
        // The expected interval before each round and after it: 10, then 15, then 20, and still 20
        // after the third round, so growth stops at 20.
        int[] expected = {10, 15, 20, 20};
        int previews = 1;
        for (int step = 0; step < 3; step++) {
            while (previews <= expected[step]) {
                assertEquals(expected[step], adInterval());
                swipe(-3000, 0);
                previews++;
            }
            // Later rounds count from 0, because the tap that opened ash_1 counts only toward the
            // first round.
            previews = 0;
            assertEquals(expected[step + 1], adInterval());
        }

        // Pauses, resumes and destroys the activity after the interstitials, so those lifecycle
        // calls run in that state.
        app.controller.pause().resume().destroy();
    }

    @Test
    public void connectivityBroadcastSwitchesPreviewOnlineAndOffline() {
        openSet("Tidal Echoes");
        app.tapRow("tde_1");
        // AppDriver starts offline, so the preview opens with its offline banner showing.
        assertEquals(View.VISIBLE, app.view(R.id.preview_offline).getVisibility());

        app.setOnline(true);
        // Each broadcast updates the open preview right away, without reopening it.
        assertEquals(View.GONE, app.view(R.id.preview_offline).getVisibility());
        app.setOnline(false);
        assertEquals(View.VISIBLE, app.view(R.id.preview_offline).getVisibility());
    }
}
