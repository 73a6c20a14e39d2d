/*
 * Builds a condition that passes when EventRecord.getCount, given the stored countOfDays value,
 * returns a count that satisfies a count parameter. Construction makes the same checks as the
 * event-type count rule. A null or empty map, a missing count key or a count that is not a
 * positive number leaves the rule invalid.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.EventScheduler.TimedEvent;

class CountRule extends Condition{

	private long countOfDays;
	private RuleParam<Long> countParam;

	CountRule(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, long countOfDays){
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
			countParam.setValue(Long.valueOf(countParam.getRawValue()));
			if (countParam.getValue() == null || countParam.getValue().longValue() <= 0){
				setValid(false);
				return;
			}
			// countOfDays is stored only after the count passes validation, so on an invalid rule
			// it keeps the default of 0.
			this.countOfDays = countOfDays;
		} catch (Throwable err){
			setValidity(false, err);
		}
	}

	@Override
	boolean equalsRule(RuleData other){
		if (other == null || !(other instanceof CountRule))
			return false;
		final CountRule otherRecord = (CountRule) other;
		// Two rules are equal only when both the day value and the count parameter agree.
		return this.countOfDays == otherRecord.countOfDays && countParam.equals(otherRecord.countParam);
	}

	@Override
	boolean checkCondition(TimedEvent<?> upcoming){
		try{
			long currCount = EventRecord.getCount(countOfDays);
			return this.countParam.matches(Long.valueOf(currCount));
		} catch (Throwable err){
			Logger.logException(err);
		}
		return false;
	}
}
