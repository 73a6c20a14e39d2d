package com.normezo.sdk;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A touch on a registered screen, for the rules engine. The platform reuses a MotionEvent after
 * dispatch, so what is needed is copied here: the action (the kind) and the point on the screen.
 * This class reads the action as API levels below 8 allow.
 */
class LegacyTouchEvent implements EventScheduler.TimedEvent<ClassKey> {

    final ClassKey screen;
    final float x;
    final float y;
    final WeakReference<View> decorView;
    private final byte kind;
    private final long time = IoUtils.currentTime();

    LegacyTouchEvent(ClassKey screen, MotionEvent event, WeakReference<View> decorView) {
        this(screen, (byte) (event.getAction() & MotionEvent.ACTION_MASK), event, decorView);
    }

    LegacyTouchEvent(ClassKey screen, byte kind, MotionEvent event, WeakReference<View> decorView) {
        this.screen = screen;
        this.kind = kind;
        this.x = event.getRawX();
        this.y = event.getRawY();
        this.decorView = decorView;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public byte getKind() {
        return kind;
    }
}
