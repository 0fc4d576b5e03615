/*
 * Edits one note, held as a vertical list of components in a LinearLayout: EditText children hold
 * text, and inflated image views carry their file name as their tag. Intent extras name the
 * database, the page and an optional row id, where -1 means a new note that starts with one empty,
 * focused text field. Saving walks the children in order into {"Note":[...]} JSON, inserts or
 * updates the row with its first image, time and colour, then deletes the image files removed
 * during the session. Photos come from the camera into a fixed staging file per page and are
 * re-saved under a timestamped name in the page's image folder. Every exit through save or delete
 * sets a result code with a "changed" flag.
 */
package com.branelor.modules.scnotes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branelor.ActivityRegistry;
import com.branelor.BaseActivity;
import com.branelor.modules.scnotes.utils.DialogHelper;
import com.branelor.modules.scnotes.utils.DrawableTinter;
import com.branelor.modules.scnotes.utils.ImageFiles;
import com.branelor.modules.scnotes.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SCNotesActivity
 * The note editor: text and photos in order, a colour; saves, edits and deletes one note.
 */
public class SCNotesActivity extends BaseActivity {

    /**
     * Called only after a save that wrote to the database; deleting a note does not call it.
     */
    public interface OnNoteChangeListener {
        void onNoteChanged();
    }

    private static final String TAG = "SCNotesActivity";
    /**
     * Request code for the camera capture, matched in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    /**
     * The one result code finishChanged sends for both save and delete; the caller tells them
     * apart only through the "changed" extra.
     */
    private static final int RESULT_NOTES = 100;
    /**
     * Child i of the scnotes_colors row picks COLORS[i], so that layout may have no more swatches
     * than this array has entries.
     */
    private static final int[] COLORS = {R.color.scnotes_white, R.color.scnotes_yellow, R.color.scnotes_green,
            R.color.scnotes_blue, R.color.scnotes_pink};

    private NotesDatabase database;
    private String pageId;
    /**
     * -1 means no row exists yet; the first save replaces it with the inserted row's id, so later
     * saves and deletes act on that row.
     */
    private long noteId;
    /**
     * A resolved ARGB colour, not a resource id; this value is what the database stores and what
     * loadNote reads back.
     */
    private int noteColor;
    /**
     * Children appear in display order, and that order is the order buildNoteData writes.
     */
    private LinearLayout content;
    private OnNoteChangeListener noteChangeListener;
    // images removed from the note, deleted once the note is saved without them
    private final List<String> removedImages = new ArrayList<>();

    public void setOnNoteChangeListener(OnNoteChangeListener listener) {
        noteChangeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
        setContentView(R.layout.scnotes_activity_note);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, because getExtras is dereferenced here without a check.
        database = new NotesDatabase(this, extras.getString("DATABASE_NAME"));
        pageId = extras.getString("PAGE_ID");
        noteId = extras.getLong("_id", -1);
        content = (LinearLayout) findViewById(R.id.scnotes_note_content);

        final LinearLayout colors = (LinearLayout) findViewById(R.id.scnotes_colors);
        for (int i = 0; i < colors.getChildCount(); i++) {
            // Copied into a final local so each swatch listener keeps its own colour resource.
            final int colorRes = COLORS[i];
            colors.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoteColor(colorRes);
                    colors.setVisibility(View.GONE);
                }
            });
        }
        findViewById(R.id.scnotes_btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour button only shows or hides the swatch row; picking a swatch hides it
                // again.
                colors.setVisibility(colors.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.scnotes_btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When DialogHelper.isAtLeastMarshmallow() is true and the camera permission is
                // missing, the photo waits for onRequestPermissionsResult; otherwise the camera
                // opens at once.
                if (DialogHelper.isAtLeastMarshmallow() && ContextCompat.checkSelfPermission(SCNotesActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SCNotesActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                } else {
                    takePhoto();
                }
            }
        });
        findViewById(R.id.scnotes_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        View deleteButton = findViewById(R.id.scnotes_btn_delete);
        // Only a note that already has a row can be deleted.
        deleteButton.setVisibility(noteId != -1 ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // An existing note is rebuilt from its row. A new one starts white with one empty text
        // field, which gets the focus and the keyboard.
        if (noteId != -1) {
            loadNote();
        } else {
            setNoteColor(COLORS[0]);
            ViewUtils.showKeyboard(this, addText(""));
        }
    }

    private void loadNote() {
        Cursor cursor = database.getNote(noteId);
        try {
            // When no row matches the id, the editor stays empty except for the trailing text
            // field added below.
            if (cursor.moveToFirst()) {
                noteColor = cursor.getInt(cursor.getColumnIndex("noteColor"));
                content.setBackgroundColor(noteColor);
                // The stored text is the JSON that buildNoteData wrote. Any component whose type
                // is not "image" is read as text.
                JSONArray array = new JSONObject(cursor.getString(cursor.getColumnIndex("text"))).getJSONArray("Note");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject component = array.getJSONObject(i);
                    if (component.getString("type").equals("image")) {
                        addImage(component.getString("path"));
                    } else {
                        addText(component.getString("text"));
                    }
                }
            }
        } catch (JSONException e) {
            // Components added before the malformed part stay in the editor.
            Log.e(TAG, "Could not parse malformed JSON: ", e);
        } finally {
            cursor.close();
        }
        // The last child must be an EditText so there is always somewhere to type after an image.
        // A note that already ends in text gets no extra field.
        if (content.getChildCount() == 0 || !(content.getChildAt(content.getChildCount() - 1) instanceof EditText)) {
            addText("");
        }
    }

    private EditText addText(String text) {
        // With attachToRoot false, inflate returns the EditText itself, so its text can be set
        // before it is added.
        EditText editText = (EditText) LayoutInflater.from(this).inflate(R.layout.scnotes_text_component, content, false);
        editText.setText(text);
        content.addView(editText);
        return editText;
    }

    private void addImage(final String fileName) {
        final View component = LayoutInflater.from(this).inflate(R.layout.scnotes_image_component, content, false);
        // The tag carries the file name that buildNoteData and firstImage read back when saving.
        component.setTag(fileName);
        // The image is decoded from the page's image folder. A missing file leaves the view
        // without a bitmap but keeps the component and its tag.
        Bitmap bitmap = BitmapFactory.decodeFile(ViewUtils.getImagesPath(pageId) + "/" + fileName);
        ((ImageView) component.findViewById(R.id.scnotes_image)).setImageBitmap(bitmap);
        ((ImageButton) component.findViewById(R.id.scnotes_remove_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is only staged. The view is hidden and then passed through
                // ViewUtils.removeHiddenViews, and the file itself is deleted only when the note
                // is saved. Leaving without saving keeps the file.
                component.setVisibility(View.GONE);
                removedImages.add(fileName);
                ViewUtils.removeHiddenViews(content);
            }
        });
        content.addView(component);
    }

    private void setNoteColor(int colorRes) {
        // noteColor and the background take the resolved colour, while the colour button's icon is
        // tinted from the resource id.
        noteColor = ContextCompat.getColor(this, colorRes);
        content.setBackgroundColor(noteColor);
        ((ImageButton) findViewById(R.id.scnotes_btn_color)).setImageDrawable(DrawableTinter.create(this)
                .withDrawable(R.drawable.scnotes_color).withColor(colorRes).applyTint().getTintedDrawable());
    }

    private File getPhotoFile() {
        // Every capture reuses this one path per page, so each photo overwrites the last one; it
        // is only a staging file until onActivityResult copies it.
        return new File(getExternalCacheDir() + "/" + pageId + "/note.jpeg");
    }

    private void takePhoto() {
        File photo = getPhotoFile();
        // The camera app writes into this file, so its folder must exist before the intent is
        // sent.
        photo.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFiles.getFileUri(photo, this));
        // The URI from ImageFiles.getFileUri is handed over with a write grant so the camera app
        // can write to it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only one permission was requested, so only the first result is checked. An empty
            // array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // On denial a dialog reports that the camera permission is needed, and no photo is
                // taken.
                DialogHelper.FinishDialogFragment.newInstance(false, R.string.scnotes_camera_permission)
                        .show(getSupportFragmentManager(), "FinishDialogFragment");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            // The staging file is decoded and saved again under a millisecond-timestamped name, so
            // later captures cannot overwrite it. A cancelled capture, an undecodable file or a
            // failed save adds nothing.
            Bitmap photo = BitmapFactory.decodeFile(getPhotoFile().getPath());
            String fileName = "IMG_" + System.currentTimeMillis() + ".jpeg";
            if (photo != null && ImageFiles.saveBitmap(photo, ViewUtils.getImagesPath(pageId), fileName)) {
                addImage(fileName);
                // An empty text field after the new image keeps a place to type below it.
                addText("");
            }
        }
    }

    /**
     * The note as JSON: its parts in order, text that is not blank and images.
     */
    private String buildNoteData() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < content.getChildCount(); i++) {
            View component = content.getChildAt(i);
            JSONObject json = new JSONObject();
            if (component instanceof EditText) {
                String text = ((EditText) component).getText().toString();
                // Blank text parts are dropped, so the empty spacer fields after images are never
                // stored. loadNote adds one back at the end.
                if (ViewUtils.isBlank(text)) {
                    continue;
                }
                json.put("type", "text");
                json.put("text", text);
            } else {
                // Every child that is not an EditText is treated as an image component, keyed by
                // its tag.
                json.put("type", "image");
                json.put("path", component.getTag());
            }
            array.put(json);
        }
        // Returns null when no part remains, which saveNote takes to mean nothing to save. One
        // image and an empty field give {"Note":[{"type":"image","path":"IMG_….jpeg"}]}.
        return array.length() == 0 ? null : new JSONObject().put("Note", array).toString();
    }

    /**
     * Gives the tag of the first image in display order, stored with the row beside the JSON, or
     * null when the note holds only text.
     */
    private String firstImage() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof EditText)) {
                return (String) content.getChildAt(i).getTag();
            }
        }
        return null;
    }

    private void saveNote() {
        // The keyboard is hidden first because the activity finishes at the end of this method.
        ViewUtils.hideKeyboard(this, content);
        String noteData;
        try {
            noteData = buildNoteData();
        } catch (JSONException e) {
            Log.e(TAG, "Could not write the note: ", e);
            // On a JSON error nothing is written and the editor stays open.
            return;
        }
        // An empty note writes nothing, even when it is an existing note, and applies no staged
        // image deletions. It still finishes, with changed set to false.
        if (noteData != null) {
            long date = System.currentTimeMillis();
            if (noteId == -1) {
                // Keeping the returned id means a later delete or save in this session acts on the
                // new row.
                noteId = database.insertNote(noteData, firstImage(), date, noteColor);
            } else {
                database.updateNote(noteId, noteData, firstImage(), date, noteColor);
            }
            // Files are deleted only after the row has been written without them, so the stored
            // note never names a deleted image.
            for (String fileName : removedImages) {
                ImageFiles.deleteImage(fileName, pageId);
            }
            if (noteChangeListener != null) {
                noteChangeListener.onNoteChanged();
            }
        }
        finishChanged(noteData != null);
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.scnotes_delete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The note's image files are found through its stored JSON, so they are
                        // deleted before the row that lists them.
                        Cursor cursor = database.getNote(noteId);
                        if (cursor.moveToFirst()) {
                            ImageFiles.deleteNoteImages(cursor.getString(cursor.getColumnIndex("text")), pageId);
                        }
                        cursor.close();
                        database.deleteNote(noteId);
                        finishChanged(true);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void finishChanged(boolean changed) {
        // The caller reads "changed": true after a save that wrote data and after a delete, false
        // after an empty save.
        setResult(RESULT_NOTES, new Intent().putExtra("changed", changed));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate; any callback running after this point has no
        // open database to use.
        database.close();
        super.onDestroy();
    }
}
