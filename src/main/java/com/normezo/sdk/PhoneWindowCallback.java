package com.normezo.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Used where API 11 callbacks exist. It overrides the base class's inert shortcut and action-mode
 * handlers so they reach the wrapped callback.
 */
@TargetApi(11)
class PhoneWindowCallback extends WindowCallbackWrapper{

	PhoneWindowCallback(ClassKey trackingContext, Activity activity){
		super(trackingContext, activity);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event){
		// Neither forwarded nor tracked, the same as in the base class.
		return false;
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event){
		return getCallback2() == null ? false : getCallback2().dispatchKeyShortcutEvent(event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode){
		if (getCallback2() != null) getCallback2().onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode){
		if (getCallback2() != null) getCallback2().onActionModeStarted(mode);
	}

	@Override
	public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback){
		return getCallback2() == null ? null : getCallback2().onWindowStartingActionMode(callback);
	}
}
