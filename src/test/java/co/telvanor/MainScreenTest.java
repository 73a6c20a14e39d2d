/*
 * Drives ReminderTimeSelectionActivity under Robolectric and follows one tap to its effects. It
 * checks the row written through ReminderDbManager, then the exact wake-up alarm set through
 * AlarmManager for the same instant, carrying that row's id to ScheduleBroadcastReceiver, and
 * finally that the screen closes.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import co.telvanor.reminders.ReminderDbManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The 10-minute button saves the reminder at now + 10 min and sets its exact alarm. */
    @Test
    public void timeButtonSavesReminderAndSetsItsAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // The tutorial flag is written with commit before the activity is built, so its setup
        // already reads it as false.
        app.getSharedPreferences("clickme", Context.MODE_PRIVATE).edit()
                .putBoolean("isNeedToShowTutorial", false).commit();
        ReminderTimeSelectionActivity screen = Robolectric.buildActivity(
                ReminderTimeSelectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        // The click takes its own current time, so bracketing it with before and after bounds the
        // due time: 600000 ms is ten minutes, and with before=1000 and after=1005 the due time
        // must fall in 601000..601005.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.button1x1).performClick();
        long after = System.currentTimeMillis();

        List<ReminderDbManager.Reminder> saved = new ReminderDbManager(app).getAllReminders(null);
        assertEquals(1, saved.size());
        long due = saved.get(0).getDate().getTime();
        assertTrue(due >= before + 600000L && due <= after + 600000L);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(due, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The alarm's PendingIntent keeps the intent it wraps; reading the id with default 0 makes
        // an absent extra fail the comparison.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduleBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(saved.get(0).getReminderId(), fired.getLongExtra(ScheduleBroadcastReceiver.reminderIdExtra, 0));
        assertTrue(screen.isFinishing());
    }
}
