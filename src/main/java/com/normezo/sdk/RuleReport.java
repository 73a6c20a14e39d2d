package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The status of a rule for the server: flag 2 dropped while pending (with the next step), 3 a
 * condition failed (with the condition), 4 suppressed by a stored result, 5 suppressed because
 * another rule fired. send() queues the report in memory, per analytics session, for the report
 * upload.
 */
final class RuleReport {

    private static final List<RuleReport> PENDING = new ArrayList<RuleReport>();

    private final String sessionKey;
    private final long ruleId;
    private final byte flag;
    private final long stepId;

    RuleReport(String sessionKey, long ruleId, byte flag) {
        this(sessionKey, ruleId, flag, 0);
    }

    RuleReport(String sessionKey, long ruleId, byte flag, long stepId) {
        this.sessionKey = sessionKey;
        this.ruleId = ruleId;
        this.flag = flag;
        this.stepId = stepId;
    }

    void send() {
        synchronized (PENDING) {
            PENDING.add(this);
        }
    }

    /**
     * Drops the queued reports of the session: the rules are being loaded again and report anew.
     */
    static void reset(String sessionKey) {
        synchronized (PENDING) {
            for (Iterator<RuleReport> it = PENDING.iterator(); it.hasNext(); ) {
                RuleReport report = it.next();
                if (sessionKey == null ? report.sessionKey == null : sessionKey.equals(report.sessionKey)) {
                    it.remove();
                }
            }
        }
    }
}
