/*
 * Session start and end calls keep three preference keys: the day of the last session start, the
 * sessions counted that day and the time spent in the app. onSessionStart rolls a finished day
 * into the payload exposed by getPayload and getTimestamp, then counts the new session.
 * onSessionEnd measures the session in memory and onSessionEndAsync adds it to the stored time, so
 * the two must run in that order. Every method is synchronized on the instance, so these steps
 * never interleave.
 */
package com.normezo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The analytics session and the day's usage (sessions, time in the app), kept in the SDK's
 * preferences. The session id stamps every stored record. When a new day starts, the last day's
 * usage becomes the payload that waits in TR9 to be sent. Usage is counted only while analytics
 * is enabled, which a rules load (from the server or the cache) decides.
 */
final class Analytics implements PendingEvent {

    private static final String DAY = "NormeZoAnalyticsDay";
    private static final String SESSIONS = "NormeZoAnalyticsSessions";
    private static final String TIME = "NormeZoAnalyticsTime";

    private String sessionId;
    private boolean enabled;
    private long sessionStart;
    private long unsavedTime;
    /**
     * Holds only the latest finished day: each rollover overwrites it.
     */
    private String payload;
    private long payloadTime;

    /**
     * The day in the device's time zone, compared as a string.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private SharedPreferences prefs() {
        Context context = NormeZoCore.getInstance().getContextRef().get();
        return context.getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * True when a past day's usage has not been handed on yet.
     */
    synchronized boolean hasPending() {
        SharedPreferences prefs = prefs();
        // A missing DAY defaults to today, so nothing is pending before the first session; a past
        // day with no counted sessions also gives nothing.
        return prefs.getInt(SESSIONS, 0) > 0 && !today().equals(prefs.getString(DAY, today()));
    }

    /**
     * A new session id; on a new day the last day's usage becomes the payload and counting starts
     * again.
     */
    synchronized void onSessionStart() {
        SharedPreferences prefs = prefs();
        int sessions = prefs.getInt(SESSIONS, 0);
        long time = prefs.getLong(TIME, 0);
        // hasPending locks the same monitor, which Java allows from inside this method.
        if (hasPending()) {
            try {
                // For example, a past day with 3 sessions and a stored time of 120 gives a payload
                // with sessions 3 and time 120.
                payload = new JSONObject().put("day", prefs.getString(DAY, ""))
                        .put("sessions", sessions).put("time", time).toString();
                payloadTime = IoUtils.now();
            } catch (Exception e) {
                Logger.logException(e);
            }
            sessions = 0;
            time = 0;
        }
        // setEnabled must have run for this session to count; a disabled start still moves DAY to
        // today.
        if (enabled) sessions++;
        prefs.edit().putString(DAY, today()).putInt(SESSIONS, sessions).putLong(TIME, time).commit();
        // A new id on every session start, even while analytics is off.
        sessionId = UUID.randomUUID().toString();
        sessionStart = IoUtils.now();
    }

    /**
     * Takes the session's length; onSessionEndAsync() adds it to the day's time.
     */
    synchronized void onSessionEnd() {
        // sessionStart is 0 after an end, so a second end, or an end without a start, adds
        // nothing.
        if (enabled && sessionStart > 0) {
            unsavedTime += IoUtils.now() - sessionStart;
        }
        sessionStart = 0;
    }

    /**
     * Writes what onSessionEnd gathered and zeroes it, so a second call adds nothing more.
     */
    synchronized void onSessionEndAsync() {
        SharedPreferences prefs = prefs();
        prefs.edit().putLong(TIME, prefs.getLong(TIME, 0) + unsavedTime).commit();
        unsavedTime = 0;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null until the first session starts; kept after it ends, so its last records still get it.
     */
    synchronized String getSessionId() {
        return sessionId;
    }

    @Override
    public synchronized String getPayload() {
        return payload;
    }

    @Override
    public synchronized long getTimestamp() {
        return payloadTime;
    }
}
