/*
 * Decides whether a step may run based on how the last recorded event of one type ended. The
 * constructor fills in defaults. The seconds-passed time parameter becomes 0 when none is
 * extracted or when it is negative. The boolean indication becomes true when absent, and is
 * otherwise parsed from its raw text. checkCondition looks up the last EventRecord for the type
 * and branches on its result, using the elapsed time for postponed, displayed and
 * back-button-dismissed results.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.EventScheduler.TimedEvent;

final class EventResultRule extends Condition{
	private RuleParam<Long>                    timeParam;
	private RuleParam<Boolean>                 booleanParam;
	private NormeZoEventTypes eventType;

	EventResultRule(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params, NormeZoEventTypes eventType){
		super(stepId, stepType, stepLevel);
		try{

			// The extracted parameter must already hold a parsed Long, because the next branch
			// dereferences getValue; a null value throws there and the catch marks the rule
			// invalid.
			this.timeParam = extractTimeParam(stepId, params);
			if (timeParam == null){
				timeParam = new RuleParam<Long>();
				timeParam.setEnabled(true);
				timeParam.setCode(ParamKey.RULE_STEP_PARAM_TYPE_SECCONDS_PASSED.getCode());
				timeParam.setValue(Long.valueOf(0));
			} else if (timeParam.getValue().longValue() == -1 || timeParam.getValue().longValue() < 0){
				timeParam.setValue(Long.valueOf(0));
			}

			if (params != null && params.containsKey(ParamKey.RULE_STEP_PARAM_BOOLEAN_INDICATION))
				this.booleanParam = (RuleParam<Boolean>) params.get(ParamKey.RULE_STEP_PARAM_BOOLEAN_INDICATION);

			if (booleanParam == null){
				booleanParam = new RuleParam<Boolean>();
				booleanParam.setEnabled(true);
				booleanParam.setCode(ParamKey.RULE_STEP_PARAM_BOOLEAN_INDICATION.getCode());
				booleanParam.setValue(Boolean.TRUE);
			} else{
				booleanParam.setValue(Boolean.valueOf(IoUtils.parseBoolean(booleanParam.getRawValue())));
			}
			this.eventType = eventType;
		} catch (Throwable err){
			setValidity(false, err);
		}
	}

	@Override
	boolean equalsRule(RuleData other){
		if (other == null || !(other instanceof EventResultRule))
			return false;
		EventResultRule otherRecord = (EventResultRule) other;
		return this.eventType == otherRecord.eventType && timeParam.equals(otherRecord.timeParam) && booleanParam.equals(otherRecord.booleanParam);
	}

	@Override
	boolean checkCondition(TimedEvent<?> upcoming){
		try{
			EventRecord last = EventRecord.getLastRecord(eventType);
			if (last == null) return true;
			NormeZoEventResult result = last.getResult();

			// No earlier record, or a last result of NONE, CANCELED_BY_DEVELOPER, INTERNAL_ERROR
			// or INTERNAL_MANUAL_HANDLING, passes without any time check.
			if (NormeZoEventResult.NONE.equals(result) || NormeZoEventResult.CANCELED_BY_DEVELOPER.equals(result) || NormeZoEventResult.INTERNAL_ERROR.equals(result) || NormeZoEventResult.INTERNAL_MANUAL_HANDLING.equals(result)){
				return true;
			}

			if (NormeZoEventResult.POSTPONED.equals(result) || NormeZoEventResult.DISPLAYED.equals(result)){
				// The elapsed time is the current time minus the record's time, in whatever unit
				// those two share; a record stamped 1000 checked at 1600 hands 600 to matches.
				long timeDiff = IoUtils.getCurrentTime() - last.getTime();
				if (this.timeParam.matches(Long.valueOf(timeDiff))) return true;
			} else if (NormeZoEventResult.DISMISSED_BY_BACK_BUTTON.equals(result)){
				// A back-button dismissal is only reconsidered when the boolean parameter accepts
				// TRUE; with the default of TRUE it falls through to the same elapsed-time test.
				if (!booleanParam.matches(Boolean.TRUE)){
					return false;
				}

				long timeDiff = IoUtils.getCurrentTime() - last.getTime();
				if (this.timeParam.matches(Long.valueOf(timeDiff))) return true;
			} else if (NormeZoEventResult.ERROR.equals(result)){
				return false;
			} else if (NormeZoEventResult.POSITIVE.equals(result) || NormeZoEventResult.FEEDBACK.equals(result)){
				return false;
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
		// Results not named above, a failed time match and any exception all end here as a failed
		// condition.
		return false;
	}
}
