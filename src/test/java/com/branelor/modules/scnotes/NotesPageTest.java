/*
 * Robolectric tests for the notes page: MainActivity shows NotesFragment, and its list, the
 * SCNotesActivity editor and NotesDatabase are checked together. Setup seeds two notes and a stray
 * cache file before the page starts, then brings the page to the screen. openEditor clicks a
 * trigger, stops the page as Android would, and builds the editor from the captured intent.
 * returnToPage checks the editor's result, hands it back to the page and restarts it. A test must
 * call openEditor before returnToPage, because the second consumes the request that the first only
 * peeks at.
 */
package com.branelor.modules.scnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branelor.MainActivity;
import com.branelor.MainActivityTest;
import com.branelor.modules.scnotes.utils.ImageFiles;
import com.branelor.modules.scnotes.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The notes page's jobs, from MainActivity showing NotesFragment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesPageTest {

    /**
     * Kept so tests can drive the page's lifecycle around each editor visit (pause, stop, restart,
     * resume).
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;
    /**
     * Created in the page's cache folder before start; listsTheNotesNewestFirstInTwoColumns
     * expects it gone, so starting the page clears it.
     */
    private File leftover;

    @Before
    public void openPage() throws IOException {
        Bundle arguments = new Bundle();
        arguments.putString("storeId", "store");
        arguments.putString("PAGE_ID", "page");
        Intent intent = MainActivityTest.pageIntent(NotesFragment.class.getName(), arguments);
        // Only create() runs here, so the seeded notes are already stored when start and resume
        // load the list.
        page = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = page.get();
        leftover = new File(activity.getExternalCacheDir(), "page/note.jpeg");
        leftover.getParentFile().mkdirs();
        leftover.createNewFile();
        // The seeded rows get ids 1 (Older, time 1000) and 2 (Newer, time 2000), as later tests
        // rely on; the higher time is expected to sort first.
        NotesDatabase database = new NotesDatabase(activity, "notes-store.db");
        database.insertNote("{\"Note\":[{\"type\":\"text\",\"text\":\"Older\"}]}", null, 1000, 0);
        database.insertNote("{\"Note\":[{\"type\":\"text\",\"text\":\"Newer\"}]}", null, 2000, 0);
        page.start().resume().visible();
        // Drains posted main-looper work such as list loading, so cards exist before any
        // assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.lists);
        // Without an exact 1080x1920 measure and layout, the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View card(int position) {
        // Throws a NullPointerException if the position has no bound holder after layout.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String cardText(int position) {
        return ((TextView) card(position).findViewById(R.id.scnotes_card_text)).getText().toString();
    }

    private SCNotesActivity openEditor(View trigger) {
        trigger.performClick();
        // Mirrors the editor covering the page, so the later restart().resume() acts like a real
        // return.
        page.pause().stop();
        // peek leaves the request queued; returnToPage or a test later removes it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SCNotesActivity.class, intent).setup().get();
    }

    private void returnToPage(SCNotesActivity editor) {
        idle();
        assertTrue(editor.isFinishing());
        // The editor reports a save or delete with result code 100 and a true "changed" extra.
        assertEquals(100, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("changed", false));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result must reach the page before restart, so that the resume shows the changed
        // notes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        page.restart().resume();
        idle();
    }

    /**
     * Returns the first EditText in the note body, or null if there is none; the tests assume the
     * editor always provides one.
     */
    private static EditText firstText(SCNotesActivity editor) {
        LinearLayout content = editor.findViewById(R.id.scnotes_note_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditText) return (EditText) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void listsTheNotesNewestFirstInTwoColumns() {
        assertEquals(activity.getString(R.string.scnotes_title), activity.getTitle().toString());
        assertEquals(2, ((StaggeredGridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Newer", cardText(0));
        assertEquals("Older", cardText(1));
        assertFalse(leftover.exists());
    }

    @Test
    public void aNewNoteIsSavedAndShownAtTheTop() {
        SCNotesActivity editor = openEditor(activity.findViewById(R.id.floatingActionButtonCreateNote));
        firstText(editor).setText("Buy milk");
        editor.findViewById(R.id.scnotes_btn_save).performClick();
        returnToPage(editor);
        // Three cards: the two seeded notes plus the new one, which is newest and so comes first.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Buy milk", cardText(0));
    }

    @Test
    public void editingACardUpdatesTheSameNote() {
        SCNotesActivity editor = openEditor(card(1));
        assertEquals("Older", firstText(editor).getText().toString());
        firstText(editor).setText("Changed");
        editor.findViewById(R.id.scnotes_btn_save).performClick();
        returnToPage(editor);
        // A fresh database object over the same file. Two rows and first id 1 show that the Older
        // note was updated in place rather than inserted again.
        Cursor cursor = new NotesDatabase(activity, "notes-store.db").getAllNotes();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1, cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals("Changed", cardText(0));
    }

    // Takes a photo as the camera would, into the URI the editor hands over
    private File takePhoto(SCNotesActivity editor) throws IOException {
        // With the permission granted, the photo button goes straight to the camera intent and no
        // permission request is made.
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.scnotes_btn_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.branelor.SCNotesFileProvider", output.getAuthority());
        // The test writes the picture into the cache path the editor expects, standing in for the
        // camera app writing to the URI.
        File photo = new File(editor.getExternalCacheDir(), "page/note.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An OK result makes the editor copy the photo into the page's images folder, and exactly
        // one file is expected there.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        File[] saved = new File(ViewUtils.getImagesPath("page")).listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void aPhotoIsAddedShownOnTheCardAndRemoved() throws IOException {
        SCNotesActivity editor = openEditor(activity.findViewById(R.id.floatingActionButtonCreateNote));
        firstText(editor).setText("With photo");
        File image = takePhoto(editor);
        assertNotNull(editor.findViewById(R.id.scnotes_image));
        editor.findViewById(R.id.scnotes_btn_save).performClick();
        returnToPage(editor);
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.scnotes_card_image).getVisibility());

        // removed, then left without saving: the note keeps its photo
        editor = openEditor(card(0));
        editor.findViewById(R.id.scnotes_remove_image).performClick();
        assertEquals(null, editor.findViewById(R.id.scnotes_image));
        // Leaving by back skips saving, so the removed photo must still exist on disk.
        editor.onBackPressed();
        assertTrue(image.exists());
        // Back delivers no result here, so the pending request is dropped by hand before
        // restarting the page.
        shadowOf(activity).getNextStartedActivityForResult();
        page.restart().resume();

        editor = openEditor(card(0));
        assertNotNull(editor.findViewById(R.id.scnotes_image));
        editor.findViewById(R.id.scnotes_remove_image).performClick();
        editor.findViewById(R.id.scnotes_btn_save).performClick();
        returnToPage(editor);
        // Saving after removal deletes the image file and hides the card's image view.
        assertFalse(image.exists());
        assertEquals(View.GONE, card(0).findViewById(R.id.scnotes_card_image).getVisibility());
    }

    @Test
    public void aRefusedCameraShowsWhy() {
        SCNotesActivity editor = openEditor(activity.findViewById(R.id.floatingActionButtonCreateNote));
        // The permission is denied first, so the photo button asks for it instead of opening the
        // camera.
        shadowOf(editor.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.scnotes_btn_photo).performClick();
        // The denial is delivered directly with request code 2, in place of the system dialog,
        // which Robolectric does not show.
        editor.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // The explanation appears as a DialogFragment tagged "FinishDialogFragment", whose message
        // names the app.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("FinishDialogFragment");
        String message = ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(editor.getString(R.string.scnotes_camera_permission, editor.getString(R.string.app_name)), message);
    }

    @Test
    public void theChosenColourIsStoredAndColoursTheCard() {
        SCNotesActivity editor = openEditor(card(0));
        editor.findViewById(R.id.scnotes_btn_color).performClick();
        ((LinearLayout) editor.findViewById(R.id.scnotes_colors)).getChildAt(2).performClick();
        editor.findViewById(R.id.scnotes_btn_save).performClick();
        returnToPage(editor);
        int green = activity.getResources().getColor(R.color.scnotes_green);
        // Id 2 is the Newer note, shown at card(0), so the colour is checked both in the row and
        // on the card background.
        Cursor cursor = new NotesDatabase(activity, "notes-store.db").getNote(2);
        cursor.moveToFirst();
        assertEquals(green, cursor.getInt(cursor.getColumnIndex("noteColor")));
        assertEquals(green, ((ColorDrawable) card(0).getBackground()).getColor());
    }

    @Test
    public void deletingANoteRemovesItAndItsImages() {
        // A 4x4 image is put in the page's images folder and linked to note 2, with time 3000 so
        // it stays at the top.
        ImageFiles.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), ViewUtils.getImagesPath("page"), "photo.jpeg");
        File image = new File(ViewUtils.getImagesPath("page"), "photo.jpeg");
        new NotesDatabase(activity, "notes-store.db").updateNote(2,
                "{\"Note\":[{\"type\":\"text\",\"text\":\"Newer\"},{\"type\":\"image\",\"path\":\"photo.jpeg\"}]}", "photo.jpeg", 3000, 0);
        assertTrue(image.exists());

        SCNotesActivity editor = openEditor(card(0));
        editor.findViewById(R.id.scnotes_btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnToPage(editor);
        assertFalse(image.exists());
        // One card is left, the Older note, and the linked image file is removed with the deleted
        // note.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Older", cardText(0));
    }
}
