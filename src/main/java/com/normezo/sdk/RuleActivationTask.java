/*
 * Builds the page's bundle and intent on the calling thread, then posts only startActivity to the
 * activity's UI thread. Every path that doesn't reach startActivity ends in fail, which reports
 * INTERNAL_ERROR for the rule's event through the core. An exception thrown by startActivity also
 * ends in fail.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.normezo.R;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;
import com.normezo.view.util.NormeZoUtils;

/**
 * Opens the page of a rule that has completed its steps, over the activity on screen, with the
 * bundle its page reads: for a share page the app type, its package and the text with the
 * server's share URL; for the feedback page the e-mail app. When the page can't open (no screen,
 * the rule no longer applies to it, no e-mail app), the rule's event ends with INTERNAL_ERROR, so
 * the engine can go on.
 */
final class RuleActivationTask implements Runnable {

    private final Rule rule;

    RuleActivationTask(Rule rule) {
        this.rule = rule;
    }

    @Override
    public void run() {
        NormeZoCore core = NormeZoCore.getInstance();
        try {
            TrackedObject<Activity> screen = core.getActiveActivity();
            final Activity activity = screen == null ? null : screen.getTarget();
            Bundle params = activity == null ? null : pageParams(activity);
            // The rule is checked again against the current activity and fragment, because the
            // screen may have changed since the rule completed.
            if (params != null && core.isRunning() && rule.appliesTo(screen, core.getActiveFragment())) {
                final Intent intent = core.createEventIntent(rule.getEventType(), params);
                // Only the start runs on the UI thread, so an exception there is caught there; run
                // has already returned by then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startActivity(intent);
                        } catch (Throwable t) {
                            Logger.logException(t);
                            fail();
                        }
                    }
                });
                // Returning here skips the fail below; a later failure is reported from the UI
                // thread instead.
                return;
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
        fail();
    }

    private void fail() {
        NormeZoCore.getInstance().reportEvent(rule.getEventType(), NormeZoEventResult.INTERNAL_ERROR);
    }

    /**
     * Null when the page would have nothing to work with.
     */
    private Bundle pageParams(Context context) {
        Bundle params = new Bundle();
        if (rule instanceof FeedbackRule) {
            String mailApp = NormeZoUtils.getDefaultEmailPackage(context.getPackageManager());
            // With no e-mail app, the feedback page has nowhere to send, so the bundle is null and
            // run reports failure.
            if (mailApp == null) return null;
            params.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", mailApp);
        } else if (rule instanceof ShareRule) {
            // A null app type makes getId throw inside run's try block, which also ends in fail.
            NormeZoAppType app = ((ShareRule) rule).getAppType();
            NormeZoConfiguration conf = NormeZoCore.getInstance().getConfiguration();
            params.putInt("TR_INTENT_APP_TYPE_PARAM", app.getId());
            params.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", app.getDefaultPackage());
            // The string resource is formatted with the app name and the configured share URL as
            // its two arguments.
            params.putString("TR_INTENT_TEXT_TO_SHARE_PARAM",
                    context.getString(R.string.tap_reason_share_app_text, conf.getAppName(), conf.getShareAppUrl()));
        }
        // A rule that is neither a feedback nor a share rule, such as a rate rule, gets an empty
        // but non-null bundle, so its page still opens.
        return params;
    }
}
