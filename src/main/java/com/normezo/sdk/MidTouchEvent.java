/*
 * getActionMasked gives the same value as masking by hand, so the kinds match LegacyTouchEvent's.
 */
package com.normezo.sdk;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A touch, from API 8 to 13: the kind is the masked action.
 */
class MidTouchEvent extends LegacyTouchEvent {

    MidTouchEvent(ClassKey screen, MotionEvent event, WeakReference<View> decorView) {
        super((byte) event.getActionMasked());
    }
}
