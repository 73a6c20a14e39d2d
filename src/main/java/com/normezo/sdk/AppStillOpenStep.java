/*
 * Matches on time alone: the stored seconds parameter is compared, with its own operator, to the
 * time elapsed since this step was built, and the event passed in is ignored. A step without a
 * usable time parameter is marked invalid at construction.
 */
package com.normezo.sdk;

import java.util.Map;

import com.normezo.sdk.EventScheduler.TimedEvent;
import com.normezo.sdk.RuleData.ParamKey;
import com.normezo.sdk.RuleData.RuleParam;

/**
 * Rule step type 22: the app is still open the "seconds passed" parameter after the rules were
 * loaded, which every session start does. It is checked on each tick of the rules engine.
 */
final class AppStillOpenStep extends RuleData {

    /**
     * Set when the step is built, which is the moment its rules were loaded.
     */
    private final long loadedAt = IoUtils.getCurrentTime();
    private RuleParam<Long> seconds;

    AppStillOpenStep(long stepId, short stepType, int stepLevel, Map<ParamKey, RuleParam<?>> params) {
        super(stepId, stepType, stepLevel);
        try {
            seconds = extractTimeParam(stepId, params);
            if (seconds == null) setValid(false);
        } catch (Throwable t) {
            // Any failure while reading the parameter marks the step invalid with its cause
            // instead of escaping the constructor.
            setValidity(false, t);
        }
    }

    @Override
    boolean matches(TimedEvent<?> event) {
        return seconds.matches(IoUtils.getCurrentTime() - loadedAt);
    }
}
