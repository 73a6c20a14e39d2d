/*
 * Keeps a background service polled: scheduleAlarm sets a one-shot wake-up alarm 55 seconds ahead
 * that broadcasts back to this receiver, and onReceive re-arms it before starting
 * ScreenShotServiceTwo, so once armed the chain repeats about every 55 seconds.
 */
package co.telvanor.screenshots;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Alarm extends BroadcastReceiver
{
    public void scheduleAlarm(Context context) {

        long serviceRestartMS = 55000;

        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, Alarm.class);
        // The same request code and the same explicit intent give the same PendingIntent each
        // time, so rescheduling replaces the pending alarm rather than stacking a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        long when = System.currentTimeMillis() + serviceRestartMS;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }
        else
        {
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("CM", "BLA Alarm !!!!! starting the service");

        // Re-schedule this alarm
        scheduleAlarm(context);

        Intent pushIntent = new Intent(context, ScreenShotServiceTwo.class);
        context.startService(pushIntent);
    }
}
