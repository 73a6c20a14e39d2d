package com.normezo.sdk;

import android.app.Activity;

/**
 * Opens the page of a rule that has completed its steps, over the activity on screen. When there
 * is none any more, the rule's event ends with INTERNAL_ERROR, so the engine can go on.
 */
final class RuleActivationTask implements Runnable {

    private final Rule rule;

    RuleActivationTask(Rule rule) {
        this.rule = rule;
    }

    @Override
    public void run() {
        NormeZoCore core = NormeZoCore.getInstance();
        TrackedObject<Activity> screen = core.getActiveActivity();
        Activity activity = screen == null ? null : screen.getTarget();
        if (activity == null || !core.isRunning()) {
            core.reportEvent(rule.getEventType(), NormeZoAdvancedListener.NormeZoEventResult.INTERNAL_ERROR);
            return;
        }
        activity.startActivity(core.createEventIntent(rule.getEventType(), null));
    }
}
