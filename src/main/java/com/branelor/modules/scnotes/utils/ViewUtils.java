/*
 * Static helpers for the notes screens. They count and prune hidden children of a LinearLayout,
 * resolve per-page storage and thumbnail paths, show and hide the soft keyboard, attach a
 * note-change listener to SCNotesActivity, and test for blank strings.
 */
package com.branelor.modules.scnotes.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.branelor.ActivityRegistry;
import com.branelor.modules.scnotes.SCNotesActivity;

import java.io.File;

public class ViewUtils {

    /**
     * Return the number of visible children.
     */
    public static int countVisibleChildren(LinearLayout layout) {
        int visible = 0;
        int childCount = layout.getChildCount();

        // Only VISIBLE children are counted; INVISIBLE and GONE children are both excluded.
        for (int x = 0; x < childCount; x++) {
            View child = layout.getChildAt(x);
            if (child.getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return visible;
    }

    /**
     * Return the folder where images of the given page are stored.
     */
    public static String getImagesPath(String pageId) {
        // For pageId "p1" this returns "<storage path>/p1/images". A null pageId becomes the
        // literal segment "null".
        return ActivityRegistry.getInstance().getStoragePath() + "/" + pageId + "/images";
    }

    /**
     * Display soft keyboard for the given view.
     */
    public static void showKeyboard(Activity activity, View view) {
        // The keyboard is shown only if the view actually took focus and an activity is available.
        if (view.requestFocus() && activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Hide soft keyboard for the given view.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The window token ties the request to the view's window; flags 0 hides the keyboard
            // however it was shown.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Delete thumbnail image if exist
     */
    public static void deleteNoteThumbnail(Context context, String pageId) {
        // The thumbnail sits at <external cache dir>/<pageId>/note.jpeg. NotesFragment clears it
        // each time its view is created.
        String thumbnailPath = context.getExternalCacheDir() + "/" + pageId + "/note.jpeg";
        File image = new File(thumbnailPath);
        if(image.exists() && image.isFile()){
            image.delete();
        }
    }

    /**
     * set the given listener on the fragment's activity
     * only if its activity is SCNotesActivity instance
     */
    public static void setNoteListener(Fragment noteChangeListenerFragment,
                                       SCNotesActivity.OnNoteChangeListener noteChangeListenerContext){
        // instanceof is false for a null activity as well, so a detached fragment gets no
        // listener.
        if(noteChangeListenerFragment.getActivity() instanceof SCNotesActivity){
            SCNotesActivity sCNotesActivity = (SCNotesActivity)noteChangeListenerFragment.getActivity();
            sCNotesActivity.setOnNoteChangeListener(noteChangeListenerContext);
        }
    }
    
    /**
     * Helper method to remove view that are hidden from target LinearLayout 
     */
    public static void removeHiddenViews(LinearLayout target){
        // When every child is visible the counts match and the loop is skipped.
        if(target.getChildCount() != ViewUtils.countVisibleChildren(target)){
            // Walking backwards means removing a child never shifts the indexes of children not
            // yet checked.
            for(int i = target.getChildCount() - 1; i >= 0 ; i --){
                View component = target.getChildAt(i);
                if(component.getVisibility() == View.GONE || component.getVisibility() == View.INVISIBLE){
                    target.removeView(component);
                }
            }
        }
    }
    
    public static boolean isBlank(String str){
        // Null, "" and whitespace-only strings such as "  " all count as blank.
        return str == null || TextUtils.getTrimmedLength(str) == 0;
    }
    
    
}
