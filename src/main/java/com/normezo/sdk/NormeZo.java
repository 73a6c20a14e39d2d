package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Static entry points for the app. Each call forwards to the NormeZoCore singleton.
 */
public final class NormeZo
{
    public static Intent generateIntentForPage(final NormeZoAdvancedListener.NormeZoEventTypes type) {
        // With no data parameters, null is passed on as the bundle.
        return NormeZoCore.getInstance().createEventIntent(type, null);
    }

    public static Intent generateIntentForPage(final NormeZoAdvancedListener.NormeZoEventTypes type, final Bundle dataParameters) {
        return NormeZoCore.getInstance().createEventIntent(type, dataParameters);
    }

    /**
     * @return The SDK configuration
     */
    public static NormeZoConfiguration getConf() {
        return NormeZoCore.getInstance().getConfiguration();
    }

    /**
     * Init the SDK
     */
    public static void init(final String appId, final String key, final WeakReference<Context> applicationContextRef, final String appName) {
        // The start time is always taken, but the elapsed time is logged only when logging is
        // enabled. The same pattern applies to the register and unregister calls below.
        final long start = System.currentTimeMillis();
        NormeZoCore.getInstance().initialize(appId, key, applicationContextRef, appName);
        if (Logger.isEnabled()) {
            Logger.logElapsed("init", start);
        }
    }

    /**
     * Register the activity that use NormeZo features
     * @param activity - Activity to register
     */
    public static void register(final Activity activity) {
        final long start = System.currentTimeMillis();
        NormeZoCore.getInstance().registerActivity(activity);
        if (Logger.isEnabled()) {
            Logger.logElapsed(activity.getClass().getName() + " register", start);
        }
    }
    /**
     * Register a fragment together with its parent activity
     * @param fragment- fragment to register
     * @param activity- parent activity
     */
    public static void registerFragment(final NormeZoFragment fragment, final Activity activity) {
        // The fragment and its parent activity go to the core together, so both are needed for the
        // fragment to be tracked.
        final long start = System.currentTimeMillis();
        NormeZoCore.getInstance().registerFragment(fragment, activity);
        if (Logger.isEnabled()) {
            Logger.logElapsed(fragment.getClass().getName() + " registerFragment", start);
        }
    }

    /**
     * Clear SDK drawables cache
     */
    public static void clearDrawablesCache() {
        // Forwards to pauseEngine and swallows any Throwable, so this call never throws into the
        // app.
        try {
            NormeZoCore.getInstance().pauseEngine();
        } catch (Throwable t) {
        }
    }

    /**
     * Indicate that something was happened.
     * @param customEventType - type of the custom event
     */
    public static void reportCustomEvent(final NormeZoCustomEvent.NormeZoCustomEventType customEventType) {
        NormeZoCore.getInstance().reportCustomEvent(customEventType);
    }

    /**
     * Indicate that something was happened with state.
     */
    public static void reportCustomEvent(final String customEventName, final NormeZoCustomEvent.NormeZoCustomEventResult customEventResult) {
        NormeZoCore.getInstance().reportCustomEventResult(customEventName, customEventResult);
    }

    /**
     * Same as the two-argument form, but tied to the given activity through a separate core
     * method.
     */
    public static void reportCustomEvent(final String customEventName, final NormeZoCustomEvent.NormeZoCustomEventResult customEventResult, final Activity forActivity){
        NormeZoCore.getInstance().reportCustomEventResultForActivity(customEventName, customEventResult, forActivity);
    }

    /**
     * Same as the one-argument form, but tied to the given activity through a separate core
     * method.
     */
    public static void reportCustomEvent(final NormeZoCustomEvent.NormeZoCustomEventType customEventType, final Activity forActivity){
        NormeZoCore.getInstance().reportCustomEventForActivity(customEventType, forActivity);
    }

    /**
     * Indicate that something was happened.
     * @param eventType - Type of event
     * @param eventResult - Result of the event
     */
    public static void reportEventResult(final NormeZoAdvancedListener.NormeZoEventTypes eventType,
                                         final NormeZoAdvancedListener.NormeZoEventResult eventResult) {
        NormeZoCore.getInstance().reportEvent(eventType, eventResult);
    }

    /**
     * Indicate that something was happened, with more details.
     * @param eventType - Type of event
     * @param eventResult - Result of the event
     * @param eventSubResult - Sub result of the event
     */
    public static void reportEventResult(final NormeZoAdvancedListener.NormeZoEventTypes eventType,
                                         final NormeZoAdvancedListener.NormeZoEventResult eventResult,
                                         final NormeZoAdvancedListener.NormeZoEventSubResult eventSubResult) {
        NormeZoCore.getInstance().reportEventWithSubResult(eventType, eventResult, eventSubResult);
    }

    /**
     * Takes raw billing fields. The JSON overload below goes to reportPurchase instead.
     */
    public static void reportInAppBilling(final String signature, final String iap, final long pricing,
                                          final int resultCode, final String billingData) {
        NormeZoCore.getInstance().reportInAppBilling(signature, iap, pricing, resultCode, billingData);
    }

    public static void reportInAppBilling(final JSONObject purchaseJson, final String signature,
                                          final String skuDetailsJson) {
        NormeZoCore.getInstance().reportPurchase(purchaseJson, signature, skuDetailsJson);
    }

    /**
     * Unregister the activity that used NormeZo features
     * @param activity - the activity to unregister
     */
    public static void unRegister(final Activity activity) {
        final long start = System.currentTimeMillis();
        NormeZoCore.getInstance().unregisterActivity(activity);
        if (Logger.isEnabled()) {
            Logger.logElapsed(activity.getClass().getName() + " unRegister", start);
        }
    }

    /**
     * Unregister a fragment together with its parent activity
     * @param fragment- fragment to unregister
     * @param activity- parent activity
     */
    public static void unRegisterFragment(final NormeZoFragment fragment, final Activity activity) {
        final long start = System.currentTimeMillis();
        // The fragment and its parent activity are released from the core together.
        NormeZoCore.getInstance().unregisterFragment(fragment, activity);
        if (Logger.isEnabled()) {
            Logger.logElapsed(fragment.getClass().getName() + " unRegisterFragment", start);
        }
    }

    /**
     * The version string comes from the core rather than from a constant here.
     */
    public static String version() {
        return NormeZoCore.getInstance().getVersionString();
    }
}
