/*
 * Static helpers shared across the SDK: clock readings in milliseconds and seconds, quiet closing,
 * Base64 encoding, instance keys, package lookup, lenient boolean and colour parsing, stream
 * reading through a buffer pool, and title templating. The parsers and the stream reader turn the
 * failures they handle into false, 0 or null rather than throwing.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers for time, text, streams and packages.
 */
final class IoUtils {

    private IoUtils() {
    }

    static void closeQuietly(Closeable closeable) {
        // A null argument does nothing, and an IOException from close is swallowed, so this can
        // sit in finally blocks without throwing.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Milliseconds since the epoch.
     */
    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch: the time stamp of records and registrations.
     */
    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since the epoch, the unit of {@link EventRecord#getTime()} and of the rules'
     * "seconds passed" parameter.
     */
    static long getCurrentTime() {
        // Integer division truncates: 1,234,999 ms gives 1,234 s.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Makes the user id fit the local part of an e-mail address (URL-safe Base64, no padding).
     */
    static String encode(String value) {
        // With no padding and no line breaks, 2 input bytes give 3 characters instead of 4. '-'
        // and '_' stand in for '+' and '/'. getBytes uses the platform default charset.
        return Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * A key of the instance itself, so two activities of one class are told apart.
     */
    static String getObjectKey(Object object) {
        // identityHashCode ignores any overridden hashCode, so the key follows the instance rather
        // than its equality. Two live instances can still share a hash code.
        return object.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(object));
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "1" and "true" (any case) are true.
     */
    static boolean parseBoolean(String value) {
        // Surrounding spaces are ignored, so " True " is true; "yes", "2" and null are false.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    static boolean toBoolean(int value) {
        // Any nonzero value, -1 included, is true.
        return value != 0;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); 0, which the pages read as "use the
     * default colour", when it can't be read.
     */
    static int parseColor(String value) {
        try {
            String color = value.trim();
            // A missing "#" is added, so "ff0000" becomes "#ff0000". A bad length or digit, and a
            // null value, end in the catch and give 0. A valid fully transparent black also gives
            // 0.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Reads the whole stream and closes it. length is the expected size, -1 when unknown. Returns
     * null when there is no stream or reading fails.
     */
    static byte[] readFully(InputStream in, int length, BufferPool pool) {
        if (in == null) return null;
        // The buffer goes back to the pool in finally, on every path.
        byte[] buffer = pool.acquire(4096);
        try {
            // length only presizes the output, so a wrong length still reads everything; 0 and -1
            // start at 4096 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 4096);
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // An empty stream gives an empty array, not null.
            return out.toByteArray();
        } catch (IOException e) {
            // Only IOException becomes null; other exceptions still release the buffer and close
            // the stream, then propagate.
            Logger.logException(e);
            return null;
        } finally {
            pool.release(buffer);
            closeQuietly(in);
        }
    }

    /**
     * Puts the app name in place of the "%s" in a title from the server.
     */
    static String replaceAppName(String text, String appName) {
        // Every "%s" is replaced literally, not through String.format: other "%" signs stay as
        // they are, and a title without "%s" is returned unchanged.
        return text.replace("%s", appName);
    }
}
