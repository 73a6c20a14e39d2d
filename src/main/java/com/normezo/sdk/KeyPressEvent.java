/*
 * Keeps the key code and its creation time in milliseconds. getTime returns that creation time,
 * and the kind is the same for every key.
 */
package com.normezo.sdk;

/**
 * A key released on a registered screen (back, volume, menu or search), for the rules engine.
 */
final class KeyPressEvent implements EventScheduler.TimedEvent<ClassKey> {

    final int keyCode;
    private final long time = IoUtils.currentTime();

    KeyPressEvent(ClassKey screen, int keyCode) {
        this.keyCode = keyCode;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Always 1, a key release.
     */
    @Override
    public byte getKind() {
        return 1;
    }
}
