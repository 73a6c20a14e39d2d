/*
 * Copies the action out of the MotionEvent when it is built and stamps its creation time in
 * milliseconds; getKind then reports the copied action.
 */
package com.normezo.sdk;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A touch on a registered screen, for the rules engine. The platform reuses a MotionEvent after
 * dispatch, so what is needed is copied here: the action (the kind). This class reads the action
 * as API levels below 8 allow.
 */
class LegacyTouchEvent implements EventScheduler.TimedEvent<ClassKey> {

    private final byte kind;
    private final long time = IoUtils.currentTime();

    LegacyTouchEvent(ClassKey screen, MotionEvent event, WeakReference<View> decorView) {
        // Masking clears the pointer-index bits: ACTION_POINTER_UP for the second finger, 0x106,
        // becomes 6.
        this((byte) (event.getAction() & MotionEvent.ACTION_MASK));
    }

    /**
     * Lets subclasses supply a kind that they read another way.
     */
    LegacyTouchEvent(byte kind) {
        this.kind = kind;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public byte getKind() {
        return kind;
    }
}
