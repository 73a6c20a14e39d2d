package com.normezo.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Sends the stored records to the server: mode 1 after a session ends, 2 when a session starts
 * with a past day's usage waiting, 3 after each page result. The upload itself is not written
 * yet, so a run sends nothing and the records stay stored.
 */
final class SendTask implements Runnable {

    private final byte mode;
    private final WeakReference<Context> contextRef;

    SendTask(byte mode, WeakReference<Context> contextRef) {
        this.mode = mode;
        this.contextRef = contextRef;
    }

    @Override
    public void run() {
    }
}
