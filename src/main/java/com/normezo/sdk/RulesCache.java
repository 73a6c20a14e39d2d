/*
 * Reads and writes one row per slot of rules_cache through DbHelper. load gives the stored text
 * together with the locale it was saved under. Callers check isValid against the current locale
 * before they trust getData. store inserts through STORE_CACHE and clear deletes a slot.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Server data kept for offline use (table rules_cache), one slot each: 1 rules, 2 page configs,
 * 3 follow-ups, 4 translated texts. Each is stored with the locale it was loaded for.
 */
final class RulesCache {

    private final String data;
    private final String locale;

    private RulesCache(String data, String locale) {
        this.data = data;
        this.locale = locale;
    }

    /**
     * Returns null when the slot is empty.
     */
    static RulesCache load(byte slot) {
        Cursor cursor = null;
        try {
            cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.SELECT_CACHE, new String[]{String.valueOf(slot)});
            // Only the first row counts: column 0 is the data and column 1 the locale.
            return cursor.moveToFirst() ? new RulesCache(DbHelper.getString(cursor, 0), DbHelper.getString(cursor, 1)) : null;
        } finally {
            // The cursor is closed even when the query throws.
            DbHelper.closeCursor(cursor);
        }
    }

    static void store(String data, byte slot, String locale) {
        SQLiteStatement statement = null;
        try {
            statement = DbHelper.getInstance().getDatabase().compileStatement(Queries.STORE_CACHE);
            statement.bindLong(1, slot);
            // Android's bindString rejects null, so both data and locale must be non-null here.
            statement.bindString(2, data);
            statement.bindString(3, locale);
            statement.executeInsert();
        } finally {
            DbHelper.getInstance().closeStatement(statement);
        }
    }

    static void clear(byte slot) {
        DbHelper.getInstance().getDatabase().execSQL(Queries.DELETE_CACHE, new Object[]{slot});
    }

    /**
     * True when the data was stored for this locale.
     */
    boolean isValid(String currentLocale) {
        // The locale must match exactly: data stored for "en" is not valid when the current locale
        // is "en-US".
        return data != null && locale != null && locale.equals(currentLocale);
    }

    String getData() {
        return data;
    }
}
