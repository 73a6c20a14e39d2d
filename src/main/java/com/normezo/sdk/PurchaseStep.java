/*
 * Reads the number of rows in the purchases table, across all sessions and regardless of the
 * event. saveAll lowers this count when it deletes rows by token.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 9: the in-app purchases reported (and not yet uploaded) match the count.
 */
final class PurchaseStep extends RuleData.CountStep {

    PurchaseStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel, params);
    }

    @Override
    long count(TimedEvent<?> event) {
        return DbHelper.getInstance().count(Queries.COUNT_PURCHASES);
    }
}
