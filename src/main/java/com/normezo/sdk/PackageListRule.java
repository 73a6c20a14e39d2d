/*
 * Passes or fails a step depending on whether any package from a configured list is installed on
 * the device. The constructor parses the raw parameter as a JSON array of strings. A missing map
 * or key, or an empty raw text or array, leaves the rule invalid. checkCondition probes each
 * package through IoUtils with the core's context, stopping at the first installed one, and the
 * operator then decides the outcome.
 */
package com.normezo.sdk;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.ParamList;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.EventScheduler.TimedEvent;

class PackageListRule extends Condition{

	private RuleParam<ParamList<String>> packageListParam;

	PackageListRule(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params){
		super(stepId, stepType, stepLevel);
		try{
			if (params == null || params.isEmpty()){
				setValid(false);
				return;
			} else if (!params.containsKey(ParamKey.RULE_STEP_PARAM_PACKAGE_LIST)){
				setValid(false);
				return;
			}

			packageListParam = (RuleParam<ParamList<String>>) params.get(ParamKey.RULE_STEP_PARAM_PACKAGE_LIST);
			if (TextUtils.isEmpty(packageListParam.getRawValue())){
				setValid(false);
				return;
			}

			JSONArray arr = new JSONArray(packageListParam.getRawValue());
			if (arr == null || arr.length() == 0){
				setValid(false);
				return;
			}

			ParamList<String> list = new ParamList<String>();
			for (int i = 0; i < arr.length(); i++){
				list.add(arr.getString(i));
			}

			packageListParam.setValue(list);
			// The rule is marked valid only after the list has been set, so a valid rule always
			// has a value for checkCondition to iterate.
			setValid(true);
		} catch (Throwable err){
			setValidity(false, err);
		}
	}

	@Override
	boolean equalsRule(RuleData other){
		if (other == null || !(other instanceof PackageListRule))
			return false;
		PackageListRule otherRecord = (PackageListRule) other;
		// Only the package parameter is compared; stepType plays no part in equality here.
		return packageListParam.equals(otherRecord.packageListParam);
	}

	@Override
	boolean checkCondition(TimedEvent<?> upcoming){
		try{
			boolean found = false;
			for (String appPackage : packageListParam.getValue()){
				if (IoUtils.isPackageInstalled(NormeZoCore.getInstance().getContextRef().get(), appPackage)){
					found = true;
					break;
				}
			}

			// IN_LIST passes when a listed package is installed, any other operator when none is
			if (packageListParam.getOperator() == RuleParam.IN_LIST){
				return found;
			} else{
				return !found;
			}
		} catch (Throwable err){
			Logger.logException(err);
		}
		// Reached only after an exception, which fails the rule whatever the operator is.
		return false;
	}

}
