/*
 * A touch event that passes the screen, the motion event and the weak decor view straight to
 * MidTouchEvent.
 */
package com.normezo.sdk;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A touch, from API 14.
 */
final class TouchEventV14 extends MidTouchEvent {

    TouchEventV14(ClassKey screen, MotionEvent event, WeakReference<View> decorView) {
        super(screen, event, decorView);
    }
}
