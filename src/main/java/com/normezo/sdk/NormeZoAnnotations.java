/*
 * Declares two runtime-retained annotations that an app puts on its activity classes. The SDK
 * checks them when an activity registers: one keeps rules from firing on that screen, and the
 * other keeps the screen out of tracking.
 */
package com.normezo.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity class; the SDK reads them with Class.isAnnotationPresent when it registers.
 */
public final class NormeZoAnnotations {

    /**
     * No rule fires while an activity of this class is on screen.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NormeZoDontInvokeEventsForListener {
    }

    /**
     * No window callback, layout tracker or lifecycle record for an activity of this class.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NormeZoDontCollectAnalyticsOnListener {
    }

    private NormeZoAnnotations() {
    }
}
