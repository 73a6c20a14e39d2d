/*
 * Keeps rule status reports in one static in-memory list shared by every instance and thread. send
 * appends a report, pending hands out a copy, sent removes the reports a caller has uploaded, and
 * reset drops one session's entries. Every access locks on the list. A report queued while an
 * upload is running stays queued, because sent removes only the objects that were in the copy. The
 * queue lives only in memory and is lost with the process.
 */
package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status of a rule for the server: flag 2 dropped while pending (with the next step), 3 a
 * condition failed (with the condition), 4 suppressed by a stored result, 5 suppressed because
 * another rule fired. send() queues the report in memory, per analytics session, and the next
 * report upload ({@link SendTask}) takes it to the server.
 */
final class RuleReport {

    private static final List<RuleReport> PENDING = new ArrayList<RuleReport>();

    private final String sessionKey;
    private final long ruleId;
    private final byte flag;
    private final long stepId;

    RuleReport(String sessionKey, long ruleId, byte flag) {
        // A report without a step carries step id 0.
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
     * The queued reports, oldest first.
     */
    static List<RuleReport> pending() {
        synchronized (PENDING) {
            // A copy lets the caller build and send the upload without holding the lock.
            return new ArrayList<RuleReport>(PENDING);
        }
    }

    /**
     * Takes reports off the queue once the server has them.
     */
    static void sent(List<RuleReport> reports) {
        synchronized (PENDING) {
            // removeAll compares with equals, which this class does not override, so only the very
            // instances in reports are removed. That includes every repeat of an instance queued
            // twice.
            PENDING.removeAll(reports);
        }
    }

    JSONObject toJson() throws JSONException {
        // The byte flag widens to int, so it goes out as a plain JSON number. Step is 0 when the
        // report was built without one.
        return new JSONObject().put("session", sessionKey).put("rule", ruleId).put("flag", flag).put("step", stepId);
    }

    /**
     * Drops the queued reports of the session: the rules are being loaded again and report anew.
     */
    static void reset(String sessionKey) {
        synchronized (PENDING) {
            for (Iterator<RuleReport> it = PENDING.iterator(); it.hasNext(); ) {
                RuleReport report = it.next();
                // A null key matches only reports whose session key is also null.
                if (sessionKey == null ? report.sessionKey == null : sessionKey.equals(report.sessionKey)) {
                    it.remove();
                }
            }
        }
    }
}
