/*
 * Decodes image files into bitmaps on a background thread and appends each one as a clickable
 * ImageView to the container given to setContainer. loadImages starts a new task from the main
 * looper. doInBackground decodes the files one at a time and publishes each, and onProgressUpdate
 * builds the view on the main thread. A click passes the view's stored path to onImageClicked,
 * which is empty here, so a subclass that overrides it receives the path.
 */
package com.quatezo.android.imageloader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatezo.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class ThumbnailLoader {
    ViewGroup container = null;
    /**
     * Handed to the full-image decoder, which is used only when no EXIF thumbnail is found.
     */
    int maxWidth = 640;
    int maxHeight = 480;

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void onImageClicked(String path) {

    }

    private static class Thumbnail {
        Bitmap bitmap;
        String path;

        Thumbnail(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }
    }

    /**
     * An AsyncTask instance can run only once, so each batch gets a task of its own.
     */
    AsyncTask<String, Thumbnail, Void> newLoadTask() {
        return new AsyncTask<String, Thumbnail, Void>() {
            // Each bitmap is published on its own, so thumbnails appear one by one; files that
            // neither decoder can read are skipped.
            protected Void decodeImages(String... imageFiles) {
                for (String image : imageFiles) {
                    File imageFile = new File(image);
                    Bitmap bitmap = ImageUtils.loadExifThumbnail(imageFile);
                    if (bitmap == null)
                        bitmap = ImageUtils.loadScaledRotatedBitmap(imageFile, maxWidth, maxHeight);
                    if (bitmap != null) {
                        publishProgress(new Thumbnail(bitmap, image));
                    }
                }
                return null;
            }

            protected void addThumbnails(Thumbnail... thumbnails) {
                ImageView imageView = new ImageView(container.getContext());
                // Every publishProgress call carries a single Thumbnail, so only the first element
                // is read.
                imageView.setImageBitmap(thumbnails[0].bitmap);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                container.addView(imageView);

                imageView.setTag(thumbnails[0].path);
                // addView gave the view the container's own params type; a LinearLayout's params
                // extend MarginLayoutParams, so the view fills the height, wraps its width and
                // gets 10-pixel gaps on each side.
                if (imageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.setMargins(10, 0, 10, 0);
                    imageView.setLayoutParams(params);
                    imageView.requestLayout();
                }

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onImageClicked(v.getTag().toString());
                    }
                });
            }

            @Override
            protected Void doInBackground(String... params) {
                return decodeImages(params);
            }

            @Override
            protected void onProgressUpdate(Thumbnail... values) {
                addThumbnails(values);
            }
        };
    }

    public void loadImages(final List<String> paths) {
        if (paths != null && paths.size() > 0) {
            final String[] files = new String[paths.size()];
            paths.toArray(files);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    newLoadTask().execute(files);
                }
            });
        }

    }
}
