/*
 * A single helper that attaches a global layout listener to the observer the view currently has.
 */
package co.telvanor;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewTreeObserverHolder {

    /**
     * Runs the listener on every layout of the view's tree.
     */
    public static void add(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
}
