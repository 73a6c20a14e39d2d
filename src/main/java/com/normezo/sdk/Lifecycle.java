/*
 * Holds the state of one registered screen: its times in milliseconds, its orientation, and the
 * window callback and layout tracker installed on it. onRegistered and onUnregistered record the
 * two ends of a registration. release resets both helpers and forgets them. A caller that detaches
 * the tracker must call getReleasable before release, because release sets the tracker to null.
 */
package com.normezo.sdk;

/**
 * One registered activity or fragment: its screen, when it was registered and unregistered, and
 * the window callback and layout tracker installed for it.
 */
final class Lifecycle {

    /**
     * Something installed for a screen that lets go of it when the screen is unregistered.
     */
    interface Releasable {
        void reset();
    }

    private ClassKey classKey;
    private final byte type;
    private final String key;
    private long startTime;
    private long stopTime;
    private int orientation;
    private WindowCallbackWrapper windowCallback;
    private GlobalLayoutTracker layoutTracker;

    /**
     * @param type 1 activity, 2 fragment, 3 floating window
     * @param key  the instance key (see {@link IoUtils#getObjectKey})
     */
    Lifecycle(ClassKey classKey, byte type, String key) {
        this.classKey = classKey;
        this.type = type;
        this.key = key;
    }

    void onRegistered(long startTime, int orientation, boolean invokeEvents) {
        this.startTime = startTime;
        // Clearing the stop time matters when the same instance is registered again; without it
        // getDuration would report the previous span.
        this.stopTime = 0;
        this.orientation = orientation;
    }

    void onUnregistered(long stopTime, int orientation) {
        this.stopTime = stopTime;
        this.orientation = orientation;
    }

    void setWindowCallback(WindowCallbackWrapper windowCallback) {
        this.windowCallback = windowCallback;
    }

    void setLayoutTracker(GlobalLayoutTracker layoutTracker) {
        this.layoutTracker = layoutTracker;
    }

    /**
     * The layout tracker, which the caller detaches from the view tree; null when there is none.
     */
    Releasable getReleasable() {
        return layoutTracker;
    }

    void release() {
        // Each helper drops its screen before the fields are nulled, so neither keeps a screen
        // alive through this object.
        if (windowCallback != null) windowCallback.reset();
        if (layoutTracker != null) layoutTracker.reset();
        windowCallback = null;
        layoutTracker = null;
    }

    long getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds from registration to unregistration; 0 while registered.
     */
    long getDuration() {
        // Registered at 10,000 ms and unregistered at 13,500 ms gives 3,500.
        return stopTime == 0 ? 0 : stopTime - startTime;
    }

    void setClassKey(ClassKey classKey) {
        this.classKey = classKey;
    }

    ClassKey getClassKey() {
        return classKey;
    }

    byte getType() {
        return type;
    }

    int getOrientation() {
        return orientation;
    }
}
