/*
 * Counts every key press event, whatever the key, in CountStep's in-memory counter. The step
 * matches when that total satisfies its count parameter, e.g. on the third press against
 * GREATER_OR_EQUAL 3.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 5: key presses (back, volume, menu, search) on the registered screens, as many as
 * the count asks.
 */
final class PressStep extends RuleData.CountStep {

    PressStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    boolean counts(TimedEvent<?> event) {
        return event instanceof KeyPressEvent;
    }
}
