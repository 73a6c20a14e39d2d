/*
 * Writes page results into the event_results table and reads them back for the rules: counts by
 * type or by age, the latest result of a type, or all of them. store binds type, result,
 * sub-result, time in seconds, time in milliseconds and the analytics session into a compiled
 * insert. The readers all go through load, which turns each row into an immutable record and drops
 * rows whose ids name no enum constant.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

/**
 * A stored result of a page (table event_results). The rules read them back: how often a page was
 * answered, and the last answer with its time.
 */
final class EventRecord {

    private final NormeZoEventTypes eventType;
    private final NormeZoEventResult result;
    private final long time;
    private final long timestamp;
    private final String sdkKey;

    /**
     * Columns are read by position (0, 1, 3, 4, 5; column 2 is not read), so these positions must
     * match the columns of the SELECT queries in Queries.
     */
    private EventRecord(Cursor cursor) {
        eventType = NormeZoEventTypes.getById(DbHelper.getInt(cursor, 0));
        result = NormeZoEventResult.getById(DbHelper.getInt(cursor, 1));
        time = DbHelper.getLong(cursor, 3);
        timestamp = DbHelper.getLong(cursor, 4);
        sdkKey = DbHelper.getString(cursor, 5);
    }

    /**
     * Stores the result under the current analytics session. Returns false when it could not be
     * stored, so nothing else happens for it.
     */
    static boolean store(NormeZoEventTypes type, NormeZoEventResult result, NormeZoEventSubResult subResult) {
        SQLiteStatement statement = null;
        try {
            statement = DbHelper.getInstance().getDatabase().compileStatement(Queries.INSERT_EVENT_RESULT);
            statement.bindLong(1, type.getId());
            statement.bindLong(2, result.getId());
            // A null sub-result is stored as NONE (id 0), so this column never holds NULL.
            statement.bindLong(3, (subResult == null ? NormeZoEventSubResult.NONE : subResult).getId());
            // Binds 4 and 5 record the same moment twice, in seconds and in milliseconds, which
            // getTime and getTimestamp read back.
            statement.bindLong(4, IoUtils.getCurrentTime());
            statement.bindLong(5, IoUtils.now());
            String session = NormeZoCore.getInstance().getAnalyticsSessionId();
            // Without an analytics session the column is stored as SQL NULL.
            if (session == null) statement.bindNull(6);
            else statement.bindString(6, session);
            // executeInsert returns -1 when the row was not written; that case and any exception
            // both give false.
            return DbHelper.getInstance().executeInsert(statement) != -1;
        } catch (Throwable t) {
            Logger.logException(t);
            return false;
        } finally {
            // The statement is closed on every path, success or failure.
            DbHelper.getInstance().closeStatement(statement);
        }
    }

    static long getEventCount(NormeZoEventTypes type) {
        return DbHelper.getInstance().count(Queries.COUNT_EVENT_RESULTS_OF_TYPE, String.valueOf(type.getId()));
    }

    /**
     * The results stored in the last countOfDays days.
     */
    static long getCount(long countOfDays) {
        // The cut-off is in milliseconds: for 7 days it is now - 7 * 86,400,000 = now -
        // 604,800,000 ms. A countOfDays of 0 gives a cut-off of now.
        return DbHelper.getInstance().count(Queries.COUNT_EVENT_RESULTS_SINCE, String.valueOf(IoUtils.now() - countOfDays * DateUtils.DAY_IN_MILLIS));
    }

    /**
     * The latest result of the type, or null when there is none.
     */
    static EventRecord getLastRecord(NormeZoEventTypes type) {
        EventRecord[] records = load(Queries.SELECT_LAST_EVENT_RESULT, new String[]{String.valueOf(type.getId())});
        // Only the first surviving row is taken, so the query's ordering decides which result is
        // the latest. A row with an unknown type or result is skipped, and the next one is
        // returned.
        return records.length == 0 ? null : records[0];
    }

    static EventRecord[] getAll() {
        return load(Queries.SELECT_EVENT_RESULTS, null);
    }

    private static EventRecord[] load(String sql, String[] args) {
        List<EventRecord> records = new ArrayList<EventRecord>();
        Cursor cursor = null;
        try {
            // getAll passes null args, so its query has no placeholders.
            cursor = DbHelper.getInstance().getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(cursor);
                // Rows with an unknown type or result id are dropped rather than returned with
                // null fields, so callers can use getEventType and getResult without null checks.
                if (record.eventType != null && record.result != null) records.add(record);
            }
        } finally {
            // The cursor is closed even when the query throws. Unlike store, exceptions are not
            // caught here and reach the caller.
            DbHelper.closeCursor(cursor);
        }
        return records.toArray(new EventRecord[0]);
    }

    NormeZoEventResult getResult() {
        return result;
    }

    /**
     * Seconds, like {@link IoUtils#getCurrentTime()}.
     */
    long getTime() {
        return time;
    }

    /**
     * Milliseconds, like {@link IoUtils#now()}.
     */
    long getTimestamp() {
        return timestamp;
    }

    NormeZoEventTypes getEventType() {
        return eventType;
    }

    String getSdkKey() {
        return sdkKey;
    }
}
