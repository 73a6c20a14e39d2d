/*
 * Sends the SDK's messages to the platform log under one tag. The info, debug, warn, trace and
 * elapsed-time methods first call isEnabled, which reads the configuration from the NormeZoCore
 * singleton on every call. The error methods skip that check and never touch the core. reportError
 * and reportMessage also hand an ExceptionRecord to the core's record queue.
 */
package com.normezo.sdk;

import android.util.Log;

/**
 * The SDK's log. Errors always reach the platform log; the rest only when the app turned logging
 * on with {@link NormeZoConfiguration#enableLogging}. The report methods also store the error
 * (an {@link ExceptionRecord}) for upload.
 */
final class Logger {

    private static final String TAG = "NormeZo";

    private Logger() {
    }

    static boolean isEnabled() {
        // Nothing here catches exceptions, so any exception from getInstance or getConfiguration
        // reaches the code that was logging.
        return NormeZoCore.getInstance().getConfiguration().isLoggingEnabled();
    }

    static boolean isDebugEnabled() {
        return isEnabled();
    }

    static void log(String message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        if (isEnabled()) Log.i(TAG, String.valueOf(message));
    }

    static void debug(String message) {
        if (isEnabled()) Log.d(TAG, String.valueOf(message));
    }

    static void debug(String message, Throwable t) {
        if (isEnabled()) Log.d(TAG, String.valueOf(message), t);
    }

    static void debugError(Throwable t) {
        if (isEnabled()) Log.d(TAG, "", t);
    }

    static void error(Throwable t) {
        Log.e(TAG, "", t);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    static void warn(String message) {
        if (isEnabled()) Log.w(TAG, message);
    }

    static void warn(String message, Throwable t) {
        if (isEnabled()) Log.w(TAG, message, t);
    }

    static void warnWithTrace(String message, Throwable t) {
        warn(message, t);
    }

    /**
     * Logs the method that called it.
     */
    static void trace() {
        if (isEnabled()) {
            // A new Throwable's trace starts at this method, so element 1 is its caller. An empty
            // or one-element trace logs an empty line.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            Log.v(TAG, stack.length > 1 ? stack[1].toString() : "");
        }
    }

    static void logException(Throwable t) {
        Log.e(TAG, "", t);
    }

    static void logExceptionWithInfo(String info, Throwable t) {
        Log.e(TAG, info, t);
    }

    static void logError(Throwable t) {
        Log.e(TAG, "", t);
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Only to the platform log: called while a record is being written, so it must not queue one.
     */
    static void logLocally(Throwable t) {
        Log.e(TAG, "", t);
    }

    static void logTaggedError(String tag, Throwable t) {
        Log.e(TAG, tag, t);
    }

    static void logElapsed(String what, long startMillis) {
        // A start of 1,000 ms read at 1,250 ms logs "what 250 ms".
        if (isEnabled()) Log.d(TAG, what + " " + (System.currentTimeMillis() - startMillis) + " ms");
    }

    static void logDuration(String what, long startMillis) {
        logElapsed(what, startMillis);
    }

    static void reportError(String message, Throwable t) {
        Log.e(TAG, message, t);
        // The platform log is written first, so the message appears even when storing fails.
        store(new ExceptionRecord(message, t));
    }

    static void reportMessage(String message) {
        Log.w(TAG, message);
        // A message-only record is stored with no throwable.
        store(new ExceptionRecord(message, null));
    }

    private static void store(ExceptionRecord record) {
        try {
            NormeZoCore.getInstance().enqueueRecord(record);
        } catch (Throwable t) {
            // not initialized: nothing to store into
            Log.e(TAG, "", t);
        }
    }
}
