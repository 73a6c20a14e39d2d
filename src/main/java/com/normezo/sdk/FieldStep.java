package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 1. Which events complete it is not written yet, so it matches none.
 */
final class FieldStep extends RuleData {

    FieldStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel);
    }
}
