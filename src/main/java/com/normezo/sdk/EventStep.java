package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 4. Which events complete it is not written yet, so it matches none.
 */
final class EventStep extends RuleData {

    EventStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, NormeZoEventTypes eventType) {
        super(stepId, stepType, stepLevel);
    }
}
