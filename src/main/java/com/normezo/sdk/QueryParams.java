/*
 * Carries three step parameters as one immutable value. The result and time filters pick which
 * custom events to count, and the count filter is matched against the number found.
 */
package com.normezo.sdk;

import com.normezo.sdk.RuleData.RuleParam;

/**
 * The filters of a custom-event count (see {@link CustomEventRecord#hasMatching}): result, time,
 * and the count that must match.
 */
final class QueryParams {

    private final RuleParam<?> resultFilter;
    private final RuleParam<?> timeFilter;
    private final RuleParam<Long> countFilter;

    QueryParams(RuleParam<?> resultFilter, RuleParam<?> timeFilter, RuleParam<Long> countFilter) {
        this.resultFilter = resultFilter;
        this.timeFilter = timeFilter;
        this.countFilter = countFilter;
    }

    RuleParam<?> getResultFilter() {
        return resultFilter;
    }

    RuleParam<?> getTimeFilter() {
        return timeFilter;
    }

    RuleParam<Long> getCountFilter() {
        return countFilter;
    }
}
