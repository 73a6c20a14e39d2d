/*
 * Lays out a SlideButton at exactly 200 x 100 px with chosen zones and feeds it hand-made touch
 * events, with a listener that collects the ids of the zones reported. One test slides right and
 * lifts the finger, then presses and lifts in the middle, and expects only zone 102. The other
 * adds a second finger and then a cancel, and expects no zone at all.
 */
package com.quatezo.android.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideButtonTest {

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so the sleeps in the tests put 120
        // ms between the down and the next event.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A 200 x 100 button with these zones, whose reported zones go into reached. */
    private static SlideButton laidOut(List<Long> reached, SlideButton.SlideZone... zones) {
        SlideButton button = new SlideButton(RuntimeEnvironment.getApplication());
        for (SlideButton.SlideZone zone : zones) {
            button.addZone(zone);
        }
        // The exact measure and layout give the zones' fractions a 200 x 100 px box to work
        // against.
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 100);
        // The listener gives each zone's id as a long, so the tests compare against lists of Long.
        button.setOnThumbReachButtonListener((view, zone) -> reached.add(zone));
        return button;
    }

    @Test
    public void slidingTheThumbIntoAZoneReportsThatZone() throws Exception {
        List<Long> reached = new ArrayList<>();
        SlideButton button = laidOut(reached, new SlideButton.SlideZone(101, 0f, 0f, 0.3f, 1f),
                new SlideButton.SlideZone(102, 0.7f, 0f, 0.3f, 1f));

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50));
        Thread.sleep(120);
        // The move ends at x = 190, 0.95 of the 200 px width; the assertion expects zone 102 and
        // not zone 101.
        button.onTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 50));
        button.onTouchEvent(event(MotionEvent.ACTION_UP, 190, 50));
        // released in the middle: no zone
        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50));
        Thread.sleep(120);
        button.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 50));

        // One entry only: the second press, lifted at x = 100 (half the width), must add nothing.
        assertEquals(List.of(102L), reached);
    }

    /** A second finger or a cancelled gesture is no release: no zone is reported. */
    @Test
    public void secondFingerAndCancelReportNoZone() throws Exception {
        List<Long> reached = new ArrayList<>();
        SlideButton button = laidOut(reached, new SlideButton.SlideZone(102, 0.7f, 0f, 0.3f, 1f));

        button.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50));
        Thread.sleep(120);
        button.onTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 50));
        button.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 190, 50));
        // No ACTION_UP follows, so the gesture is never released.
        button.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 190, 50));
        assertEquals(List.of(), reached);
    }
}
