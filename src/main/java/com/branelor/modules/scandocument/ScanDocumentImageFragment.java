/*
 * Shows one scanned document image in a fragment, decoding it off the main thread and reusing a
 * shared bitmap cache. onCreateView inflates the layout and reads the image path from the
 * arguments. Shortly after the view is created, loadImage checks the cache and, on a miss, starts
 * a LoadImageTask that decodes the file, stores the result in the cache and shows it. The
 * cancelled flag and loadTask are set during loading and torn down in onDestroyView so that late
 * callbacks do nothing after the view is gone. Callers supply the cache and the click listener
 * through setters.
 */
package com.branelor.modules.scandocument;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.branelor.BaseFragment;
import com.branelor.R;
import com.branelor.util.DisplayUtils;
import com.branelor.util.ImageOrientation;

public class ScanDocumentImageFragment extends BaseFragment {

    public interface ImageClickListener {
        void onClick(ScanDocumentImageFragment fragment);
    }

    private FrameLayout rootView;
    private ImageView imageView;
    private String imagePath;
    private BitmapCache cache;
    private ImageClickListener listener;
    private LoadImageTask loadTask;
    /**
     * Set true in onDestroyView and reset in onViewCreated; only the delayed load runnable reads
     * it.
     */
    private boolean cancelled = false;

    // Sizes tried in turn when decoding at the screen-based size fails
    private static final Point[] fallbackSizes = new Point[]{
            new Point(1152, 1536),
            new Point(768, 1024),
            new Point(600, 800)
    };

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Checked again after the decode, which can take a long time: a task cancelled
            // meanwhile recycles its bitmap instead of caching it.
            if (isCancelled()) return null;
            Bitmap bitmap = decodeScaledBitmap();
            if (isCancelled()) {
                if (bitmap != null) bitmap.recycle();
                return null;
            }
            cacheBitmap(bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

    }

    /**
     * Returns null when decoding yields nothing or runs out of memory, so the caller can retry at
     * a smaller size; a decoded bitmap is RGB_565 and then orientation-corrected.
     */
    private Bitmap decodeBitmap(Point dimensions) {
        try {
            Bitmap bitmap = BitmapLoader.decodeSampledBitmap(imagePath, dimensions.x, dimensions.y, Bitmap.Config.RGB_565);
            if (bitmap != null) {
                bitmap = ImageOrientation.correctOrientation(imagePath, bitmap);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Example: a 1080x1920 screen gives a first attempt at 756x1344; if that fails, the fallback
     * sizes are tried largest first, stopping at the first success, and null comes back if every
     * size fails.
     */
    private Bitmap decodeScaledBitmap() {
        Point imageSize = DisplayUtils.getScreenSize(getActivity());
        // Compound assignment narrows back to int, so fractions are truncated.
        imageSize.x *= 0.7;
        imageSize.y *= 0.7;
        Bitmap bitmap = decodeBitmap(imageSize);

        if (bitmap == null) {
            for (Point fallbackSize : fallbackSizes) {
                bitmap = decodeBitmap(fallbackSize);
                if (bitmap != null) {
                    break;
                }
            }
        }
        return bitmap;
    }

    private void cacheBitmap(Bitmap bitmap) {
        if (bitmap != null && cache != null) {
            cache.put(imagePath, bitmap);
        }
    }

    /**
     * With showPlaceholder true the cache is skipped and a fresh decode always starts; otherwise a
     * cache hit is shown at once and only a miss starts a decode.
     */
    private void loadImage(boolean showPlaceholder) {
        if (imagePath != null) {
            Bitmap bitmap = null;
            if (showPlaceholder) {
                loadTask = new LoadImageTask();
                loadTask.execute();
            } else {
                bitmap = getCachedBitmap();
                if (bitmap == null) {
                    loadTask = new LoadImageTask();
                    loadTask.execute();
                }
            }
            // Null here clears the view until onPostExecute supplies the decoded bitmap.
            imageView.setImageBitmap(bitmap);
        }
    }

    private void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    private Bitmap getCachedBitmap() {
        if (cache == null) return null;
        return cache.get(imagePath);
    }

    private void initViews() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        Bundle arguments = getArguments();
        if (arguments != null) {
            imagePath = arguments.getString("ARG_IMAGE_PATH");
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ScanDocumentImageFragment.this);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_scan_document_image, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelled = false;
        // Loading starts 50 ms later; if the view is destroyed before then, the cancelled flag
        // turns the run into a no-op.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancelled) return;
                loadImage(false);
            }
        }, 50);
    }

    public void setOnImageClickListener(ImageClickListener listener) {
        this.listener = listener;
    }

    public void setCache(BitmapCache cache) {
        this.cache = cache;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public void onDestroyView() {
        cancelled = true;
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so showBitmap is
            // never called on a destroyed view.
            loadTask.cancel(true);
            loadTask = null;
        }
        imageView.setImageBitmap(null);
        super.onDestroyView();
    }

}
