/*
 * Holds one SQLiteOpenHelper for the SDK's database and wraps its calls. The statement runners and
 * update compare the changed row count with what the caller expected and only warn on a mismatch.
 * count reads the first column of the first row, and the static helpers read nullable cursor
 * columns and turn rule operators into SQL. init must run before getInstance gives anything but
 * null.
 */
package com.normezo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.lang.ref.WeakReference;

/**
 * Owns the SDK's database, "normezo.db" (schema in {@link Queries}).
 */
final class DbHelper {

    /**
     * volatile, so an instance set by init on one thread is seen by the others.
     */
    private static volatile DbHelper instance;

    private final SQLiteOpenHelper openHelper;

    private DbHelper(Context context) {
        // Version 1; onCreate builds the tables only when the database file does not exist yet.
        openHelper = new SQLiteOpenHelper(context, "normezo.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : Queries.CREATE_TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Each call builds a new helper and replaces the instance; the referent is read once and
     * handed to SQLiteOpenHelper.
     */
    static void init(WeakReference<Context> contextRef) {
        instance = new DbHelper(contextRef.get());
    }

    static DbHelper getInstance() {
        return instance;
    }

    /**
     * SQLiteOpenHelper opens the database on the first call, running onCreate if needed, and
     * returns the same open database afterwards.
     */
    SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    void closeStatement(SQLiteStatement statement) {
        if (statement != null) statement.close();
    }

    /**
     * Runs a DELETE; a row count other than expectedRows is logged.
     */
    void executeStatement(SQLiteStatement statement, int expectedRows) {
        // executeUpdateDelete returns the number of rows changed; the caller keeps the statement
        // and closes it, for example with closeStatement.
        checkRows(statement.executeUpdateDelete(), expectedRows);
    }

    /**
     * Runs an UPDATE; a row count other than expectedRows is logged.
     */
    void executeUpdate(SQLiteStatement statement, int expectedRows) {
        // Makes the same call as executeStatement; the two names only tell the reader which kind
        // of statement runs.
        checkRows(statement.executeUpdateDelete(), expectedRows);
    }

    long executeInsert(SQLiteStatement statement) {
        return statement.executeInsert();
    }

    /**
     * The row count is returned even when it differs from expectedRows.
     */
    int update(String table, ContentValues values, String where, String[] args, int expectedRows) {
        int rows = getDatabase().update(table, values, where, args);
        checkRows(rows, expectedRows);
        return rows;
    }

    long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert gives the new row id, or -1 on failure, instead of throwing.
        return getDatabase().insert(table, null, values);
    }

    private static void checkRows(int rows, int expectedRows) {
        // For example, 0 rows when 1 was expected logs "0 rows changed, 1 expected".
        if (rows != expectedRows) {
            Logger.warn(rows + " rows changed, " + expectedRows + " expected");
        }
    }

    /**
     * The number a "SELECT COUNT(*)" query gives.
     */
    long count(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, args);
            // A query that returns no row counts as 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            // finally closes the cursor even when the query throws.
            closeCursor(cursor);
        }
    }

    static void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * Null columns give null for text and 0 for numbers, so callers of getLong and getInt cannot
     * tell a stored 0 from a null.
     */
    static String getString(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getString(column);
    }

    static long getLong(Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getLong(column);
    }

    static int getInt(Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getInt(column);
    }

    /**
     * The SQL comparison of a rule parameter's operator (see {@link RuleData.RuleParam}).
     */
    static String toSqlFragment(int operator) {
        switch (operator) {
            case RuleData.RuleParam.NOT_EQUAL: return "<>";
            case RuleData.RuleParam.LESS: return "<";
            case RuleData.RuleParam.LESS_OR_EQUAL: return "<=";
            case RuleData.RuleParam.GREATER: return ">";
            case RuleData.RuleParam.GREATER_OR_EQUAL: return ">=";
            // Any other operator, equality included, maps to "=".
            default: return "=";
        }
    }

    static String toQueryArgument(RuleData.RuleParam<?> param) {
        // A parameter with no value falls back to its raw text.
        return param.getValue() == null ? param.getRawValue() : String.valueOf(param.getValue());
    }
}
