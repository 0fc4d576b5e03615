package com.branelor.modules.scnotes;

import android.support.v4.content.FileProvider;

/**
 * SCNotesFileProvider
 * Shares the photo file of a note with the camera.
 */
public class SCNotesFileProvider extends FileProvider {
}
