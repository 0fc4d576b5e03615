/*
 * Checks the cover-image helpers and the player item's choices. decodeScaledFile picks a
 * power-of-two sample so both sides stay at least the given size. blur averages over a square of
 * the given radius, and scaleBitmap sets the width. SCAudioPlayerItem tells a stream from a file
 * by its URL and chooses which image to show.
 */
package com.branelor.modules.scaudioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverImageUtilsTest {

    @Test
    public void decodingSamplesDownWhileBothSidesStayAtTheSize() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG is 800 wide by 600 high.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For size 150, a sample of 4 gives 200x150, while 8 would give 100x75, below 150; hence
        // width 200. Size 300 gives sample 2 and width 400, and size 600 gives sample 1 and width
        // 800.
        assertEquals(200, CoverImageUtils.decodeScaledFile(file.getPath(), 150).getWidth());
        assertEquals(400, CoverImageUtils.decodeScaledFile(file.getPath(), 300).getWidth());
        assertEquals(800, CoverImageUtils.decodeScaledFile(file.getPath(), 600).getWidth());
    }

    @Test
    public void blurSpreadsAPixelOverItsRadius() {
        Bitmap bitmap = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // The bitmap is all black except one white pixel at the center.
        bitmap.setPixel(4, 4, Color.WHITE);
        Bitmap blurred = CoverImageUtils.blur(bitmap, 1);
        // With radius 1 each output pixel averages a 3x3 box, so one white pixel out of nine gives
        // 255/9, which is 28. That value appears at the center and at the diagonal neighbour
        // (3,5). (2,4) is two columns away, so it stays black and fully opaque.
        assertEquals(255 / 9, Color.red(blurred.getPixel(4, 4)));
        assertEquals(255 / 9, Color.red(blurred.getPixel(3, 5)));
        assertEquals(0, Color.red(blurred.getPixel(2, 4)));
        assertEquals(255, Color.alpha(blurred.getPixel(2, 4)));
        assertEquals(3, CoverImageUtils.scaleBitmap(bitmap, 3, 2, false).getWidth());
    }

    @Test
    public void itemChoosesStreamAndImage() {
        SCAudioPlayerItem item = new SCAudioPlayerItem();
        // An http(s) URL counts as a stream; a filesystem path does not.
        item.mediaUrlString = "https://localhost/live";
        assertTrue(item.isStream());
        item.mediaUrlString = "/sdcard/song.mp3";
        assertFalse(item.isStream());
        // With no image set the result is an empty string. imageUrl is used when it is the only
        // one set, and artWork wins once both are set.
        assertEquals("", item.getAnyImageUrl());
        item.imageUrl = "image.png";
        assertEquals("image.png", item.getAnyImageUrl());
        item.artWork = "art.png";
        assertEquals("art.png", item.getAnyImageUrl());
    }
}
