/*
 * One class serves both the record store, as a StoredRecord, and the rules engine, as a
 * TimedEvent. The Lifecycle constructor copies screen type, orientation, start and duration at the
 * moment of the call. The screen constructors set those to 0 and keep only the kind and an
 * optional duration. bindStatement fills a nine-placeholder insert, and getTime returns the
 * creation time.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

/**
 * A screen event. Made from a {@link Lifecycle} it is a record of type 1 (kind 8 registered, 9
 * unregistered) that the flusher stores; made from a screen it is an event for the rules engine
 * (kind 1 attached, 2 detached with its duration, 3 laid out).
 */
final class LifecycleEvent extends StoredRecord implements EventScheduler.TimedEvent<ClassKey> {

    private final byte kind;
    private final byte screenType;
    private final int orientation;
    private final long start;
    private final long duration;

    LifecycleEvent(Lifecycle lifecycle, byte kind) {
        super(null, lifecycle.getClassKey(), IoUtils.currentTime(), (byte) 1);
        this.kind = kind;
        this.screenType = lifecycle.getType();
        this.orientation = lifecycle.getOrientation();
        this.start = lifecycle.getStartTime();
        // The duration is read at construction, so a kind-8 event made while the screen is
        // registered carries 0.
        this.duration = lifecycle.getDuration();
    }

    LifecycleEvent(TrackedObject<?> screen, byte kind) {
        // Kinds that carry no duration delegate with 0.
        this(screen.getInfo(), kind, 0);
    }

    LifecycleEvent(TrackedObject<?> screen, byte kind, long duration) {
        this(screen.getInfo(), kind, duration);
    }

    LifecycleEvent(ClassKey screen, byte kind, long duration) {
        super(null, screen, IoUtils.currentTime(), (byte) 1);
        this.kind = kind;
        this.screenType = 0;
        this.orientation = 0;
        this.start = 0;
        this.duration = duration;
    }

    @Override
    public byte getType() {
        return 1;
    }

    @Override
    public boolean bindStatement(SQLiteStatement statement) {
        try {
            // The binding order must match the placeholders of the insert this is bound to.
            // bindString rejects null, which the catch turns into false.
            statement.bindString(1, key);
            statement.bindString(2, source.getName());
            statement.bindLong(3, screenType);
            statement.bindLong(4, kind);
            statement.bindLong(5, orientation);
            statement.bindLong(6, start);
            statement.bindLong(7, duration);
            statement.bindLong(8, createdAt);
            statement.bindString(9, token);
            return true;
        } catch (Throwable t) {
            Logger.logException(t);
            return false;
        }
    }

    @Override
    public long getTime() {
        return createdAt;
    }

    @Override
    public byte getKind() {
        return kind;
    }
}
