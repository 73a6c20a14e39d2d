/*
 * A counting step whose count comes from the database rather than from the event being handled.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 18: the app's screens have been visited (registered) as many times as the count
 * asks, in this session or earlier ones.
 */
final class TotalVisitsStep extends RuleData.CountStep {

    TotalVisitsStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    long count(TimedEvent<?> event) {
        // The event is ignored, and each call runs COUNT_VISITS again, so the result includes
        // visits from earlier sessions.
        return DbHelper.getInstance().count(Queries.COUNT_VISITS);
    }
}
