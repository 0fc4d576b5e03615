/*
 * Tests a page that shows one image file. The page decodes the file at a reduced sample size,
 * turns it by its EXIF orientation, stores the result in a shared cache and reports taps. Further
 * tests cover a missing file, the sample-size rule on its own, and the scan progress task's
 * dialog. The helpers write a JPEG with a chosen orientation tag and open MainActivity on the
 * fragment with that path. They then poll the image view while running the main looper, because
 * the bitmap appears only after both looper work and wall-clock time have passed.
 */
package com.branelor.modules.scandocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.branelor.MainActivity;
import com.branelor.MainActivityTest;
import com.branelor.R;
import com.branelor.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanDocumentImageFragmentTest {

    /**
     * Writes a blank bitmap of the given size as a JPEG named page.jpg in the cache dir and
     * returns its path. Every call overwrites that same file.
     */
    private static String writeJpeg(int width, int height, String orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added after compressing, and saveAttributes rewrites the file
        // with it. The page must read this tag to decide how far to turn the image.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file.getPath();
    }

    private static MainActivity showPage(String path) {
        Bundle arguments = new Bundle();
        // The key must match the one the fragment reads its path from. pageIntent names the
        // fragment class and carries these arguments.
        arguments.putString("ARG_IMAGE_PATH", path);
        return Robolectric.buildActivity(MainActivity.class,
                MainActivityTest.pageIntent(ScanDocumentImageFragment.class.getName(), arguments)).setup().get();
    }

    private static Bitmap bitmapOf(ImageView imageView) {
        // A null drawable means nothing is shown yet. Otherwise the drawable is expected to be a
        // BitmapDrawable.
        return imageView.getDrawable() == null ? null : ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * Runs at most `tries` rounds, stopping as soon as a bitmap shows. Each round advances the
     * main looper by 60 ms and sleeps 20 ms of real time. With 10 tries it gives up after about
     * 600 ms of looper time and returns null.
     */
    private static Bitmap shownBitmap(ImageView imageView, int tries) throws InterruptedException {
        for (int i = 0; i < tries && bitmapOf(imageView) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(20);
        }
        return bitmapOf(imageView);
    }

    @Test
    public void showsTheImageSampledAndTurnedAndReportsClicks() throws Exception {
        // The image is 4000 wide by 3000 high, tagged as needing a quarter turn.
        String path = writeJpeg(4000, 3000, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        MainActivity activity = showPage(path);
        ScanDocumentImageFragment fragment = (ScanDocumentImageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        BitmapCache cache = new BitmapCache(64 * 1024 * 1024);
        // The cache is set after setup, yet the test expects it to end up holding the shown
        // bitmap. The fragment therefore has to use its cache when the load completes.
        fragment.setCache(cache);
        final ScanDocumentImageFragment[] clicked = new ScanDocumentImageFragment[1];
        // The one-element array lets the lambda record which fragment was clicked, since a lambda
        // cannot assign a local variable.
        fragment.setOnImageClickListener(f -> clicked[0] = f);

        ImageView imageView = activity.findViewById(R.id.imageView);
        Bitmap bitmap = shownBitmap(imageView, 100);
        Point screen = DisplayUtils.getScreenSize(activity);
        // The expected sample is recomputed against 70% of the screen on each side. For example, a
        // sample of 4 gives 750 by 1000 once turned.
        int sample = BitmapLoader.calculateInSampleSize(4000, 3000, (int) (screen.x * 0.7), (int) (screen.y * 0.7));
        assertTrue(sample > 1);
        // turned a quarter: the sampled width is now the height
        assertEquals(3000 / sample, bitmap.getWidth());
        assertEquals(4000 / sample, bitmap.getHeight());
        // assertSame shows the cache, keyed by the file path, holds the very bitmap shown, not a
        // copy.
        assertSame(bitmap, cache.get(path));

        imageView.performClick();
        assertSame(fragment, clicked[0]);

        // a second showing with the cache takes the cached bitmap
        ScanDocumentImageFragment again = new ScanDocumentImageFragment();
        again.setArguments(fragment.getArguments());
        again.setCache(cache);
        // commitNow swaps the fragment at once. A single 60 ms idle is then enough, and the
        // identical bitmap proves no new decode took place.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, again).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertSame(bitmap, bitmapOf((ImageView) activity.findViewById(R.id.imageView)));
    }

    @Test
    public void aMissingFileLeavesTheViewEmpty() throws Exception {
        // none.jpg is never written, so after ten polls the view is still empty.
        MainActivity activity = showPage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg").getPath());
        assertNull(shownBitmap((ImageView) activity.findViewById(R.id.imageView), 10));
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSides() {
        // For 400x200 into 150x100, halving once gives 200x100, still at or above both sides,
        // while halving again gives 100x50, which is too small; hence 2. For 1600x1600 into
        // 300x400, a sample of 4 gives 400x400 but 8 gives 200, below 300; hence 4.
        assertEquals(1, BitmapLoader.calculateInSampleSize(100, 100, 100, 100));
        assertEquals(2, BitmapLoader.calculateInSampleSize(400, 200, 150, 100));
        assertEquals(4, BitmapLoader.calculateInSampleSize(1600, 1600, 300, 400));
    }

    @Test
    public void scanProgressShowsItsDialogWhileRunning() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating and executing the task shows a ProgressDialog straight away, with the
        // in-progress title and the please-wait message.
        ScanProgressTask task = new ScanProgressTask(activity);
        task.execute();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.scan_document_in_progress), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.scan_document_please_wait), shadowOf(dialog).getMessage().toString());
        // Idles up to 100 times, stopping once the task's end has closed the dialog.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }
}
