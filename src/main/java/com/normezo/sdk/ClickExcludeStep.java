package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 20. Which events complete it is not written yet, so it matches none.
 */
final class ClickExcludeStep extends RuleData {

    ClickExcludeStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(stepId, stepType, stepLevel);
    }
}
