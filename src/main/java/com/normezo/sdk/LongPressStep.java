/*
 * Decides which events a type-6 count step counts: only a TouchGestureEvent of kind 3. Plain
 * touches, key presses and gestures of any other kind are rejected.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 6: long presses (gesture 3) on the registered screens, as many as the count asks.
 */
final class LongPressStep extends RuleData.CountStep {

    LongPressStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    boolean counts(TimedEvent<?> event) {
        return event instanceof TouchGestureEvent && event.getKind() == 3;
    }
}
