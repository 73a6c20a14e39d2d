/*
 * Narrows a counting step to lifecycle events of kind 3.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 13: screens laid out (LifecycleEvent kind 3), as many as the count asks.
 */
final class TotalContentVisitsStep extends RuleData.CountStep {

    TotalContentVisitsStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    boolean counts(TimedEvent<?> event) {
        // Other lifecycle kinds, and events that are not lifecycle events, add nothing.
        return event instanceof LifecycleEvent && event.getKind() == 3;
    }
}
