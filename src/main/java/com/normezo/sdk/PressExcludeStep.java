package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 21. Which events complete it is not written yet, so it matches none.
 */
final class PressExcludeStep extends RuleData {

    PressExcludeStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, long ruleId) {
        super(stepId, stepType, stepLevel);
    }
}
