/*
 * Restricts a step to certain days of the week or hours of the day, depending on stepType. The
 * constructor parses the raw parameter as a JSON array of integers into a ParamList. An empty raw
 * value leaves no list, which checkCondition treats as no restriction. At check time the current
 * day or hour from the default Calendar is wrapped in a one-element ParamList and tested with the
 * parameter's matches.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.ParamList;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.EventScheduler.TimedEvent;

class DayTimeFrameRule extends Condition{

	private RuleParam<ParamList<Integer>> dayTimeFrame;

	DayTimeFrameRule(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params){
		super(stepId, stepType, stepLevel);
		try{
			if (params == null || params.isEmpty()){
				setValid(false);
				return;
			} else if (!params.containsKey(ParamKey.RULE_STEP_PARAM_DAY_TIME_FRAME)){
				setValid(false);
				return;
			}
			// Validity is set before parsing so that a blank raw value still yields a valid,
			// unrestricted rule; a JSON or cast failure below overrides it through setValidity.
			setValid(true);
			dayTimeFrame = (RuleParam<ParamList<Integer>>) params.get(ParamKey.RULE_STEP_PARAM_DAY_TIME_FRAME);
			if (!TextUtils.isEmpty(dayTimeFrame.getRawValue())){
				JSONArray arr = new JSONArray(dayTimeFrame.getRawValue());
				ParamList<Integer> list = new ParamList<Integer>();
				for (int i = 0; i < arr.length(); i++){
					list.add(arr.getInt(i));
				}
				dayTimeFrame.setValue(list);
			}
		} catch (Throwable err){
			setValidity(false, err);
		}
	}

	/**
	 * Maps 1 through 7 onto Calendar.SUNDAY through SATURDAY, and any other value falls back to
	 * SUNDAY. Because Calendar's constants also run from 1 for Sunday to 7 for Saturday, an input
	 * of 3 comes back as TUESDAY, which is 3.
	 */
	private int toCalendarDayIndex(int serverIndex){
		int res = Calendar.SUNDAY;
		switch (serverIndex) {
			case 1:
				res = Calendar.SUNDAY;
				break;
			case 2:
				res = Calendar.MONDAY;
				break;
			case 3:
				res = Calendar.TUESDAY;
				break;
			case 4:
				res = Calendar.WEDNESDAY;
				break;
			case 5:
				res = Calendar.THURSDAY;
				break;
			case 6:
				res = Calendar.FRIDAY;
				break;
			case 7:
				res = Calendar.SATURDAY;
				break;
		}
		return res;
	}

	private boolean hasDayTimeValues(){
		return dayTimeFrame != null && dayTimeFrame.getValue() != null && !dayTimeFrame.getValue().isEmpty();
	}

	@Override
	boolean equalsRule(RuleData other){
		if (other == null || !(other instanceof DayTimeFrameRule))
			return false;
		DayTimeFrameRule otherRecord = (DayTimeFrameRule) other;
		return stepType == otherRecord.stepType && dayTimeFrame.equals(otherRecord.dayTimeFrame);
	}

	@Override
	boolean checkCondition(TimedEvent<?> upcoming){
		try{
			// Rule type 16 checks the day of week, 15 the hour of day
			if (stepType == 16){
				if (!hasDayTimeValues())
					return true;
				int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				dayOfWeek = toCalendarDayIndex(dayOfWeek);
				if (dayTimeFrame.matches(new ParamList<Integer>(Integer.valueOf(dayOfWeek))))
					return true;
			} else if (stepType == 15){
				// HOUR_OF_DAY runs from 0 to 23 in the device's default time zone, so from 14:00
				// to 14:59 the value tested is 14.
				if (!hasDayTimeValues() || dayTimeFrame.matches(new ParamList<Integer>(Integer.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))))
					return true;
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
		// Any other stepType, a day or hour that does not match, or an exception ends here and
		// fails.
		return false;
	}
}
