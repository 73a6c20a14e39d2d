/*
 * Extends the window-callback wrapper to forward the action-mode and key-shortcut callbacks to the
 * wrapped callback, where the base class answers them itself. When no wrapped callback remains,
 * these return false or null. Generic motion events are still not forwarded and report false, as
 * in the base class.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class PhoneWindowCallback extends WindowCallbackWrapper{

	PhoneWindowCallback(ClassKey trackingContext, Activity activity){
		super(trackingContext, activity);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event){
		return false;
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event){
		return getCallback() == null ? false : getCallback().dispatchKeyShortcutEvent(event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode){
		if (getCallback() != null) getCallback().onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode){
		if (getCallback() != null) getCallback().onActionModeStarted(mode);
	}

	@Override
	public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback){
		return getCallback() == null ? null : getCallback().onWindowStartingActionMode(callback);
	}
}
