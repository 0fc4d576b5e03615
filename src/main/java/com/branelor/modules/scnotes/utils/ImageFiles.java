/*
 * Manages note image files under the per-page folder from ViewUtils.getImagesPath. It builds URIs
 * for files, writes bitmaps as JPEG, and deletes either one image or every image a note's JSON
 * body refers to. Deletion uses FileUtils.deleteQuietly, which does not throw, and only a
 * successful delete is logged.
 */
package com.branelor.modules.scnotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.branelor.modules.scnotes.SCNotesFileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFiles {
    
    private static final String TAG = ImageFiles.class.getSimpleName();
    
    /**
     * Return the proper URI for the specified file.
     */
    public static Uri getFileUri(File photo, Context context) {
        // From API 22 on the URI comes from the file provider, below that a plain file URI is used.
        Uri photoURI;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            photoURI = Uri.fromFile(photo);
        } else {
            // The authority is the package name plus ".SCNotesFileProvider" and must match the
            // provider's declared authority.
            photoURI = SCNotesFileProvider.getUriForFile(context,
                    context.getPackageName() + ".SCNotesFileProvider", photo);
        }
        return photoURI;
    }
    
    /**
     * Delete saved images linked to the note being deleted
     */
    public static void deleteNoteImages(String noteData, String pageId) {
        if (noteData != null) {
            try {
                JSONObject bodyJson = new JSONObject(noteData);
                // The body is expected to look like
                // {"Note":[{"type":"image","path":"a.jpg"},...]}. A missing "Note" key, or a
                // component without "type", throws JSONException, which stops the loop, so images
                // after that point are not deleted.
                JSONArray array = bodyJson.getJSONArray("Note");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);
                    boolean isImageComponent = jsObj.getString("type").equals("image");
                    if (isImageComponent) {
                        // For pageId "p1" and path "a.jpg" this gives "<storage>/p1/images/a.jpg".
                        File imageFile = new File(ViewUtils.getImagesPath(pageId) + "/" + jsObj.getString("path"));
                        if (imageFile.exists()) {
                            // delete image file
                            boolean deleted = FileUtils.deleteQuietly(imageFile);
                            if (deleted) {
                                Log.i(TAG, "Image deleted! ");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse malformed JSON: ", e);
            }
        }
    }
    
    /**
     * Save given bitmap as a JPEG file in the given folder
     */
    public static boolean saveBitmap(Bitmap bitmap, String imagePath, String imageFileName) {
        FileOutputStream out = null;
        BufferedOutputStream buffStream = null;
        
        File dest = new File(imagePath);
        // The mkdirs result is ignored. If the folder cannot be created, the FileOutputStream
        // constructor throws FileNotFoundException and the method returns false.
        dest.mkdirs();
        
        try {
            String fullFilePath = dest.toString() + "/" + imageFileName;
            
            out = new FileOutputStream(fullFilePath);
            buffStream = new BufferedOutputStream(out);
            // Quality 100 is the highest JPEG quality. The return value is compress's own result,
            // even when the file was opened and written.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffStream);
            buffStream.flush();
            buffStream.close();
            
            return compressed;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Error saving image file: ", e);
            return false;
        } catch (IOException ex) {
            // Compress, flush or close failed, so closing is tried once more and any second
            // failure is only logged.
            Log.w(TAG, "Error saving image file: ", ex);
            try {
                buffStream.close();
            } catch (IOException e) {
                Log.w(TAG, "Error saving image file: ", e);
            }
            return false;
        }
    }
    
    /**
     * Delete unused image from file system
     */
    public static void deleteImage(String imagePath, String pageId) {
        // Uses the same path rule as deleteNoteImages: <images folder of pageId>/imagePath.
        File imageFile = new File(ViewUtils.getImagesPath(pageId) + "/" + imagePath);
        if (imageFile.exists()) {
            // delete image file
            boolean deleted = FileUtils.deleteQuietly(imageFile);
            if (deleted) {
                Log.i(TAG, "Image deleted! ");
            }
        }
    }
    
}
