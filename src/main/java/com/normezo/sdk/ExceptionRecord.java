/*
 * Holds one logged message with an optional exception's class, message and stack trace, and moves
 * it to and from the SDK's SQLite database. A record is built from a message and a Throwable and
 * gets its session through setKey. canSend checks whether a matching record is already stored, and
 * bindStatement writes the record into five statement slots. loadBySession reads a session's
 * records back in pages, while deleteExceptions and deleteByTag remove records by tag inside a
 * single transaction. Both bindStatement and canSend trim the message in place, so the stored text
 * and the text searched for are the same.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;

final class ExceptionRecord implements Persistable {
    private String tag;
    private String message;
    private String sessionId;
    private String exceptionClass;
    private StackTraceElement[] stackTrace;
    /**
     * bindStatement builds this from the stack trace; loadBySession sets it from the stored
     * column.
     */
    private StringBuilder traceText;
    /**
     * Taken from IoUtils.now when the record is built, or read back from the database on load.
     */
    private long timestamp;
    private String exceptionMessage;

    /**
     * Used by loadBySession, which fills in the fields from cursor columns afterwards.
     */
    public ExceptionRecord() {
        tag = null;
        message = null;
        exceptionClass = null;
        stackTrace = null;
        traceText = null;
        timestamp = 0;
    }

    @Override
    public void onCommitted() {

    }

    /**
     * With a null exception only the message and time are kept; the exception fields stay null,
     * and bindStatement later binds nulls for them.
     */
    ExceptionRecord(String message, Throwable exception)
    {
        timestamp = IoUtils.now();
        this.message = message;

        if(exception != null) {
            stackTrace = exception.getStackTrace();
            exceptionMessage = exception.getMessage();
            exceptionClass = exception.getClass().getName();
        }
    }

    /**
     * Deletes each record by its tag in one transaction, so a failure on any row rolls back the
     * earlier deletes and returns false. Null or empty input returns true without touching the
     * database.
     */
    static boolean deleteExceptions(ExceptionRecord[] records)
    {
        long startTime = IoUtils.now();
        boolean result = true;

        SQLiteStatement statement = null;

        if(records == null || records.length == 0) {
            DbHelper.getInstance().closeStatement(statement);
            return result;
        }

        try
        {
            DbHelper.getInstance().getDatabase().beginTransaction();
            try
            {
                statement = DbHelper.getInstance().getDatabase().compileStatement(Queries.DELETE_EXCEPTION);

                for(ExceptionRecord exception : records) {
                    statement.bindString(1, exception.tag);
                    DbHelper.getInstance().executeStatement(statement,1);
                    statement.clearBindings();
                }
                // Reached only if every delete succeeded; endTransaction then commits instead of
                // rolling back.
                DbHelper.getInstance().getDatabase().setTransactionSuccessful();
            }
            finally
            {
                DbHelper.getInstance().getDatabase().endTransaction();
            }
        }
        catch(Throwable whatever)
        {
            Logger.logError(whatever);
            result = false;
        }
        finally
        {
            DbHelper.getInstance().closeStatement(statement);
        }

        Logger.logElapsed("deleteExceptions", startTime);

        return result;
    }

    @Override
    public void setKey(String sessionId) {
        setSessionId(sessionId);
    }

    @Override
    public boolean bindStatement(SQLiteStatement sqLiteStatement) {
        boolean result = true;

        try {
            // This normalizes the field itself to non-null and at most 200 chars. A 250-char
            // message is kept as its first 200. canSend applies the same cut so its lookup
            // matches the stored text.
            if(message == null) message = "";
            if(message.length() > 200)
                message = message.substring(0, 200);

            // The detail text is the class, then the message, then the bracketed frame list, with
            // '-' after each of the first two. For example, class java.lang.IllegalStateException
            // with message boom gives "java.lang.IllegalStateException-boom-[frame, frame]".
            StringBuilder excInfo = new StringBuilder();
            if (exceptionClass != null) {
                excInfo.append(exceptionClass);
                excInfo.append('-');
            }
            if (exceptionMessage != null) {
                if (exceptionMessage.length() > 200) {
                    exceptionMessage = exceptionMessage.substring(0, 200);
                }

                excInfo.append(exceptionMessage);
                excInfo.append('-');
            }
            if (stackTrace != null && stackTrace.length > 0) {
                // Arrays.toString joins the frames as [a, b, ...]. The result is cut to 1000 chars
                // and is also kept in the traceText field.
                traceText = new StringBuilder(Arrays.toString(stackTrace));
                if (traceText.length() > 1000) {
                    traceText.setLength(1000);
                }
                excInfo.append(traceText);
            }

            // With no class, message or frames, slot 3 gets SQL NULL rather than an empty string.
            if (excInfo.length() == 0) excInfo = null;

            // sessionId must be set through setKey first. Binding a null string throws,
            // which is caught and returns false.
            sqLiteStatement.bindString(1, sessionId);
            sqLiteStatement.bindString(2, message);

            if(excInfo == null) sqLiteStatement.bindNull(3);
            else sqLiteStatement.bindString(3, excInfo.toString());

            if ( exceptionClass == null ) sqLiteStatement.bindNull(4);
            else sqLiteStatement.bindString(4, exceptionClass);

            // Slots 1 to 5 take the session, message, detail text, class and timestamp, in that
            // order.
            sqLiteStatement.bindLong(5, timestamp);
        } catch(Throwable e) {
            Logger.logLocally(e);
            result = false;
        }

        return result;
    }

    @Override
    public byte getType() {
        return 2;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean canSend() {
        boolean result = false;
        Cursor cursor = null;

        try {
            if(message == null) message = "";
            if(message.length() > 200)
                message = message.substring(0, 200);

            // The class is part of the lookup only when it is known, so a record with no exception
            // matches on message and session alone.
            if(exceptionClass == null) {
                cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.FIND_EXCEPTION, new String[]{message, sessionId});
            } else {
                cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.FIND_EXCEPTION_WITH_CLASS, new String[]{message, exceptionClass, sessionId});
            }

            // true only when no matching record is stored yet
            if(cursor == null || cursor.getCount() <= 0) {
                result = true;
            }
        } catch(Throwable throwable) {
            // A failed lookup leaves result false, so canSend reports false when the query itself
            // fails.
            Logger.logError(throwable);
        } finally {
            DbHelper.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Reads up to count records of one session, skipping offset of them, into a new array. Returns
     * an empty array when none match and null when the query fails, so a caller can tell the two
     * apart. A null count or offset fails in toString and also gives null.
     */
    static ExceptionRecord[] loadBySession(String sessionId, Integer count, Integer offset)
    {
        ExceptionRecord[] results = null;
        Cursor cursor = null;

        try {
            cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.SELECT_EXCEPTIONS, new String[]{sessionId, count.toString(), offset.toString()});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                results = new ExceptionRecord[cursor.getCount()];
                int i = 0;
                while (!cursor.isAfterLast()) {
                    ExceptionRecord exceptionRecord = new ExceptionRecord();
                    // Columns 0, 1, 2 and 5 give the tag, message, trace text and timestamp, and
                    // the session comes from the argument. The exception class and exception
                    // message are not restored.
                    exceptionRecord.setTag(DbHelper.getString(cursor, 0));
                    exceptionRecord.setMessage(DbHelper.getString(cursor, 1));
                    exceptionRecord.setTraceText(DbHelper.getString(cursor, 2));
                    exceptionRecord.setSessionId(sessionId);
                    exceptionRecord.setTimestamp(DbHelper.getLong(cursor, 5));

                    results[i] = exceptionRecord;
                    cursor.moveToNext();
                    i++;
                }
            } else {
                results = new ExceptionRecord[0];
            }
        } catch (Throwable th) {
            results = null;
            Logger.logTaggedError(sessionId, th);
        } finally {
            DbHelper.closeCursor(cursor);
        }
        return results;
    }

    /**
     * Follows the same transaction pattern as deleteExceptions, but a failure is only logged and
     * the caller gets no result.
     */
    static void deleteByTag(ExceptionRecord[] records) {
        SQLiteStatement statement = null;

        if(records == null || records.length == 0) {
            DbHelper.getInstance().closeStatement(statement);
            return;
        }

        try
        {
            DbHelper.getInstance().getDatabase().beginTransaction();
            try
            {
                statement = DbHelper.getInstance().getDatabase().compileStatement(Queries.DELETE_EXCEPTION_BY_TAG);

                for(ExceptionRecord exception : records) {
                    statement.bindString(1, exception.getTag());
                    DbHelper.getInstance().executeStatement(statement,1);
                    statement.clearBindings();
                }
                DbHelper.getInstance().getDatabase().setTransactionSuccessful();
            }
            finally
            {
                DbHelper.getInstance().getDatabase().endTransaction();
            }
        }
        catch(Throwable whatever)
        {
            Logger.logError(whatever);
        }
        finally
        {
            DbHelper.getInstance().closeStatement(statement);
        }

    }

    /**
     * A null clears the trace; any other text is copied into a new builder.
     */
    void setTraceText(String traceText) {
        if ( traceText == null) {
            this.traceText = null;
        } else {
            this.traceText = new StringBuilder(traceText);
        }
    }

    @Override
    public boolean isEphemeral() {
        return false;
    }

    String getTag() {
        return tag;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getMessage() {
        return message;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getTraceText() {
        return (traceText == null) ? null : traceText.toString();
    }
}
