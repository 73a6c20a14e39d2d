/*
 * Wraps an activity's window callback, forwarding most calls to the callback the window already
 * had. Along the way it records selected key presses, raw touches and single-tap, double-tap and
 * long-press gestures as events queued on NormeZoCore. The constructor captures the original
 * callback, a weak reference to the decor view and a GestureDetector that reports back to this
 * object. dispatchTouchEvent feeds that detector, whose listener methods enqueue the gesture
 * events. Each recording step first checks that the decor view is still alive, and logs exceptions
 * so that forwarding still happens. After reset, nothing is recorded or forwarded.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

import com.normezo.sdk.Lifecycle.Releasable;

class WindowCallbackWrapper implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, Window.Callback, Releasable{

	/**
	 * Only one of callbackRef and callback holds the wrapped callback. A Context such as the
	 * activity is held weakly so the wrapper does not keep it from being collected; any other
	 * callback is held strongly in the field below.
	 */
	private WeakReference<Window.Callback> callbackRef;
	private WeakReference<View>            decorViewRef;
	private GestureDetector                gestureDetector;
	private Window.Callback                callback;
	/**
	 * Passed into every event this wrapper queues.
	 */
	private ClassKey                       trackingContext;


	WindowCallbackWrapper(ClassKey trackingContext, Activity activity){
		if (activity != null){
			try{
				Window.Callback callback = activity.getWindow().getCallback();
				// A window with no callback set falls back to the activity, which implements
				// Window.Callback itself.
				if (callback == null) callback = activity;

				if (!(callback instanceof Context)){
					callbackRef = null;
					this.callback = callback;
				} else{
					this.callbackRef = new WeakReference<Window.Callback>(callback);
					this.callback = null;
				}

				// The decor view is held weakly, and the same reference object is handed to each
				// queued touch and gesture event.
				this.decorViewRef = new WeakReference<View>(activity.getWindow().getDecorView());
				initGestureDetector(activity);

				this.trackingContext = trackingContext;
			} catch (Throwable err){
				Logger.logException(err);
				// A failure part-way through clears whatever was already assigned, so the wrapper
				// forwards and records nothing rather than running half set up.
				reset();
			}
		}
	}

	private void initGestureDetector(Context context){
		// Registered both as the gesture listener and as the double-tap listener, so every
		// detected gesture comes back to this object; it only sees events that dispatchTouchEvent
		// passes to it.
		this.gestureDetector = new GestureDetector(context, this);
		this.gestureDetector.setOnDoubleTapListener(this);
	}

	private View getDecorView(){
		return decorViewRef == null ? null : decorViewRef.get();
	}

	@Override
	public void reset(){
		this.gestureDetector = null;
		this.decorViewRef = null;
		this.callbackRef = null;
		this.trackingContext = null;
		this.callback = null;
	}

	protected Window.Callback getCallback(){
		// Prefers the live weakly held callback. Once that has been collected, the strong field is
		// null as well, so callers get null and return their defaults.
		return callbackRef != null && callbackRef.get() != null ? callbackRef.get() : callback;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event){
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		try{
			// Only key releases are recorded, so one press counts once; the back, volume, menu and
			// search keys are queued and all other keys pass through unrecorded.
			if (event.getAction() == KeyEvent.ACTION_UP && getDecorView() != null){
				int keyCode = event.getKeyCode();
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_VOLUME_MUTE:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						NormeZoCore.getInstance().enqueueEvent(new KeyPressEvent(trackingContext, keyCode));
						break;
				}
			}
		} catch (Throwable e){
			Logger.logException(e);
		}
		// Forwarding comes after recording and happens whatever its outcome, so the activity still
		// receives every key.
		return getCallback() == null ? false : getCallback().dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event){
		// Not forwarded here; the PhoneWindowCallback subclass forwards it.
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event){
		return getCallback() == null ? false : getCallback().dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		try{
			if (decorViewRef != null && getDecorView() != null && gestureDetector != null){
				// The detector sees each touch before it is forwarded, so gestures are detected
				// even when the activity consumes the touch.
				gestureDetector.onTouchEvent(event);
				// The touch event type depends on the platform API level
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
					NormeZoCore.getInstance().enqueueEvent(new LegacyTouchEvent(trackingContext, event, decorViewRef));
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					// FROYO is API 8 and ICE_CREAM_SANDWICH is API 14. API 8 through 13 queue a
					// MidTouchEvent, 14 and up a TouchEventV14, and below 8 a LegacyTouchEvent.
					NormeZoCore.getInstance().enqueueEvent(new MidTouchEvent(trackingContext, event, decorViewRef));
				} else NormeZoCore.getInstance().enqueueEvent(new TouchEventV14(trackingContext, event, decorViewRef));
			}
		} catch (Throwable e){
			Logger.logException(e);
		}
		return getCallback() == null ? false : getCallback().dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event){
		return getCallback() == null ? false : getCallback().dispatchTrackballEvent(event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode){

	}

	@Override
	public void onActionModeStarted(ActionMode mode){

	}

	@Override
	public void onAttachedToWindow(){
		if (getCallback() != null) getCallback().onAttachedToWindow();
	}

	@Override
	public void onContentChanged(){
		if (getCallback() != null) getCallback().onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu){
		return getCallback() == null ? false : getCallback().onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId){
		return getCallback() == null ? null : getCallback().onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow(){
		if (getCallback() != null) getCallback().onDetachedFromWindow();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e){
		// Returns false without recording; double taps are recorded in onDoubleTapEvent instead.
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e){
		try{
			// Called for the down, each move and the up of the second tap: only the up is
			// recorded, so one double tap counts once.
			if (getDecorView() != null && e.getActionMasked() == MotionEvent.ACTION_UP){
				// The gesture tags passed by this class are 1 from onSingleTapConfirmed, 2 from
				// here and 3 from onLongPress.
				NormeZoCore.getInstance().enqueueEvent(new TouchGestureEvent(trackingContext, (byte) 2, e, decorViewRef));
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e){
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e){
		try{
			// The detector calls this after the long-press timeout has passed, so the decor view
			// is checked again at that point.
			if (getDecorView() != null){
				NormeZoCore.getInstance().enqueueEvent(new TouchGestureEvent(trackingContext, (byte) 3, e, decorViewRef));
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		return getCallback() == null ? false : getCallback().onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		return getCallback() == null ? false : getCallback().onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu){
		if (getCallback() != null) getCallback().onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View v, Menu menu){
		return getCallback() == null ? false : getCallback().onPreparePanel(featureId, v, menu);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
		return false;
	}

	@Override
	public boolean onSearchRequested(){
		return getCallback() == null ? false : getCallback().onSearchRequested();
	}

	@Override
	public void onShowPress(final MotionEvent e){

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		try{
			if (getDecorView() != null){
				// The detector confirms a single tap only after ruling out a second tap, so a
				// double tap is not also recorded as two single taps.
				NormeZoCore.getInstance().enqueueEvent(new TouchGestureEvent(trackingContext, (byte) 1, e, decorViewRef));
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e){
		return false;
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs){
		if (getCallback() != null) getCallback().onWindowAttributesChanged(attrs);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (getCallback() != null) getCallback().onWindowFocusChanged(hasFocus);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback){
		// Not forwarded here, so the wrapped callback never receives it from the base class;
		// PhoneWindowCallback forwards this form.
		return null;
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent){
		// This SearchEvent overload belongs to the API 23 callback and is forwarded like the other
		// search request.
		return getCallback() == null ? false : getCallback().onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type){
		// As above; the API 23 form is forwarded by ModernWindowCallback.
		return null;
	}
}
