/*
 * Keeps page images in a memory cache sized from the device's memory class, and fills it from the
 * network on one background thread. loadImage answers from the cache at once when it can.
 * Otherwise it queues a fetch that decodes the stream, scales it when both sizes are positive,
 * stores it, and then calls the listener. pause empties the cache; release also stops the
 * executor, which rejects any load queued afterwards.
 */
package com.normezo.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the pages' images from their URLs on one background thread and keeps them in a memory
 * cache. pause() empties the cache; release() also stops the loading thread.
 */
final class Engine {

    interface Listener {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    Engine(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the cache is sized as for a memory class of 16. For a memory
        // class of 64 the limit is 64 * 1024 * 1024 / 8 = 8,388,608 bytes.
        int megabytes = am == null ? 16 : am.getMemoryClass();
        // an eighth of the app's memory, counted in bytes
        cache = new LruCache<String, Bitmap>(megabytes * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measuring each bitmap in bytes makes the limit a byte budget rather than a count
                // of entries.
                return value.getByteCount();
            }
        };
    }

    /**
     * Loads the image into the cache; width and height 0 keep its own size.
     */
    void loadImage(String url, int width, int height) {
        loadImage(url, width, height, null);
    }

    /**
     * The listener is called on the loading thread (or at once when the image is cached).
     */
    void loadImage(final String url, final int width, final int height, final Listener listener) {
        // On a hit the listener runs synchronously on the caller's thread and nothing is queued.
        Bitmap cached = getCached(url);
        if (cached != null) {
            if (listener != null) listener.onImageLoaded(url, cached);
            return;
        }
        loader.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url, width, height);
                // A failed fetch returns null, so nothing is cached and the listener is not
                // called.
                if (bitmap != null) {
                    // Two loads of one URL queued before either finishes both fetch; the later put
                    // replaces the earlier bitmap.
                    cache.put(url, bitmap);
                    if (listener != null) listener.onImageLoaded(url, bitmap);
                }
            }
        });
    }

    Bitmap getCached(String url) {
        // A null url is treated as a miss, because LruCache rejects null keys.
        return url == null ? null : cache.get(url);
    }

    private static Bitmap fetch(String url, int width, int height) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(Request.imageUrl(url)).openConnection();
            // Connecting and reading each give up after 30 seconds; a timeout ends in the catch
            // below and yields null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Scaling needs both sizes positive: a width of 200 with a height of 0 keeps the
            // decoded size.
            if (bitmap != null && width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (Throwable t) {
            // Any Throwable, an out-of-memory while decoding included, is logged only when logging
            // is on and becomes null.
            Logger.debug(url, t);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    void pause() {
        cache.evictAll();
    }

    void release() {
        pause();
        // shutdownNow interrupts a running fetch and drops queued ones, whose listeners are then
        // never called.
        loader.shutdownNow();
    }
}
