/*
 * Writes messages at debug level to the Android log, all under the tag CM.
 */
package co.telvanor.utils;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "CM";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
