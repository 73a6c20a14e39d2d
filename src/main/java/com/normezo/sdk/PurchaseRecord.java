/*
 * Carries one in-app purchase between the app and the purchases table. bindStatement fills
 * INSERT_PURCHASE when the flusher writes the record, loadEvents reads a session's rows back page
 * by page, and saveAll deletes rows by token. The superclass keeps the session key, creation time,
 * token and the byte-narrowed kind. This class adds the name, data, source, aggregation time and
 * the full int kind.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

/**
 * A reported in-app purchase, stored with type code 10.
 */
final class PurchaseRecord extends StoredRecord {
    private String eventName;
    private String eventData;
    private String eventSource;
    /**
     * Holds aggregationTime, not the creation time; bindStatement writes it to purchase_time.
     */
    private long timestamp;
    /**
     * Kept as the full int although the superclass receives it narrowed to a byte; the valid kinds
     * 0 to 2 fit either way.
     */
    private int kind;

    /**
     * The timestamp argument goes to the superclass, while this class's timestamp field holds
     * aggregationTime. kind is narrowed to a byte for the superclass.
     */
    PurchaseRecord(long timestamp, String eventName, String eventData, String eventSource, long aggregationTime, int kind) {
        super(null, null, timestamp, (byte)kind);
        setFields(eventName, eventData, eventSource, aggregationTime, kind);
    }

    /**
     * Used by loadEvents, which passes the stored session and created columns.
     */
    PurchaseRecord(String sessionKey, long timestamp, String eventName, String eventData, String eventSource, long aggregationTime, int kind) {
        super(sessionKey, null, timestamp, (byte)kind);
        setFields(eventName, eventData, eventSource, aggregationTime, kind);
    }

    private void setFields(String eventName, String eventData, String eventSource, long aggregationTime, int kind) {
        this.eventName = eventName;
        this.eventData = eventData;
        this.eventSource = eventSource;
        this.kind = kind;
        this.timestamp = aggregationTime;
    }

    /**
     * Only kinds 0, 1 and 2 are accepted.
     */
    static boolean isValidKind(int kind) {
        // The constructors don't check the kind, so a kind outside this range is narrowed to a
        // byte as given, e.g. 300 becomes 44.
        return (kind == 1 || kind == 0 || kind == 2);
    }

    /**
     * Deletes the stored row for each record's token inside one transaction. Any failure rolls
     * back every deletion and returns false. Null or empty input returns true without touching the
     * database.
     */
    static boolean saveAll(PurchaseRecord[] records) {
        boolean result = true;
        SQLiteStatement statement = null;

        long startTime = IoUtils.now();

        if(records == null || records.length == 0) {
            DbHelper.getInstance().closeStatement(statement);
            return result;
        }

        try {
            // One transaction for the whole batch also spares SQLite a separate commit for each
            // row.
            DbHelper.getInstance().getDatabase().beginTransaction();
            try {
                statement = DbHelper.getInstance().getDatabase().compileStatement(Queries.DELETE_EVENT);

                for (PurchaseRecord record : records) {
                    // A null token makes bindString throw. The inner finally then ends the
                    // transaction without the success mark, and the outer catch returns false.
                    statement.bindString(1, record.token);
                    DbHelper.getInstance().executeStatement(statement, 1);
                    // Clearing the bindings lets the one compiled statement be reused for the next
                    // token.
                    statement.clearBindings();
                }
                // Without this mark, endTransaction rolls back every deletion above.
                DbHelper.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DbHelper.getInstance().getDatabase().endTransaction();
            }
        } catch (Throwable th) {
            Logger.logError(th);
            result = false;
        } finally {
            // Closes the compiled statement on every path after the transaction has ended.
            DbHelper.getInstance().closeStatement(statement);
        }
        // Elapsed time is logged only when debug logging is on, and never for the empty-input
        // return.
        if (Logger.isDebugEnabled()) Logger.logElapsed("[d]-" + PurchaseRecord.class.getName(), startTime);
        return result;
    }

    /**
     * count and offset must be non-null, since toString is called on both. Returns null on any
     * error and an empty array when there are no rows. Columns: 0 name, 1 data, 2 source, 3
     * aggregation time, 4 kind, 5 timestamp, 6 token, 7 session key.
     */
    static PurchaseRecord[] loadEvents(String sessionKey, Integer count, Integer offset) {
        PurchaseRecord[] results = null;
        Cursor cursor = null;

        try {
            // Arguments bind by number: ?2 is the LIMIT and ?3 the OFFSET, so loadEvents(key, 50,
            // 100) skips 100 of the session's rows and returns up to 50.
            cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.SELECT_EVENTS, new String[]{sessionKey, count.toString(), offset.toString()});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The array is sized from the cursor count up front, so the loop fills every slot.
                results = new PurchaseRecord[cursor.getCount()];
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Columns are read in the constructor's argument order, not the select order:
                    // 7 session, 5 created, then 0 to 4.
                    PurchaseRecord record = new PurchaseRecord(DbHelper.getString(cursor, 7), DbHelper.getLong(cursor, 5),DbHelper.getString(cursor, 0), DbHelper.getString(cursor, 1), DbHelper.getString(cursor, 2), DbHelper.getLong(cursor, 3), DbHelper.getInt(cursor, 4));
                    // The token is set afterwards because no constructor accepts it.
                    record.setToken(cursor.getString(6));
                    results[i] = record;
                    cursor.moveToNext();
                    i++;
                }
            } else {
                results = new PurchaseRecord[0];
            }
        } catch (Throwable th) {
            // An error partway through discards the rows already read instead of returning a
            // partial array.
            results = null;
            Logger.logError(th);
        } finally {
            DbHelper.closeCursor(cursor);
        } return results;
    }

    @Override
    public boolean bindStatement(SQLiteStatement sqLiteStatement) {
        boolean result = true;
        try {
            // A null eventName, key or token makes bindString throw, so the method returns false
            // and the record is skipped.
            sqLiteStatement.bindString(1, eventName);
            // Empty strings are stored as NULL, so an empty value reads back as null.
            if (TextUtils.isEmpty(eventData)) {
                sqLiteStatement.bindNull(2);
            } else {
                sqLiteStatement.bindString(2, eventData);
            }
            if (TextUtils.isEmpty(eventSource)) {
                sqLiteStatement.bindNull(3);
            } else {
                sqLiteStatement.bindString(3, eventSource);
            }
            sqLiteStatement.bindLong(4, timestamp);
            // type is the byte the constructor passed up from kind. Indexes 1–8 must match the
            // column order of the statement being bound.
            sqLiteStatement.bindLong(5, type);
            sqLiteStatement.bindString(6, key);
            sqLiteStatement.bindLong(7, createdAt);
            sqLiteStatement.bindString(8, token);
        } catch (Throwable th) {
            result = false;
            Logger.logError(th);
        }
        return result;
    }

    @Override
    public byte getType() {
        // 10 is the record type the flusher uses to pick INSERT_PURCHASE; it differs from the kind
        // bound at index 5.
        return 10;
    }

    String getEventName() {
        return eventName;
    }

    String getEventData() {
        return eventData;
    }

    String getEventSource() {
        return eventSource;
    }

    /**
     * Returns the aggregation time, not the timestamp handed to the superclass.
     */
    long getTimestamp() {
        return timestamp;
    }
}
