/*
 * Handles the buttons on a reminder notification on the IntentService worker thread. It stops the
 * reminder sound, loads the reminder named by the "reminderID" extra and, by the "Action" extra,
 * places a call, opens the editor or marks the reminder done. Each path cancels the notification
 * whose id is the reminder id cast to int and broadcasts "closeActivity". Marking done either
 * moves a repeating reminder to its next date and re-arms its alarm, or stores the completed flag.
 */
package co.telvanor;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.ServerSync;
import co.telvanor.utils.SoundUtils;

import com.quatezo.android.analytics.AnalyticsHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Service to handle DONE button pressing on reminder notification.
 */
public class DoneReminderService extends IntentService {
	ReminderDbManager reminderDb = new ReminderDbManager(this);

	// Must create a default constructor
	public DoneReminderService() {
		// Used to name the worker thread, important only for debugging.
		super(DoneReminderService.class.getName());
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		// This describes what will happen when service is triggered

		if(intent !=null) {
			Bundle bundle = intent.getExtras();
			String action = bundle.getString("Action");
			
			// The sound service is stopped before any action is chosen, so every button press
			// silences the alarm sound.
			Intent soundUtilsService = new Intent(getApplicationContext(), SoundUtils.class);
			getApplicationContext().stopService(soundUtilsService);		
			
			if (bundle == null) {
				Log.d("Service", "null");
			}else {
				Log.d("Service", "not null");
				long reminderID = intent.getLongExtra("reminderID", 0);
				Reminder reminder = reminderDb.getReminder(reminderID);
				// "Call" and "Edit" are matched exactly; any other action, including an unknown
				// one, marks the reminder done.
				if(action.equals("Call")) {
					handleCall(reminder);
				}else if(action.equals("Edit")) {
					handleEdit(reminder);
				} else {
					markDone(reminder, true);
				}
			}
			
		}
	}
	
	private void handleCall(Reminder rem) {
		cancelNotification(rem.getReminderId());
		// A call settles the reminder, so it is marked completed both in the database and on the
		// object that is then synced to the server.
		reminderDb.updateCompleted(rem.getReminderId(), true);
		rem.setCompleted(true);
		new ServerSync().updateReminder(rem, this);
		sendBroadcast(new Intent("closeActivity"));

		String uri = "tel://" + rem.getPhoneNumber();
		// ACTION_CALL dials at once instead of opening the dialer, and NEW_TASK is needed because
		// a service has no activity task to start from.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    Map<String, String> params = new HashMap<String, String>();
	    params.put("has_Contact", rem.hasPhoneNumber() ? "YES" : "NO");
	    params.put("has_Audio", rem.getVoiceUrl() != null && rem.getVoiceUrl().length() > 0 ? "YES" : "NO");
	    params.put("has_Image", rem.getImageUrl() != null && rem.getImageUrl().length() > 0 ? "YES" : "NO");
	    params.put("has_Text", rem.getFreeText() != null && rem.getFreeText().length() > 0 ? "YES" : "NO");
	    // Minutes since the epoch, e.g. 1,700,000,000,000 ms / 60,000 = 28,333,333 min.
	    params.put("time", String.valueOf(new Date().getTime() / (1000 * 60)) + " min");

		AnalyticsHandler.getInstance().logEvent("call_from_notification", null, params);
	    
		startActivity(intent);
	}
	
	private void handleEdit(Reminder rem) {
		cancelNotification(rem.getReminderId());
		// Only the database row is flagged completed here; the reminder object is left unchanged
		// and no server sync is made before the editor opens.
		reminderDb.updateCompleted(rem.getReminderId(), true);
		sendBroadcast(new Intent("closeActivity"));
		Intent aIntent = ReminderTimeSelectionActivity.createIntentWithReminderId(this, rem.getReminderId());
		aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aIntent.putExtra("isInEditMode", true);
		aIntent.putExtra("isFromNotification", true);
		startActivity(aIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private PendingIntent createPendingIntent(Reminder rem) {
		Intent intent = ScheduleBroadcastReceiver.createIntent(getApplicationContext(), rem.getReminderId());
		// Same request code and target intent as in BootCompletedReceiver, so the alarm set with
		// it replaces any pending one for this reminder.
		return PendingIntent.getBroadcast(this, (int)rem.getReminderId(), intent, 0);
	}
	
	void cancelNotification(long reminderId) {
		NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notMan.cancel((int)reminderId);
	}
	
	protected void rescheduleReminder(Reminder reminder) {
		Calendar calendar = Calendar.getInstance();
		// The next date is counted from the stored original creation date, not from now, so a
		// daily reminder made for 09:00 stays at 09:00 even if Done is pressed late.
		calendar.setTime(reminder.getOriginalCreationDate());

		// 1 = daily, 2 = weekly, 3 = monthly
		switch (reminder.getType()) {
		case 1 :
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			reminder.setDate(calendar.getTime());
			reminder.setOriginalCreationDate(calendar.getTime());
			break;
		case 2 :
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			reminder.setDate(calendar.getTime());
			reminder.setOriginalCreationDate(calendar.getTime());
			break;
		case 3 :
			// Calendar clamps the day when adding a month: January 31 becomes February 28 or 29.
			// That date is saved as the new base, so later months stay on that day.
			calendar.add(Calendar.MONTH, 1);
			reminder.setDate(calendar.getTime());
			reminder.setOriginalCreationDate(calendar.getTime());
			break;
		default:
			break;
		}
		
		reminderDb.saveReminder(reminder);

		// Reminders in the past get no alarm
		if (reminder.getDate().before(new Date())) {
			return;
		}

		PendingIntent alarmIntent = createPendingIntent(reminder);
		AlarmManager alarmManager = (AlarmManager) super.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), alarmIntent);
		}else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), alarmIntent);
		}
		// Increase share counter
		long shareCounter = reminderDb.getShareCounter();
		shareCounter++;
		reminderDb.setShareCounter(shareCounter);
	}
	
	/**
	 * Repeating reminders (type above 0) move on to their next date and are never marked
	 * completed. One-off reminders get completed as their flag. Both paths sync to the
	 * server and refresh the list.
	 */
	void markDone(Reminder rem, boolean completed) {
		cancelNotification(rem.getReminderId());

		Map<String, String> params = new HashMap<String, String>();
	    params.put("has_Contact", rem.hasPhoneNumber() ? "YES" : "NO");
	    params.put("has_Audio", rem.getVoiceUrl() != null && rem.getVoiceUrl().length() > 0 ? "YES" : "NO");
	    params.put("has_Image", rem.getImageUrl() != null && rem.getImageUrl().length() > 0 ? "YES" : "NO");
	    params.put("has_Text", rem.getFreeText() != null && rem.getFreeText().length() > 0 ? "YES" : "NO");
	    params.put("time", String.valueOf(new Date().getTime() / (1000 * 60)) + " min");

		AnalyticsHandler.getInstance().logEvent("done_notification_from_notification", null, params);
		
		// Any positive type goes to rescheduleReminder, including values it has no case for, which
		// keep their date and are only saved.
		if (rem.getType() > 0) {
			rescheduleReminder(rem);
		}
		else {
			reminderDb.updateCompleted(rem.getReminderId(), completed);
			rem.setCompleted(completed);
		}
		
		new ServerSync().updateReminder(rem, this);
		sendBroadcast(new Intent("closeActivity"));
		// Asks listeners to reload so the new date or completed flag is shown.
		sendBroadcast(new Intent("co.telvanor.refreshList"));
	}
}
