/*
 * Models rule steps. Each step has an id, type, level and a validity flag, and the engine asks
 * matches whether a queued event completes it. CountStep compares a running or stored total with
 * its count parameter, while Condition steps are evaluated instead of matched. RuleParam holds one
 * parameter's operator, raw text and parsed value, and does the comparison for every step.
 */
package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

import com.normezo.sdk.EventScheduler.TimedEvent;

/**
 * One step of a rule, from the step JSON {"id", "stepType", "stepLevel", "params"}. A step is
 * valid until its constructor finds a parameter it can't use.
 */
abstract class RuleData {

    /**
     * Read directly by Condition.getConditionType.
     */
    protected short stepType;
    private final long stepId;
    private final int level;
    /**
     * Starts true; CountStep's constructor clears it through setValidity when the count can't be
     * read.
     */
    private boolean valid = true;

    RuleData(long stepId, short stepType, int stepLevel) {
        this.stepId = stepId;
        this.stepType = stepType;
        this.level = stepLevel;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    void setValidity(boolean valid, Throwable reason) {
        // Logs the reason under the step id before changing the flag, so a dropped step can be
        // traced to its JSON.
        Logger.warn(String.valueOf(stepId), reason);
        this.valid = valid;
    }

    boolean isValid() {
        return valid;
    }

    int getLevel() {
        return level;
    }

    long getStepId() {
        return stepId;
    }

    /**
     * Whether the event (null when none is queued) completes this step. A step class that doesn't
     * say matches none.
     */
    boolean matches(TimedEvent<?> event) {
        return false;
    }

    /**
     * The "seconds passed" parameter with its value read as a number, or null when absent.
     */
    @SuppressWarnings("unchecked")
    RuleParam<Long> extractTimeParam(long stepId, Map<ParamKey, RuleParam<?>> params) {
        // An absent key returns null without throwing. A present key whose raw value is null or
        // not an integer throws out of this method, so the caller must catch it.
        if (params == null || !params.containsKey(ParamKey.RULE_STEP_PARAM_TYPE_SECCONDS_PASSED)) {
            return null;
        }
        RuleParam<Long> param = (RuleParam<Long>) params.get(ParamKey.RULE_STEP_PARAM_TYPE_SECCONDS_PASSED);
        // trim lets " 30 " parse as 30; the parsed Long is stored on the param object itself.
        param.setValue(Long.valueOf(param.getRawValue().trim()));
        return param;
    }

    /**
     * A step that is checked once, when the rules load, instead of being matched with events.
     */
    abstract static class Condition extends RuleData {

        Condition(long stepId, short stepType, int stepLevel) {
            super(stepId, stepType, stepLevel);
        }

        abstract boolean checkCondition(TimedEvent<?> event);

        abstract boolean equalsRule(RuleData other);

        boolean evaluate(TimedEvent<?> event) {
            // An invalid condition is false without calling checkCondition, so subclasses need not
            // guard against unusable parameters.
            return isValid() && checkCondition(event);
        }

        /**
         * The same kind of condition with the same parameters: its outcome can be reused.
         */
        boolean isSameAs(Condition other) {
            // Exact class equality, not instanceof, keeps a subclass from matching its parent;
            // equalsRule runs only once the classes agree.
            return other != null && other.getClass() == getClass() && equalsRule(other);
        }

        long getConditionId() {
            return getStepId();
        }

        short getConditionType() {
            return stepType;
        }
    }

    /**
     * A step that is done when a count matches its "count" parameter (e.g. operator 7, value "3":
     * three or more). By default it counts the events that {@link #counts} accepts; a step that
     * reads a count the SDK keeps overrides {@link #count}. Without a count the step is invalid.
     */
    abstract static class CountStep extends RuleData {

        private RuleParam<Long> countParam;
        private long counted;

        @SuppressWarnings("unchecked")
        CountStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
            super(stepId, stepType, stepLevel);
            try {
                // A null params map or a missing count key both surface as a NullPointerException,
                // which the catch turns into an invalid step.
                countParam = (RuleParam<Long>) params.get(ParamKey.RULE_STEP_PARAM_COUNT);
                // The raw value is parsed once, e.g. "3" becomes 3L; text such as "three" throws
                // and invalidates the step.
                countParam.setValue(Long.valueOf(countParam.getRawValue().trim()));
            } catch (Throwable t) {
                setValidity(false, t);
            }
        }

        boolean counts(TimedEvent<?> event) {
            return false;
        }

        long count(TimedEvent<?> event) {
            // counted lives in the step and grows by one per accepted event, so the total spans
            // every event the step has seen. A null event reads the total without changing it.
            if (event != null && counts(event)) counted++;
            return counted;
        }

        @Override
        boolean matches(TimedEvent<?> event) {
            // Counting and matching happen in one call: with operator 7 and value 3, the first two
            // accepted events give false and the third gives true.
            return countParam.matches(count(event));
        }

        /**
         * The current screen's class name, or null when no screen is registered.
         */
        static String currentScreen() {
            TrackedObject<?> screen = NormeZoCore.getInstance().getActiveActivity();
            // This name is what the visit counts compare with the lifecycle class column.
            return screen == null ? null : screen.getInfo().getName();
        }
    }

    /**
     * The parameter names of the step JSON, and their codes.
     */
    enum ParamKey {
        RULE_STEP_PARAM_COUNT(1),
        RULE_STEP_PARAM_PACKAGE_LIST(2),
        RULE_STEP_PARAM_TYPE_SECCONDS_PASSED(3),
        RULE_STEP_PARAM_BOOLEAN_INDICATION(4),
        RULE_STEP_PARAM_DAY_TIME_FRAME(5);

        private final int code;

        ParamKey(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Returns null for a name or code that names no key.
         */
        static ParamKey find(String name, int code) {
            for (ParamKey key : values()) {
                // The first key in declaration order wins when either the name or the code
                // matches, e.g. the name of PACKAGE_LIST with code 1 returns COUNT. Code 0, which
                // optInt gives for a missing code, matches nothing.
                if (key.name().equals(name) || key.code == code) return key;
            }
            return null;
        }
    }

    /**
     * An ArrayList with a constructor for a one-element list.
     */
    static final class ParamList<T> extends ArrayList<T> {

        ParamList() {
        }

        ParamList(T element) {
            add(element);
        }
    }

    /**
     * A step parameter, {"name" (or "code"), "operator", "value", "enabled"}. The value comes as
     * text and the step that uses it reads it into its type. A disabled parameter matches anything.
     */
    static final class RuleParam<T> {

        static final int EQUAL = 1;
        static final int NOT_EQUAL = 2;
        /** every candidate element is in the value list */
        static final int IN_LIST = 3;
        static final int LESS = 4;
        static final int LESS_OR_EQUAL = 5;
        static final int GREATER = 6;
        static final int GREATER_OR_EQUAL = 7;

        private int code;
        /**
         * GREATER_OR_EQUAL is the default when the JSON has no operator.
         */
        private int operator = GREATER_OR_EQUAL;
        private String rawValue;
        private T value;
        private boolean enabled = true;

        RuleParam() {
        }

        RuleParam(JSONObject json) {
            // An unknown key stores code 0, which makes getKey null and isValid false rather than
            // throwing.
            ParamKey key = ParamKey.find(json.optString("name"), json.optInt("code"));
            code = key == null ? 0 : key.getCode();
            operator = json.optInt("operator", operator);
            // The null fallback leaves rawValue null when the JSON has no value, and the steps'
            // parsing then fails on it.
            rawValue = json.optString("value", null);
            enabled = json.optBoolean("enabled", true);
        }

        boolean isValid() {
            // Operators outside 1 to 7 make the param invalid here, while matches treats them like
            // GREATER_OR_EQUAL.
            return getKey() != null && operator >= EQUAL && operator <= GREATER_OR_EQUAL;
        }

        ParamKey getKey() {
            // Resolves by code alone; passing null as the name makes the name test always fail.
            return ParamKey.find(null, code);
        }

        String getRawValue() {
            return rawValue;
        }

        T getValue() {
            return value;
        }

        void setValue(T value) {
            this.value = value;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void setCode(int code) {
            this.code = code;
        }

        int getOperator() {
            return operator;
        }

        /**
         * Compares the candidate with the value by the operator: "candidate operator value".
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean matches(T candidate) {
            // A disabled param matches before any null check, so even a null candidate passes.
            if (!enabled) return true;
            if (candidate == null || value == null) return false;
            if (value instanceof Collection) {
                // The candidate must be a Collection too: against value [a, b], candidate [a] is
                // contained. NOT_EQUAL inverts that result, and every other operator keeps
                // containment.
                boolean contained = ((Collection) value).containsAll((Collection) candidate);
                return operator == NOT_EQUAL ? !contained : contained;
            }
            // Candidate and value must be mutually Comparable, e.g. both Long: candidate 5 against
            // value 3 gives a positive diff, so GREATER is true and LESS is false.
            int diff = ((Comparable) candidate).compareTo(value);
            switch (operator) {
                case EQUAL:
                // For a single value, IN_LIST means equality.
                case IN_LIST: return diff == 0;
                case NOT_EQUAL: return diff != 0;
                case LESS: return diff < 0;
                case LESS_OR_EQUAL: return diff <= 0;
                case GREATER: return diff > 0;
                // GREATER_OR_EQUAL and any unrecognised operator land here.
                default: return diff >= 0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RuleParam)) return false;
            RuleParam<?> other = (RuleParam<?>) obj;
            // rawValue is left out, so params whose texts were "3" and " 3" compare equal once
            // both parse to 3.
            return code == other.code && operator == other.operator && enabled == other.enabled
                    && (value == null ? other.value == null : value.equals(other.value));
        }

        @Override
        public int hashCode() {
            // enabled is left out of the hash, which still gives equal objects the same hash; code
            // 1, operator 7 and a null value give 1178.
            return 31 * (31 * code + operator) + (value == null ? 0 : value.hashCode());
        }
    }
}
