/*
 * Checks the helpers behind the notes pages. NotesAdapter.noteText reads the text entries from a
 * note's JSON. ImageFiles saves and deletes image files in the folder given by
 * ViewUtils.getImagesPath, deleting only the images a note's JSON lists as image entries.
 * ViewUtils.removeHiddenViews strips a layout's hidden children.
 */
package com.branelor.modules.scnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import com.branelor.MainActivity;
import com.branelor.modules.scnotes.utils.ImageFiles;
import com.branelor.modules.scnotes.utils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The rules the notes jobs rest on: the note JSON, its image files, hidden views.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteFilesTest {

    @Test
    public void noteTextJoinsTheTextPartsOnly() {
        String note = "{\"Note\":[{\"type\":\"text\",\"text\":\"One\"},{\"type\":\"image\",\"path\":\"a.jpeg\"},{\"type\":\"text\",\"text\":\"Two\"}]}";
        // Text entries are joined with a newline and image entries are skipped. Input that is not
        // JSON, or is null, gives an empty string rather than throwing.
        assertEquals("One\nTwo", NotesAdapter.noteText(note));
        assertEquals("", NotesAdapter.noteText("not json"));
        assertEquals("", NotesAdapter.noteText(null));
    }

    @Test
    public void noteImagesAreSavedAndDeletedByTheNote() {
        // The activity is set up before getImagesPath is first called.
        Robolectric.buildActivity(MainActivity.class).setup();
        String images = ViewUtils.getImagesPath("files");
        // For the folder name "files", images live under filesDir/files/images.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/files/images", images);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(ImageFiles.saveBitmap(bitmap, images, "a.jpeg"));
        assertTrue(ImageFiles.saveBitmap(bitmap, images, "b.jpeg"));
        assertTrue(ImageFiles.saveBitmap(bitmap, images, "c.jpeg"));

        // Only an entry of type image triggers deletion. a.jpeg goes, while b.jpeg, named only in
        // a text entry, stays. Broken JSON deletes nothing and does not throw.
        ImageFiles.deleteNoteImages("{\"Note\":[{\"type\":\"text\",\"text\":\"b.jpeg\"},{\"type\":\"image\",\"path\":\"a.jpeg\"}]}", "files");
        ImageFiles.deleteNoteImages("{broken", "files");
        assertFalse(new File(images, "a.jpeg").exists());
        assertTrue(new File(images, "b.jpeg").exists());

        // deleteImage removes just the named file from the folder and leaves c.jpeg in place.
        ImageFiles.deleteImage("b.jpeg", "files");
        assertFalse(new File(images, "b.jpeg").exists());
        assertTrue(new File(images, "c.jpeg").exists());
    }

    @Test
    public void hiddenViewsAreRemoved() {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        View shown = new View(layout.getContext());
        View gone = new View(layout.getContext());
        View invisible = new View(layout.getContext());
        gone.setVisibility(View.GONE);
        invisible.setVisibility(View.INVISIBLE);
        layout.addView(gone);
        layout.addView(shown);
        layout.addView(invisible);
        // Both GONE and INVISIBLE children are removed, so only the visible child remains.
        ViewUtils.removeHiddenViews(layout);
        assertEquals(1, layout.getChildCount());
        assertSame(shown, layout.getChildAt(0));
    }
}
