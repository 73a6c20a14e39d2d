/*
 * Counts stored screen registrations (lifecycle kind 8) whose class differs from the current
 * screen, and ignores the event.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 19: screens other than the one on show have been visited as many times as the
 * count asks, in this session or earlier ones.
 */
final class PageVisitsExcludeStep extends RuleData.CountStep {

    PageVisitsExcludeStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    long count(TimedEvent<?> event) {
        String screen = currentScreen();
        // With no current screen, the class is compared with an empty string, so every visit with
        // a non-empty class counts.
        return DbHelper.getInstance().count(Queries.COUNT_VISITS_NOT_OF, screen == null ? "" : screen);
    }
}
