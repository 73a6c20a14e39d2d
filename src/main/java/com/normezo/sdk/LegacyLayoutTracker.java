/*
 * Removes itself with the deprecated removeGlobalOnLayoutListener, the only removal call before
 * API 16; all layout detection is inherited.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * The layout tracker below API 16.
 */
final class LegacyLayoutTracker extends GlobalLayoutTracker {

    LegacyLayoutTracker(ClassKey screen, Activity activity) {
        super(screen, activity);
    }

    @Override
    @SuppressWarnings("deprecation")
    void detachFrom(ViewTreeObserver observer) {
        observer.removeGlobalOnLayoutListener(this);
    }
}
