/*
 * Checks the two jobs of ScreenShotServiceTwo: turning a new file in the screenshot directory into
 * a popup, and a keep-alive alarm that restarts the service and reshows overdue reminders. Each
 * test takes the start request the app queued for the service (startedByTheApp) and runs create
 * and onStartCommand on it. takeScreenshot writes a real PNG, waits until the service's observer
 * has recorded its path, then delivers CLOSE_WRITE. popupFor checks that the started popup intent
 * carries that path and builds the popup from it. Tests then act on the popup or the alarm and
 * check stored reminders, started intents, alarms and notifications.
 */
package co.telvanor.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import co.telvanor.PopupScreenshotActivity;
import co.telvanor.R;
import co.telvanor.ReminderActivity;
import co.telvanor.ReminderTimeSelectionActivity;
import co.telvanor.reminders.ReminderDbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The screenshot watcher and the keep-alive alarm of ScreenShotServiceTwo, started as the app
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotPopupTest {

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The observer watches this directory, so it must exist before the service starts.
        ScreenshotObserver.getScreenshotDirectory().mkdirs();
    }

    /** The service as the app's start asks for it. */
    ServiceController<ScreenShotServiceTwo> startedByTheApp() {
        // Skips other services the app started until the one for ScreenShotServiceTwo. That intent
        // is then delivered as start id 1 with no flags.
        Intent start = shadowApp.getNextStartedService();
        while (!ScreenShotServiceTwo.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowApp.getNextStartedService();
        }
        return Robolectric.buildService(ScreenShotServiceTwo.class, start).create().startCommand(0, 1);
    }

    /**
     * A screenshot is saved: the file is created and written, then closed. Robolectric's
     * FileObserver watches the folder for real, but Java's WatchService reports only the creation,
     * never the close after writing; that CLOSE_WRITE is handed to the observer as the kernel
     * would hand it, once the creation has been seen.
     */
    File takeScreenshot(ScreenShotServiceTwo service, String name) throws Exception {
        File file = new File(ScreenshotObserver.getScreenshotDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Waits up to 50 × 100 ms = 5 s for the observer to record this file's creation in
        // capturedPath. CLOSE_WRITE is sent even if the wait runs out.
        for (int i = 0; i < 50 && !file.getAbsolutePath().equals(service.observer.capturedPath); i++) {
            Thread.sleep(100);
        }
        service.observer.fileObserver.onEvent(FileObserver.CLOSE_WRITE, name);
        return file;
    }

    /**
     * Expects the next started activity to be the popup, with the file's absolute path under
     * attachment_path, and builds the popup from that very intent.
     */
    PopupScreenshotActivity popupFor(File screenshot) {
        Intent popup = shadowApp.getNextStartedActivity();
        assertEquals(PopupScreenshotActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(screenshot.getAbsolutePath(), popup.getStringExtra("attachment_path"));
        return Robolectric.buildActivity(PopupScreenshotActivity.class, popup).setup().get();
    }

    /** Job 3: a new screenshot opens the popup with its thumbnail; a time button saves it as the attachment. */
    @Test
    public void screenshotOpensPopupAndTimeButtonSavesReminderWithIt() throws Exception {
        ScreenShotServiceTwo service = startedByTheApp().get();
        File screenshot = takeScreenshot(service, "Screenshot_1.png");

        PopupScreenshotActivity popup = popupFor(screenshot);
        assertNotNull(((ImageView) popup.findViewById(R.id.screenshot_imageview)).getDrawable());
        long before = System.currentTimeMillis();
        // button1x1 stores one reminder that carries the screenshot path and is due at least
        // 600000 ms (10 minutes) after the click, then closes the popup.
        popup.findViewById(R.id.button1x1).performClick();

        List<ReminderDbManager.Reminder> saved = new ReminderDbManager(app).getAllReminders(null);
        assertEquals(1, saved.size());
        assertEquals(screenshot.getAbsolutePath(), saved.get(0).getImageUrl());
        assertTrue(saved.get(0).getDate().getTime() >= before + 600000L);
        assertTrue(popup.isFinishing());
    }

    /** Full screen hands the screenshot to the main screen and closes the popup. */
    @Test
    public void fullScreenOpensMainScreenWithTheScreenshot() throws Exception {
        File screenshot = takeScreenshot(startedByTheApp().get(), "Screenshot_2.png");
        PopupScreenshotActivity popup = popupFor(screenshot);
        ArrayList<View> more = new ArrayList<>();
        // The button is found by its visible text, "More", and the first match is clicked; it
        // starts the main screen with the same attachment_path.
        popup.getWindow().getDecorView().findViewsWithText(more, "More", View.FIND_VIEWS_WITH_TEXT);

        more.get(0).performClick();

        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(screenshot.getAbsolutePath(), main.getStringExtra("attachment_path"));
        assertTrue(popup.isFinishing());
    }

    /** No popup while "capture screenshots" is off, nor from a watcher whose service is gone. */
    @Test
    public void noPopupWhenCaptureIsOffOrTheServiceIsGone() throws Exception {
        // Capture is set off before the service starts, so a CREATE followed by CLOSE_WRITE for a
        // screenshot name starts no activity.
        app.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE).edit()
                .putBoolean("co.telvanor.settings.isLaunchUponScreenshot", false).commit();
        ServiceController<ScreenShotServiceTwo> controller = startedByTheApp();
        ScreenShotServiceTwo service = controller.get();
        service.observer.fileObserver.onEvent(FileObserver.CREATE, "Screenshot_3.png");
        service.observer.fileObserver.onEvent(FileObserver.CLOSE_WRITE, "Screenshot_3.png");
        assertNull(shadowApp.getNextStartedActivity());

        // Capture is switched back on, so the second check can pass only because the service is
        // gone.
        app.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE).edit()
                .putBoolean("co.telvanor.settings.isLaunchUponScreenshot", true).commit();
        // The observer is kept before the service is destroyed. A real file is then created, and
        // after one second the old observer has recorded no path and no popup starts.
        ScreenshotObserver observer = service.observer;
        controller.startCommand(0, 2).destroy();
        new FileOutputStream(new File(ScreenshotObserver.getScreenshotDirectory(), "Screenshot_4.png")).close();
        Thread.sleep(1000);
        assertNull(observer.capturedPath);
        assertNull(shadowApp.getNextStartedActivity());
    }

    /**
     * Stores a reminder for a fixed number, due dueAgoMillis ago. The id comes from nanoTime, so
     * the reminders made one after another in a test get different ids.
     */
    static ReminderDbManager.Reminder stored(ReminderDbManager db, long dueAgoMillis, boolean completed) {
        ReminderDbManager.Reminder reminder = new ReminderDbManager.Reminder("0541234567", 0);
        reminder.setReminderId(System.nanoTime());
        reminder.setDate(new Date(System.currentTimeMillis() - dueAgoMillis));
        reminder.setCompleted(completed);
        db.addReminder(reminder);
        return reminder;
    }

    /**
     * Job 4: the service sets an exact alarm 55 s ahead; fired, it sets the next one and starts
     * the service again, which shows an open reminder more than 30 s overdue, and no other; its card
     * only while "show popup" is on.
     */
    @Test
    public void keepAliveAlarmRestartsServiceWhichShowsOverdueReminderAgain() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        ServiceController<ScreenShotServiceTwo> service = startedByTheApp();
        // The start alone schedules an exact RTC_WAKEUP alarm 55000 ms after it. The bounds allow
        // for the time the start itself took.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 55000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 55000);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        ReminderDbManager db = new ReminderDbManager(app);
        // Three reminders are stored. The first is open and 60 s overdue, the only one expected to
        // show. The second is completed and 60 s overdue. The third is open but only 10 s overdue,
        // inside the 30 s limit.
        ReminderDbManager.Reminder overdue = stored(db, 60000, false);
        stored(db, 60000, true);
        stored(db, 10000, false);
        // Cleared, so the next service read is the one the alarm caused.
        shadowApp.clearStartedServices();
        // Firing runs the alarm's pending intent; idling delivers it, which schedules the next
        // alarm and asks for a service start.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Still exactly one alarm, and it is due no earlier than the one just fired.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= alarm.getTriggerAtMs());
        Intent restart = shadowApp.getNextStartedService();
        assertEquals(ScreenShotServiceTwo.class.getName(), restart.getComponent().getClassName());
        // The restart intent goes to the same service instance, as start id 2.
        service.withIntent(restart).startCommand(0, 2);

        // Only the overdue open reminder opens a card, marked is_scheduled. It also gets a
        // notification whose id is its reminder id cast to int.
        Intent shown = shadowApp.getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(overdue.getReminderId(), shown.getLongExtra("reminder_id", 0));
        assertTrue(shown.getBooleanExtra("is_scheduled", false));
        assertNull(shadowApp.getNextStartedActivity());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) overdue.getReminderId()));

        // With "show popup" off, as on the alarm path, no card opens (issue 18).
        app.getSharedPreferences("co.telvanor.settings", 0).edit().putBoolean("co.telvanor.settings.showpopup", false).commit();
        service.withIntent(restart).startCommand(0, 3);
        assertNull(shadowApp.getNextStartedActivity());
    }
}
