/*
 * Counts toward a type-14 step only a plain touch whose action is ACTION_UP, so each tap or swipe
 * counts once however many moves it has.
 */
package com.normezo.sdk;

import android.view.MotionEvent;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 14: touches on the registered screens (the finger lifted), as many as the count
 * asks.
 */
final class InputStep extends RuleData.CountStep {

    InputStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    boolean counts(TimedEvent<?> event) {
        // Gesture events are excluded by type, because a gesture of kind 1 would otherwise pass
        // the action test.
        return event instanceof LegacyTouchEvent && !(event instanceof TouchGestureEvent)
                && event.getKind() == MotionEvent.ACTION_UP;
    }
}
