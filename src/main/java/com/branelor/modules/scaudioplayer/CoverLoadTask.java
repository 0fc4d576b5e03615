/*
 * Loads a cover image off the UI thread and builds a small blurred copy of it for use as a
 * background. doInBackground resolves the URI to a local file and decodes it full-size or scaled.
 * If the file is absent it falls back to a bundled asset, then derives the thumbnail. onPreExecute
 * and onPostExecute notify a weakly held listener on the UI thread. Call setContext and
 * setListener before execute, since the fallback and both notifications read those references.
 */
package com.branelor.modules.scaudioplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.branelor.ActivityRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * -1 means decode at the file's own size; any other value goes to the scaling decoder and also
     * sizes the thumbnail.
     */
    private int coverSize;
    /**
     * Written in doInBackground and read in onPostExecute; it stays null when no cover was
     * decoded.
     */
    private Bitmap coverThumb;
    private WeakReference<CoverLoadListener> listenerRef;
    private WeakReference<Context> contextRef;

    public interface CoverLoadListener {
        void onLoadStart();
        void onCoverLoaded(Bitmap cover, Bitmap thumb);
    }

    public CoverLoadTask(int coverSize) {
        this.coverSize = coverSize;
    }

    protected Bitmap doInBackground(String... uris) {
        String coverUri = uris[0];

        Bitmap cover;
        String filePath = ActivityRegistry.getInstance().resolvePath(coverUri);
        Uri fileUri = Uri.parse(filePath);
        String localPath = fileUri.getPath();
        File coverFile = new File(localPath);

        if (coverFile.exists()) {
            if (coverSize == -1) {
                cover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            } else {
                cover = CoverImageUtils.decodeScaledFile(coverFile.getAbsolutePath(), coverSize);
            }
        } else {
             // Load "no cover" image.
             try {
                Context context = contextRef != null ? contextRef.get() : null;
                if (context != null) {
                    try (InputStream stream = context.getAssets().open("scaudioplayer/scaudioplayer_no_cover.png")) {
                        cover = BitmapFactory.decodeStream(stream);
                    }
                } else {
                    cover = null;
                }
            } catch (IOException e) {
                Log.e("SCAudioPlayerCoverLoad", "Error", e);
                cover = null;
            }
        }

        // A cancelled task skips the thumbnail work, and AsyncTask then calls onCancelled instead
        // of onPostExecute, so the listener hears nothing.
        if (isCancelled()) {
            return null;
        }

        if (cover != null) {
            int width;
            int height;
            // The thumbnail is one sixth of the cover per side: coverSize 600 gives 100x100, while
            // with -1 a 1200x900 bitmap gives 200x150.
            if (coverSize == -1) {
                width = cover.getWidth() / 6;
                height = cover.getHeight() / 6;
            } else {
                width = coverSize / 6;
                height = coverSize / 6;
            }
            Bitmap bmp = CoverImageUtils.scaleBitmap(cover, width, height, false);
            coverThumb = CoverImageUtils.blur(bmp, 5);
        }

        return cover;
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    protected void deliverCover(Bitmap cover) {
        if (listenerRef == null) {
            return;
        }

        CoverLoadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCoverLoaded(cover, coverThumb);
        }
    }

    public void setListener(CoverLoadListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void onPostExecute(Bitmap cover) {
        deliverCover(cover);
    }

    @Override
    protected void onPreExecute() {
        if (listenerRef == null) {
            return;
        }

        CoverLoadListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadStart();
        }
    }

}
