/*
 * Describes one server-defined rule that opens an event page. RuleFactory builds a subclass from a
 * JSON object, and initFromJson then reads its id, delay and include/exclude class-name keys. A
 * caller first asks appliesTo whether the current activity and optional fragment pass the key
 * filter in matches. It then calls evaluateConditions, passing succeeded and failed lists so a
 * condition already judged for one rule is not evaluated again. Steps and conditions are set from
 * outside after construction, and rules are equal when they share concrete class and id.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Rule
{

    private long ruleId;
    private List<RuleData> steps;
    private NormeZoAdvancedListener.NormeZoEventTypes eventType;
    private List<RuleData.Condition> conditions;
    private long timeToActivate;
    private boolean active;
    /**
     * Substrings read from the "D" array; a class name passes only if it contains one of them.
     * Null when the array is absent or empty.
     */
    private Set<String> includedKeys;
    /**
     * Substrings read from the "E" array; a class name containing any of them is rejected. Null
     * when the array is absent or empty.
     */
    private Set<String> excludedKeys;

    static class RuleFactory {
        /**
         * Returns null when the type id is invalid, when the type is not a rate, feedback or share
         * type, or when reading the JSON throws, in which case the exception is logged with the
         * rule text. Every share target maps to the single ShareRule class.
         */
        static Rule fromJson(final JSONObject rule) {

            Rule out = null;
            try {
                final int eventTypeId = rule.optInt("ruleActionType");
                if (!NormeZoAdvancedListener.NormeZoEventTypes.isValidType(eventTypeId)) {
                    return out;
                }

                final NormeZoAdvancedListener.NormeZoEventTypes eventType = NormeZoAdvancedListener.NormeZoEventTypes.getById(eventTypeId);
                switch (eventType) {
                    case REQUEST_FOR_RATE_EVENT:
                        out = new RateRule();
                        break;
                    case FEEDBACK_EVENT:
                        out = new FeedbackRule();
                        break;
                    case SHARE_APP_TO_VK_EVENT:
                    case SHARE_APP_TO_TWITTER_EVENT:
                    case SHARE_APP_TO_FACEBOOK_EVENT:
                    case SHARE_APP_TO_WHATSAPP_EVENT:
                    case SHARE_APP_TO_WECHAT_EVENT:
                    case SHARE_APP_TO_KAKAO_EVENT:
                    case SHARE_APP_TO_KIK_EVENT:
                    case SHARE_APP_TO_LINE_EVENT:
                    case SHARE_APP_TO_VIBER_EVENT:
                    case SHARE_APP_TO_SMS_EVENT:
                    case SHARE_APP_TO_GOOGLE_HANGOUTS:
                        out = new ShareRule();
                        break;
                    default:
                        break;
                }
                if (null != out) {
                    // A built rule starts active, so isValid then depends only on the id and event
                    // type read next.
                    out.setActive(true);
                    out.initFromJson(eventType, rule);
                }
            } catch (Throwable t) {
                Logger.logExceptionWithInfo(rule.toString(), t);
                out = null;
            }

            return out;
        }
    }

    /**
     * With non-empty key sets the condition reduces to this: a name passes when it contains some
     * included key, if there are any, and no excluded key, if there are any; with both sets null
     * it passes. For example, includedKeys {"Main"} with excludedKeys {"Debug"} passes
     * "com.app.MainActivity" but rejects "com.app.MainDebugActivity". Any exception counts as no
     * match.
     */
    private boolean matches(final ClassKey activity){
        boolean matches = true;

        try {
            // Decides from the include and exclude keys whether the class name passes
            if ((includedKeys != null || excludedKeys != null)
                    && (includedKeys == null || !includedKeys.isEmpty() || excludedKeys == null || !excludedKeys.isEmpty())
                    && (includedKeys == null || includedKeys.isEmpty() || !containsAny(includedKeys, activity.getClassName())
                        || excludedKeys != null && !excludedKeys.isEmpty())
                    && (includedKeys != null && !includedKeys.isEmpty() || excludedKeys == null || excludedKeys.isEmpty()
                        || containsAny(excludedKeys, activity.getClassName()))
                    && (includedKeys == null || includedKeys.isEmpty() || !containsAny(includedKeys, activity.getClassName())
                        || excludedKeys == null || excludedKeys.isEmpty() || containsAny(excludedKeys, activity.getClassName()))) {
                matches = false;
            }
        } catch (Throwable t) {
            Logger.logException(t);
            matches = false;
        }

        if (Logger.isEnabled()) {
            Logger.log(activity.getClassName() + '-' + "[a]" + '-' + matches);
        }
        return matches;
    }

    /**
     * Substring test, not equality: key "Settings" matches "com.app.SettingsActivity". Returns
     * false for an empty set.
     */
    private boolean containsAny(final Set<String> keys, final String subject) {
        for (String key : keys) {
            if (subject.contains(key)) {
                return true;
            }
        }
        return false;
    }

    long getRuleId() {
        return ruleId;
    }

    protected void initFromJson(final NormeZoAdvancedListener.NormeZoEventTypes eventType,
                                final JSONObject rule) {

        // optLong yields 0 for a missing id, which isValid later rejects.
        ruleId = rule.optLong("id");
        // Stored as read; the JSON key gives the unit as seconds.
        timeToActivate = rule.optLong("timeToActivateInSeconds");
        this.eventType = eventType;
        if (!rule.isNull("D")) {
            JSONArray jsonArray = rule.optJSONArray("D");
            if (null != jsonArray && jsonArray.length() > 0) {
                includedKeys = new HashSet<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Blank entries are skipped, so a set can end up empty even though the array
                    // was not.
                    if (!TextUtils.isEmpty(jsonArray.optString(i))) {
                        includedKeys.add(jsonArray.optString(i));
                    }
                }
            }
        }
        if (!rule.isNull("E")) {
            JSONArray jsonArray = rule.optJSONArray("E");
            if (jsonArray != null && jsonArray.length() > 0) {
                excludedKeys = new HashSet<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!TextUtils.isEmpty(jsonArray.optString(i))) {
                        excludedKeys.add(jsonArray.optString(i));
                    }
                }
            }
        }
    }

    void setSteps(final List<RuleData> steps) {
        this.steps = steps;
    }

    void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * The activity must be tracked and match the key filter, and when a fragment is given it must
     * match too. An untracked or null activity therefore yields false whatever the fragment. An
     * exception leaves whatever result was reached before it.
     */
    boolean appliesTo(final TrackedObject<Activity> activity,
                      final TrackedObject<NormeZoFragment> currentFragment) {
        boolean appliesToActivity = false;
        try {
            if (activity != null && activity.isTracked()) {
                appliesToActivity = matches(activity.getInfo());
            }
            if (currentFragment != null) {
                appliesToActivity = (matches(currentFragment.getInfo()) && appliesToActivity);
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }

        return appliesToActivity;
    }

    /**
     * Returns true when there are no conditions. Otherwise each condition is checked in order,
     * first against the caller's succeeded list, then against the failed list, and is only
     * evaluated when neither holds one equal to it by isSameAs. Fresh results are appended to the
     * matching list so later rules reuse them. Stops at the first failing condition.
     */
    boolean evaluateConditions(final List<RuleData.Condition> succeededConditions,
                               final List<RuleData.Condition> failedConditions) {
        if (null == conditions || conditions.isEmpty()) {
            return true;
        }

        boolean passed = true;

        for (RuleData.Condition condition : conditions) {
            boolean alreadyPassed = false;
            if (null != succeededConditions) {
                for (RuleData.Condition known : succeededConditions) {
                    if (known.isSameAs(condition)) {
                        alreadyPassed = true;
                        break;
                    }
                }
            }

            if (alreadyPassed) {
                passed = passed && true;
            } else {
                boolean alreadyFailed = false;
                if (null != failedConditions) {
                    for (RuleData.Condition known : failedConditions) {
                        if (known.isSameAs(condition)) {
                            alreadyFailed = true;
                            break;
                        }
                    }
                }

                if (alreadyFailed) {
                    passed = passed && false;
                } else {
                    // Because the loop returns on the first failure, passed is true on entry here
                    // and the result is the condition's own.
                    passed = passed && condition.evaluate(null);
                    if (passed) {
                        //noinspection ConstantConditions
                        succeededConditions.add(condition);
                    } else {
                        //noinspection ConstantConditions
                        failedConditions.add(condition);
                    }
                }
            }

            if (Logger.isEnabled()) {
                if (passed) {
                    Logger.log(eventType + " [r] " + ruleId + " [s] " + condition.getConditionId() + " [t] " + (int) condition.getConditionType() + " [PASS]");
                } else {
                    Logger.log(eventType + " [r] " + ruleId + " [s] " + condition.getConditionId() + " [t] " + (int) condition.getConditionType() + " [NOT PASS]");
                }
            }

            // A failure sends a RuleReport carrying the current analytics session id, this rule's
            // id and the failing condition's id, then ends evaluation, so later conditions are
            // neither evaluated nor cached.
            if (!passed) {
                // Report the condition that stopped the rule
                new RuleReport(NormeZoCore.getInstance().getAnalyticsSessionId(),
                        ruleId,
                        (byte) 3, condition.getConditionId()).send();
                return passed;
            }
        }

        return passed;
    }

    NormeZoAdvancedListener.NormeZoEventTypes getEventType() {
        return eventType;
    }

    void setConditions(final List<RuleData.Condition> conditions) {
        this.conditions = conditions;
    }

    long getTimeToActivate() {
        return timeToActivate;
    }

    List<RuleData> getSteps() {
        return steps;
    }

    /**
     * False for both a null and an empty list.
     */
    boolean hasSteps() {
        return ( null == steps || 0 == steps.size()) ? false : true;
    }

    /**
     * Only the concrete class and id count, so a RateRule and a ShareRule with the same id are not
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        final Rule other = (Rule) obj;
        if (ruleId != other.ruleId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int; for id 5 the result is 31 + 5 = 36.
        return 31 +(int) (ruleId ^ (ruleId >>>32));
    }

    boolean isActive() {
        return active;
    }

    /**
     * A rule needs an id, to be reported, and an event type, to open a page.
     */
    boolean isValid() {
        return active && ruleId != 0 && eventType != null;
    }
}
