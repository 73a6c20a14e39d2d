/*
 * Removes itself with removeOnGlobalLayoutListener, the call added in API 16; all layout detection
 * is inherited.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * The layout tracker from API 16.
 */
final class ModernLayoutTracker extends GlobalLayoutTracker {

    ModernLayoutTracker(ClassKey screen, Activity activity) {
        super(screen, activity);
    }

    @Override
    void detachFrom(ViewTreeObserver observer) {
        observer.removeOnGlobalLayoutListener(this);
    }
}
