/*
 * Feeds CountStep's running counter with every key press except back, and ignores other events.
 * Each accepted event adds one, and the step matches once the total satisfies the count parameter.
 */
package com.normezo.sdk;

import android.view.KeyEvent;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 21: key presses other than back on the registered screens, as many as the count
 * asks.
 */
final class PressExcludeStep extends RuleData.CountStep {

    PressExcludeStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, long ruleId) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    boolean counts(TimedEvent<?> event) {
        return event instanceof KeyPressEvent && ((KeyPressEvent) event).keyCode != KeyEvent.KEYCODE_BACK;
    }
}
