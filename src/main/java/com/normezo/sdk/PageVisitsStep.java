/*
 * Counts stored registrations of the current screen's class in the lifecycle table and ignores the
 * event. CountStep.matches compares this total with the count parameter.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 3: the screen on show has been visited (registered, stored as lifecycle kind 8)
 * as many times as the count asks, in this session or earlier ones.
 */
final class PageVisitsStep extends RuleData.CountStep {

    PageVisitsStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    long count(TimedEvent<?> event) {
        String screen = currentScreen();
        // No current screen yields 0 without a query, so a count of GREATER_OR_EQUAL 1 fails.
        return screen == null ? 0 : DbHelper.getInstance().count(Queries.COUNT_VISITS_OF, screen);
    }
}
