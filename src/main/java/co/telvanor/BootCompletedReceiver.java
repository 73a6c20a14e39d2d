/*
 * After the device boots, this sets the screenshot service's static enabled flag and starts that
 * service. It then rebuilds the alarms for stored reminders, because alarms registered with
 * AlarmManager do not survive a reboot. onReceive reads every reminder, filters it, and passes the
 * ones that remain to scheduleAlarm. scheduleAlarm skips dates already past and registers a
 * wake-up alarm built by createAlarmIntent.
 */
package co.telvanor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.DebugLog;

import java.util.Date;
import java.util.List;

/**
 * Boot Completed receiver.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Creates alarm for upcoming events.
     */
    private void scheduleAlarm(Reminder rem, Context context) {

        // Reminders in the past get no alarm
        if (rem.getDate().before(new Date())) {
            return;
        }

        PendingIntent alarmIntent = createAlarmIntent(rem, context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set() may be deferred and batched by the system, so setExact is
        // used to fire at the reminder's own time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, rem.getDate().getTime(), alarmIntent);
        }else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, rem.getDate().getTime(), alarmIntent);
        }
    }

    private PendingIntent createAlarmIntent(Reminder rem, Context context) {
        Intent intent = ScheduleBroadcastReceiver.createIntent(context.getApplicationContext(), rem.getReminderId());

        // The request code is the reminder id cast to int, the same code DoneReminderService uses
        // for its alarms. Registering again for one reminder therefore replaces its pending alarm
        // rather than adding a second one.
        return PendingIntent.getBroadcast(context, (int)rem.getReminderId(), intent, 0);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("We are here in the boot complete");
        ScreenShotServiceTwo.isEnabled = true;
        Intent startIntent = new Intent(context, ScreenShotServiceTwo.class);
        context.startService(startIntent);
        ReminderDbManager reminderDb;
        // Any failure while reading or scheduling is printed and swallowed, so reminders after the
        // failing one get no alarm on this boot.
        try {
            reminderDb = new ReminderDbManager(context);
            List<Reminder> aList = reminderDb.getAllReminders(null);
            System.currentTimeMillis();
            for (int i = 0; i < aList.size(); i++) {
                //we don't want to add to out reminders list completed reminder( this reminders was done in the notification), to no completed reminder that was in the pas
                if (!aList.get(i).isCompleted() && !aList.get(i).isSetToPast() && !aList.get(i).isTodo() ) {
                    DebugLog.log("We add this  to the reminders: " + aList.get(i).getFreeText());
                    scheduleAlarm(aList.get(i), context);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
