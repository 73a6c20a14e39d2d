package co.telvanor;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls fitCardToContent once, after the first global layout when heights are measured, then
 * unregisters itself so later layouts do not resize again.
 */
class LayoutHeightUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    final ContactBinder binder;
    final View view;

    LayoutHeightUpdater(ContactBinder binder, View view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
    	// By now ContactBinder has set contactInfoMissing and the visibilities that the sizing
    	// depends on.
    	binder.loader.activity.fitCardToContent(
    			binder.loader.activity.reminder);
        // removeOnGlobalLayoutListener is only available from JellyBean on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
