/*
 * Builds a condition that passes when the recorded count for one event type satisfies a count
 * parameter. The constructor reads and parses that count from the parameter map. A null or empty
 * map, a missing count key, an unparsable count or a count of zero or less leaves the rule
 * invalid. checkCondition asks EventRecord for the current count and hands it to the parameter's
 * matches test.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.EventScheduler.TimedEvent;

class CountEventRule extends Condition{

	private RuleParam<Long>                    countParam;
	private NormeZoEventTypes eventType;

	CountEventRule(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, NormeZoEventTypes eventType){
		super(stepId, stepType, stepLevel);
		try{
			if (params == null || params.isEmpty()){
				setValid(false);
				return;
			} else if (!params.containsKey(RuleData.ParamKey.RULE_STEP_PARAM_COUNT)){
				setValid(false);
				return;
			}
			countParam = (RuleParam<Long>) params.get(RuleData.ParamKey.RULE_STEP_PARAM_COUNT);
			// Long.valueOf throws on a null or non-numeric raw value; the catch below turns that
			// into an invalid rule through setValidity instead of letting it escape.
			countParam.setValue(Long.valueOf(countParam.getRawValue()));
			if (countParam.getValue() == null || countParam.getValue().longValue() <= 0){
				setValid(false);
				return;
			}
			this.eventType = eventType;
		} catch (Throwable err){
			setValidity(false, err);
		}
	}

	@Override
	boolean equalsRule(RuleData other){
		if (other == null || !(other instanceof CountEventRule))
			return false;
		final CountEventRule otherRecord = (CountEventRule) other;
		return this.eventType == otherRecord.eventType && countParam.equals(otherRecord.countParam);
	}

	@Override
	boolean checkCondition(TimedEvent<?> upcoming){
		try{
			long currCount = EventRecord.getEventCount(eventType);
			return this.countParam.matches(Long.valueOf(currCount));
		} catch (Throwable err){
			Logger.logException(err);
		}
		return false;
	}
}
