/*
 * Drives the end-of-call flow by broadcasting phone-state and outgoing-call intents, idling the
 * main looper, and then checking which activity or service was started. With smallIcon off,
 * ringing, offhook and idle start PopupEndCallActivity, whose buttons save reminders, dial back or
 * close it. Without that setting, ringing then idle starts EndCallFloatingService. Its bubble and
 * close-target windows are found through the shadow window manager and driven with synthetic touch
 * events. Reminders are read back through ReminderDbManager, and alarms are fired through the
 * shadow AlarmManager.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.telvanor.Views.EndCallFloatingService;
import co.telvanor.reminders.ReminderDbManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The end-of-call popup, reached as Android reaches it: phone-state and outgoing-call broadcasts
 * to the manifest's PhoneCallsReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEndPopupTest {

    /**
     * The bare digits of the call. The contact saved in the first test is formatted with brackets
     * and a dash, so the name lookup has to match across formatting.
     */
    static final String NUMBER = "2125551234";

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The receiver keeps its call state in statics, which outlive a test.
        PhoneCallsReceiver.lastState = "";
        // callNumbers is emptied as well, so each test starts with no remembered number.
        PhoneCallsReceiver.callNumbers.clear();
    }

    void settings(String key, boolean value) {
        // commit() writes synchronously, so the receiver sees the new value on the very next
        // broadcast.
        app.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    void phoneState(String state, String incomingNumber) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // The incoming number is attached only when given. Offhook and idle broadcasts carry none,
        // so the number from the ringing broadcast is the only one the receiver gets.
        if (incomingNumber != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber);
        }
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    PopupEndCallActivity popupAfterIncomingCall() {
        // smallIcon off selects the full popup activity rather than the floating bubble.
        settings("co.telvanor.settings.smallIcon", false);
        // The three states in the order an answered incoming call produces them.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // getNextStartedActivity removes the intent from the shadow's queue, so later calls see
        // only what the popup itself starts.
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(PopupEndCallActivity.class.getName(), started.getComponent().getClassName());
        // The popup is built from the very intent the receiver sent, so its extras reach it as
        // they would in a real launch.
        return Robolectric.buildActivity(PopupEndCallActivity.class, started).setup().get();
    }

    View button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text. "Call" therefore finds
        // the first view whose text includes it, and get(0) throws if nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Job 1: an incoming call ends; the popup names the caller, its 10-minute button saves a reminder for the number, which fires under the caller's name. */
    @Test
    public void incomingCallEndOpensPopupAndTimeButtonSavesReminderForTheNumber() {
        // The contact's number is stored formatted; the popup has to find it from the bare digits.
        ComposeReminderTest.contact("Dana Levi", "(212) 555-1234");

        PopupEndCallActivity popup = popupAfterIncomingCall();
        assertEquals("Dana Levi", ((TextView) popup.findViewById(R.id.contact_title_textview)).getText().toString());

        // The two timestamps bracket the click. With the 10-minute button, due must lie between
        // before + 600000 and after + 600000 ms.
        long before = System.currentTimeMillis();
        popup.findViewById(R.id.button1x1).performClick();
        long after = System.currentTimeMillis();

        List<ReminderDbManager.Reminder> saved = new ReminderDbManager(app).getAllReminders(null);
        assertEquals(1, saved.size());
        assertEquals(NUMBER, saved.get(0).getPhoneNumber());
        long due = saved.get(0).getDate().getTime();
        assertTrue(due >= before + 600000L && due <= after + 600000L);
        // Saving also closes the popup.
        assertTrue(popup.isFinishing());

        // It fires under the contact's name (issue 15).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the earliest scheduled alarm, which runs its PendingIntent. The idle that follows
        // lets the delivered broadcast post the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification fired = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) saved.get(0).getReminderId());
        assertEquals("Dana Levi", fired.extras.getString(Notification.EXTRA_TITLE));
    }

    /** A long press opens the button's range; the value picked there replaces the offset. */
    @Test
    public void longPressRangeReplacesTheButtonsOffset() {
        PopupEndCallActivity popup = popupAfterIncomingCall();
        View thirtyMinutes = popup.findViewById(R.id.button2x1);
        // A long press opens the button's range slider instead of saving.
        thirtyMinutes.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = (SeekBar) popup.findViewById(R.id.time_seekBar);
        // 10..60 minutes; the far end is 60 minutes.
        assertEquals(50 * 60 * 1000, slider.getMax());
        // Full progress is 50 minutes past the 10-minute floor: 3000000 + 600000 = 3600000 ms,
        // which is one hour.
        slider.setProgress(slider.getMax());

        long before = System.currentTimeMillis();
        // A click after the slider saves with the new offset, so due lands an hour out instead of
        // 30 minutes.
        thirtyMinutes.performClick();
        long after = System.currentTimeMillis();

        long due = new ReminderDbManager(app).getAllReminders(null).get(0).getDate().getTime();
        assertTrue(due >= before + 3600000L && due <= after + 3600000L);
    }

    /** Call back dials the number; full screen opens the main screen and keeps the popup; dismiss closes it. */
    @Test
    public void callBackFullScreenAndDismiss() {
        PopupEndCallActivity popup = popupAfterIncomingCall();
        View root = popup.getWindow().getDecorView();

        button(root, "Call").performClick();
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://" + NUMBER, call.getDataString());

        // More opens the main screen but leaves the popup running, unlike the other buttons.
        button(root, "More").performClick();
        assertEquals(ReminderTimeSelectionActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup.isFinishing());

        button(root, "Dismiss").performClick();
        assertTrue(popup.isFinishing());
    }

    /** The countdown shows the seconds left and closes the popup when it runs out. */
    @Test
    public void countdownClosesThePopup() throws InterruptedException {
        // The countdown length is stored before the popup starts, so it is in place when the popup
        // opens.
        new ReminderDbManager(app).setPopupTimer(2000);
        PopupEndCallActivity popup = popupAfterIncomingCall();
        TextView timer = (TextView) popup.findViewById(R.id.timer_textview);

        // Real time has to pass because the countdown follows the clock. After 300 ms of the 2000
        // ms, the label reads 1.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", timer.getText().toString());
        // Waits at most 30 × 100 ms = 3 s, stopping early once the popup is finishing.
        for (int i = 0; i < 30 && !popup.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(popup.isFinishing());
    }

    /** An outgoing call gives the popup only while "popup on outgoing call end" is on. */
    @Test
    public void outgoingCallEndFollowsItsSetting() {
        settings("co.telvanor.settings.smallIcon", false);
        // The outgoing-call broadcast supplies the number, because the offhook and idle broadcasts
        // after it carry none. The same intent is reused in both rounds.
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);

        // With the setting off, the same call sequence starts no activity.
        settings("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", false);
        app.sendBroadcast(outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowApp.getNextStartedActivity());

        settings("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", true);
        app.sendBroadcast(outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With the setting on, the popup receives the dialled number in its phoneNumber extra.
        Intent popup = shadowApp.getNextStartedActivity();
        assertEquals(PopupEndCallActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(NUMBER, popup.getStringExtra("phoneNumber"));
    }

    /** The windows the service has on screen: the bubble's and the close target's. */
    List<View> windows() {
        // Shadow.extract gives the window manager's shadow, which lists every view added to it.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    View bubbleWindow() {
        for (View window : windows()) {
            // The bubble's window is the one that holds popup_layout; any other window is taken as
            // the close target.
            if (window.findViewById(R.id.popup_layout) != null) {
                return window;
            }
        }
        return null;
    }

    ImageView closeTarget() {
        for (View window : windows()) {
            if (window.findViewById(R.id.popup_layout) == null) {
                // The close target's window is expected to hold the ImageView as its first child.
                return (ImageView) ((android.view.ViewGroup) window).getChildAt(0);
            }
        }
        return null;
    }

    /** A finger put down on the bubble at (x, y) and lifted at (toX, toY). */
    void drag(float x, float y, float toX, float toY) {
        View bubble = bubbleWindow().findViewById(R.id.popup_layout);
        // All three events share one down time. The move at +50 ms and the lift at +100 ms make a
        // single gesture, and equal start and end points make it a tap.
        long time = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    EndCallFloatingService bubbleAfterIncomingCall() {
        // Clears services started by earlier calls, so getNextStartedService returns this call's
        // service.
        shadowApp.clearStartedServices();
        // Ringing then idle, with no offhook between them.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(EndCallFloatingService.class.getName(), started.getComponent().getClassName());
        EndCallFloatingService service = Robolectric.buildService(EndCallFloatingService.class, started)
                .create().startCommand(0, 1).get();
        // Lets the service add its windows and post its first countdown step.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Job 2: with the small icon on, the bubble counts down; a tap opens the main screen with the number. */
    @Test
    public void smallIconBubbleTapOpensMainScreenWithTheNumber() {
        EndCallFloatingService service = bubbleAfterIncomingCall();
        // Two windows: the bubble and its close target.
        assertEquals(2, windows().size());
        TextView counter = (TextView) bubbleWindow().findViewById(R.id.popup_counter);
        // With no timer set, the count starts at 15, and one second of looper time takes it to 14.
        assertEquals("15", counter.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("14", counter.getText().toString());

        // A drag of zero length counts as a tap.
        drag(10, 10, 10, 10);

        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(NUMBER, main.getStringExtra("lastCallPn"));
        // The first time, the bubble's tutorial opens as well.
        Intent tutorial = shadowApp.getNextStartedActivity();
        assertEquals(EndCallPopupTutorial.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("isDismiss", false));
        // The tap also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Building the tutorial clears the isNeedToShowPopUpTutorial flag in the clickme
        // preferences.
        Robolectric.buildActivity(EndCallPopupTutorial.class, tutorial).setup();
        assertFalse(app.getSharedPreferences("clickme", Context.MODE_PRIVATE).getBoolean("isNeedToShowPopUpTutorial", true));
    }

    /** Dropped on the close target, the bubble and the target go and the service stops. */
    @Test
    public void droppingOnTheCloseTargetRemovesTheBubble() {
        EndCallFloatingService service = bubbleAfterIncomingCall();
        // The bubble window's x and y are screen positions. Subtracting them turns the close
        // target's screen location into a point relative to the bubble.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubbleWindow().getLayoutParams();
        int[] close = new int[2];
        closeTarget().getLocationOnScreen(close);

        // The finger goes down at the bubble's corner and is lifted over the target's top-left
        // corner. For example, a target at (540, 1600) and a bubble at (100, 300) give a lift at
        // (440, 1300).
        drag(0, 0, close[0] - at.x, close[1] - at.y);
        // One second of looper time lets any delayed work posted by the drop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, windows().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A drop on the target is no tap, so nothing is launched.
        assertNull(shadowApp.getNextStartedActivity());
    }

    /** A drag along one axis only moves the bubble: it is no tap. */
    @Test
    public void sidewaysDragOnlyMovesTheBubble() {
        EndCallFloatingService service = bubbleAfterIncomingCall();
        int x = ((WindowManager.LayoutParams) bubbleWindow().getLayoutParams()).x;
        // Moves 300 px left with no vertical change.
        drag(500, 500, 200, 500);

        assertNull(shadowApp.getNextStartedActivity());
        // The window's x follows the finger exactly: going from 500 to 200 shifts x by −300.
        assertEquals(x - 300, ((WindowManager.LayoutParams) bubbleWindow().getLayoutParams()).x);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /** A dragged bubble left to count down goes away, and the next one comes up where it was left. */
    @Test
    public void countdownEndRemovesTheBubbleAndItsPlaceIsKept() {
        // A 3 s countdown, so 5 s of looper time outlasts it.
        new ReminderDbManager(app).setPopupTimer(3000);
        EndCallFloatingService service = bubbleAfterIncomingCall();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubbleWindow().getLayoutParams();
        // The expected spot is worked out before the drag, from the bubble's position plus the
        // drag's (−300, +400). That offset is the move from (500, 500) to (200, 900).
        int x = at.x - 300;
        int y = at.y + 400;
        drag(500, 500, 200, 900);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, windows().size());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A second call starts the service again, and its new bubble has to appear at the
        // remembered spot.
        bubbleAfterIncomingCall();
        at = (WindowManager.LayoutParams) bubbleWindow().getLayoutParams();
        assertEquals(x, at.x);
        assertEquals(y, at.y);
    }
}
