/*
 * Posts one laid-out event for its screen to the core's event queue on the first global layout it
 * sees, and ignores every later layout. reset drops the screen, so nothing is posted after that.
 * Subclasses choose the API-specific call that removes the listener.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Listens to the layout of a registered activity's window and tells the rules engine once when
 * the screen is laid out (a {@link LifecycleEvent} of kind 3).
 */
abstract class GlobalLayoutTracker implements ViewTreeObserver.OnGlobalLayoutListener, Lifecycle.Releasable {

    private ClassKey screen;
    private boolean laidOut;

    GlobalLayoutTracker(ClassKey screen, Activity activity) {
        this.screen = screen;
    }

    @Override
    public void onGlobalLayout() {
        if (screen != null && !laidOut) {
            laidOut = true;
            NormeZoCore.getInstance().enqueueEvent(new LifecycleEvent(screen, (byte) 3, 0));
        }
    }

    @Override
    public void reset() {
        screen = null;
    }

    /**
     * Stops listening to the given observer.
     */
    abstract void detachFrom(ViewTreeObserver observer);
}
