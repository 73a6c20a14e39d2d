/*
 * Adds forwarding of two more Window.Callback methods to the wrapped callback on top of
 * PhoneWindowCallback.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.view.ActionMode;
import android.view.MotionEvent;

/**
 * The window callback wrapper above API 11: it also forwards the callbacks that later APIs added.
 */
class ModernWindowCallback extends PhoneWindowCallback {

    ModernWindowCallback(ClassKey trackingContext, Activity activity) {
        super(trackingContext, activity);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // When getCallback returns null, generic motion is reported as unhandled (false) and no
        // action mode is started (null), so these calls stop being passed on.
        return getCallback() == null ? false : getCallback().dispatchGenericMotionEvent(event);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return getCallback() == null ? null : getCallback().onWindowStartingActionMode(callback, type);
    }
}
