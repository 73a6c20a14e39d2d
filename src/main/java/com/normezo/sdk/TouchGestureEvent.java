package com.normezo.sdk;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A gesture on a registered screen; the kind is the gesture: 1 single tap, 2 double tap, 3 long
 * press.
 */
final class TouchGestureEvent extends LegacyTouchEvent {

    TouchGestureEvent(ClassKey screen, byte gesture, MotionEvent event, WeakReference<View> decorView) {
        // Only the gesture byte reaches LegacyTouchEvent; SingleTapStep compares getKind() with 1.
        super(gesture);
    }
}
