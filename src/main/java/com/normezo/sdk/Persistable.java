package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * A record that {@link EventFlusher} writes to the SDK's database.
 */
interface Persistable {

    /**
     * Stamps the record with the analytics session id.
     */
    void setKey(String sessionKey);

    /**
     * False drops the record without writing it.
     */
    boolean canSend();

    /**
     * Called just before the record is written.
     */
    void onCommitted();

    /**
     * True: the record updates its row; false: it inserts a new one.
     */
    boolean isEphemeral();

    /**
     * The record type, which picks the statement (see {@link Queries}).
     */
    byte getType();

    /**
     * Binds the record's values; false skips it.
     */
    boolean bindStatement(SQLiteStatement statement);
}
