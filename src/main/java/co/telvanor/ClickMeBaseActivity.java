/*
 * Base activity that schedules reminders and shows them to the user: it writes reminders to the
 * reminder store, the alarm service, the native calendar and the server, and it formats times,
 * durations and button labels for display. Changes to a reminder go through saveReminder. It
 * either updates an existing record (a new alarm, a store update, a calendar update, a server
 * update) or hands a new one to insertReminder. snoozeReminder and rescheduleReminder only move
 * the date before calling it, and completeReminder undoes the same steps in reverse. reminderStore
 * is the shared source for both reminders and user settings (calendar, sound, message mode,
 * language, share and rate counters). onCreate applies the stored language before subclasses build
 * their views. The activity also opens the dialer, SMS or a messaging app, keeps a single error
 * dialog, and shows the status-bar counter notification and the share and rate prompts.
 */
package co.telvanor;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.framgents.RateAppFragmentDialog;
import co.telvanor.framgents.ShareAppFragmentDialog;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.ServerSync;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.SoundUtils;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.analytics.CwcAnalyticsFragmentActivity;
import com.quatezo.android.audio.AudioRecorderPlayer;
import com.quatezo.android.utils.PhoneUtils;
import com.normezo.sdk.NormeZo;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Analytics behaviour comes from the parent activity, and audio playback completion is reported to
 * this class; onPlaybackComplete does nothing here, so a subclass overrides it if it needs the
 * event.
 */
public class ClickMeBaseActivity extends CwcAnalyticsFragmentActivity implements AudioRecorderPlayer.PlaybackListener {

    PhoneUtils.Contact contactInfo = null;

    // data source for reminders
    ReminderDbManager reminderStore = new ReminderDbManager(this);

    // manager for native calendar
    CalendarManager calendarManager = new CalendarManager(this);

    // the dialog displaying error messages. Should be a single one for
    // the application
    AlertDialog errorDialog = null;
    /**
     * Stays null until onCreate creates it and registers this activity as its playback listener,
     * so it must not be used before onCreate.
     */
    AudioRecorderPlayer audioRecorderPlayer = null;

    /**
     * Used by the "tomorrow" tests in formatDateTimeLabel and formatDayLabel: (-1 * 363) + 1 =
     * -362, so a day-of-year difference of -363 or less counts as crossing into the next year,
     * e.g. from day 365 to day 1 gives -364.
     */
    static int dayThreshold = 363;

    /**
     * The broadcast PendingIntent uses the reminder id as its request code, so building it again
     * for the same id yields a matching intent; cancelAlarm relies on this to cancel the alarm
     * that scheduleAlarm set.
     */
    private PendingIntent createReminderIntent(Reminder reminder) {
        Intent intent = ScheduleBroadcastReceiver.createIntent(
                getApplicationContext(), reminder.getReminderId());
        return PendingIntent.getBroadcast(this, (int) reminder.getReminderId(), intent, 0);
    }


    private void scheduleAlarm(Reminder reminder) {

        // Returning here also skips the share-counter increment at the end, so reminders dated in
        // the past never count toward the rate prompt.
        if (reminder.getDate().before(new Date())) {
            // date lies in the past; no need to add an alarm for it.
            // We don't generate an exception here; this is simply tolerated.
            return;
        }
        // start the receiver as an alarm
        PendingIntent appIntent = createReminderIntent(reminder);

        AlarmManager alarmManager = (AlarmManager) super.getSystemService(
                ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds since the epoch, which is exactly what
        // Date.getTime returns, so no conversion is needed.
        long millis = reminder.getDate().getTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // from KitKat on, "set" may deliver the alarm later; "setExact" keeps the exact time
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    millis, appIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, appIntent);
        }

        // Each alarm that is actually scheduled adds one to the stored share counter;
        // showRateDialog reacts when this counter is exactly 60.
        long shareCounter = reminderStore.getShareCounter();
        shareCounter++;
        reminderStore.setShareCounter(shareCounter);
    }


    /**
     * Opens an SMS composer through ACTION_VIEW on an "sms:" URI and also puts the number in the
     * "address" extra. There is no catch here, so a device without a handler makes startActivity
     * throw ActivityNotFoundException.
     */
    private void openSmsComposer(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + number));
        intent.putExtra("address", number);
        startActivity(intent);
    }

    private void cancelAlarm(Reminder reminder) {
        // Rebuilds the intent with the same request code as scheduleAlarm, so the alarm service
        // matches the pending alarm and drops it; a reminder that never had an alarm is simply
        // left alone.
        PendingIntent appIntent = createReminderIntent(reminder);
        AlarmManager alarmManager = (AlarmManager) super.getSystemService(
                ALARM_SERVICE);
        alarmManager.cancel(appIntent);
    }

    /**
     * Types 1, 2 and 3 are daily, weekly and monthly. Daily and weekly show the weekday and time,
     * e.g. "Tue 14:30 " followed by the bracketed label, and monthly shows month, day and time.
     * Any other type leaves displayText empty, so an empty toast is shown.
     */
    private void showRecurrenceToast(Reminder reminder) {

        String displayTime = "";
        Calendar date = Calendar.getInstance();
        int today = date.get(Calendar.DAY_OF_YEAR);
        // The calendar is moved to the reminder time before formatting, so every branch formats
        // the reminder's date and not the current time.
        date.setTimeInMillis(reminder.getDate().getTime());
        int reminderday = date.get(Calendar.DAY_OF_YEAR);
        switch (reminder.getType()) {
            case 1:
                // daily
                String toBeAppended = getString(R.string.daily_in_bracets);
                // The locale comes from getCurrentLocale, so weekday names follow the language
                // chosen in applyLanguage and not the device default.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("E " + getTimeFormatPattern(this), getCurrentLocale());
                String dayPart = dateFormatter.format(date.getTime()).toString();
                displayTime = dayPart + " " + toBeAppended;
                break;
            case 3:
                // monthly
                SimpleDateFormat dateFormatter2 = new SimpleDateFormat("MMM d " + getTimeFormatPattern(this), getCurrentLocale());
                String datePart2 = dateFormatter2.format(date.getTime()).toString();
                toBeAppended = getString(R.string.monthly_in_brackets);
                displayTime = datePart2 + " " + toBeAppended;
                break;
            case 2:
                // weekly
                toBeAppended = getString(R.string.weekly_in_brackets);
                SimpleDateFormat dateFormatter1 = new SimpleDateFormat("E " + getTimeFormatPattern(this), getCurrentLocale());
                String dayPart1 = dateFormatter1.format(date.getTime()).toString();
                displayTime = dayPart1 + " " + toBeAppended;
                break;
            default:
                break;
        }
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
    }

    private Locale getCurrentLocale() {
        // Reads the locale from the resource configuration that applyLanguage overwrites, which is
        // why formatters built with it follow the in-app language choice.
        return getResources().getConfiguration().locale;
    }

    public PhoneUtils.Contact lookupContact(String number, boolean demoWhatsapp) {
        // Delegates to PhoneUtils; sendMessage reads normalizedNumber from the result.
        return PhoneUtils.lookupContact(this, number, demoWhatsapp);
    }

    /**
     * timeFormat and dateFormatId are string resource ids that hold SimpleDateFormat patterns.
     * Only day-of-year is compared, so the year is ignored. Today and tomorrow give the localized
     * word plus the time wrapped in call_toast_format_string; any other day is formatted with the
     * full date pattern and wrapped in the same format string.
     */
    protected String formatDateTimeLabel(long milliseconds, int timeFormat,
                                         int dateFormatId) {

        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(milliseconds);
        int targetDay = calendar.get(Calendar.DAY_OF_YEAR);

        // No locale is passed here, so this formatter uses the JVM default locale rather than the
        // one set by applyLanguage.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                getString(timeFormat));

        String toBeAppended = String.format(
                super.getString(R.string.call_toast_format_string),
                dateFormatter.format(new Date(milliseconds)));

        String dateText;
        // Same day-of-year as now, e.g. both 64, so the label starts with the localized "today"
        // word.
        if (today == targetDay) {
            dateText = getString(R.string.today) + " " + toBeAppended;

        } else if (targetDay - today == 1
                || targetDay - today < (((-1) * dayThreshold) + 1)) {
            // the second condition covers tomorrow falling in the next year
            dateText = getString(R.string.tomorrow) + " " + toBeAppended;
        } else {
            // Neither today nor tomorrow, so the full date pattern resource replaces the time-only
            // pattern.
            dateFormatter = new SimpleDateFormat(getString(dateFormatId));

            dateText = String.format(
                    super.getString(R.string.call_toast_format_string),
                    dateFormatter.format(new Date(milliseconds)));
        }

        return dateText;
    }

    /**
     * With relative false the today and tomorrow words are never used and the result is always the
     * weekday and date form, e.g. "Tue, Mar 5".
     */
    protected String formatDayLabel(long milliseconds, boolean relative) {

        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(milliseconds);
        int targetDay = calendar.get(Calendar.DAY_OF_YEAR);

        String dateText;
        if (relative && today == targetDay) {
            dateText = getString(R.string.today);

        } else if (relative
                && (targetDay - today == 1 || targetDay - today < (((-1)
                * dayThreshold) + 1))) {
            // the second condition covers tomorrow falling in the next year
            dateText = getString(R.string.tomorrow);
        } else {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("E, MMM d",
                    getCurrentLocale());

            // The language code "iw" is checked because java.util.Locale reports Hebrew as "iw";
            // this also covers the "he" locale that applyLanguage creates for index 1. The short
            // weekday array is indexed by the Calendar.SUNDAY..SATURDAY constants 1 to 7, so
            // element 0 is an unused empty string.
            if ("iw".equals(getCurrentLocale().getLanguage())) {
                DateFormatSymbols symbols = new DateFormatSymbols(new Locale("iw", "IL"));
                symbols.setShortWeekdays(new String[]{"", "\u05d0'", "\u05d1'", "\u05d2'", "\u05d3'", "\u05d4'",
                        "\u05d5'", "\u05e9\u05d1\u05ea"});
                dateFormatter.setDateFormatSymbols(symbols);
            }
            dateText = dateFormatter.format(new Date(milliseconds));
        }

        return dateText;

    }

    /**
     * Writes through setCalendarId, which getCalendarId reads back and onCreate hands to
     * CalendarManager.
     */
    public void saveCalendarId(long pId) {
        reminderStore.setCalendarId(pId);
    }

    /**
     * Stored through the reminder store; getSoundId reads the same value back.
     */
    public void saveSoundId(long pId) {
        reminderStore.setSoundId(pId);
    }

    /**
     * Stored value read by sendMessage: 1 means the SMS composer, 0 means the messaging app whose
     * package sendMessage checks, and a negative value is treated as 1.
     */
    public void saveMessageMode(long pId) {
        reminderStore.setMessageAppId(pId);
    }

    /**
     * Takes effect only when applyLanguage runs again, which happens in onCreate of the next
     * activity instance.
     */
    public void saveLanguageIndex(long pId) {
        reminderStore.setLanguageId(pId);
    }

    /**
     * Uses the 24-hour or 12-hour pattern from getTimeFormatPattern with the default locale, e.g.
     * "14:05" or "2:05 PM".
     */
    protected String formatTime(long milliseconds) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                getTimeFormatPattern(this));

        return dateFormatter.format(new Date(milliseconds));
    }

    /**
     * Writes its results into caller-owned buffers, clearing each one first; a null buffer is
     * skipped. Thresholds: under 60 s gives seconds, up to 2 h gives minutes, under 24 h gives
     * hours, up to 48 h gives days, and anything longer gives a weekday with an hour slot. Integer
     * division truncates, e.g. 5,400,000 ms gives "90" minutes and 30 h gives "1" day.
     */
    public void formatDuration(long duration, StringBuffer outValue,
                               StringBuffer outUnit) {

        // if we are around 2 hours, show minutes
        String retUnit = "";
        String retValue = "";

        // All these int products stay below Integer.MAX_VALUE (the largest, 86,400,000, is one
        // day), so the comparisons do not overflow.
        if (duration < (1000 * 60)) {
            // 60 seconds
            retUnit = getString(R.string.unit_seconds);
            retValue = String.valueOf(duration / 1000);
        } else if ((duration <= (1000 * 60 * 60 * 2))) {
            // show minutes
            retUnit = getString(R.string.unit_minutes);
            retValue = String.valueOf(duration / (1000 * 60));
        } else if (duration < (1000 * 60 * 60 * 24)) {
            // if the difference is less than a day, show hours
            retUnit = getString(R.string.unit_hours);
            retValue = String
                    .valueOf(duration / (1000 * (long) 60 * (long) 60));
        } else if (duration <= 172800000) {
            // up to two days, show days
            retUnit = getString(R.string.unit_days);
            retValue = String.valueOf(duration / (86400000));

        } else {
            // beyond two days: the weekday as value and an hour slot as unit
            Date nextDate = new Date(System.currentTimeMillis() + duration);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("E", getCurrentLocale());
            String datePart2 = dateFormatter.format(nextDate).toString();

            if (DateFormat.is24HourFormat(this)) {
                retValue = datePart2;
                // The slot is computed from the current time, not from nextDate, e.g. at 10:40 the
                // hour rounds to 11, which maps to slot 13 and gives "13:00".
                int hourslot = getHourSlot(Calendar.getInstance().getTimeInMillis());
                retUnit = String.valueOf(hourslot + ":" + "00");
            } else {
                retValue = datePart2;
                // In 12-hour mode the slot hour is placed on today's calendar with minutes and
                // seconds zeroed, so formatTime renders e.g. "1:00 PM".
                Calendar slotTime = Calendar.getInstance();
                slotTime.set(Calendar.SECOND, 0);
                slotTime.set(Calendar.MINUTE, 0);
                int hourslot = getHourSlot(Calendar.getInstance().getTimeInMillis());
                slotTime.set(Calendar.HOUR_OF_DAY, hourslot);

                retUnit = formatTime(slotTime.getTimeInMillis());
            }

        }
        if (null != outValue) {
            outValue.delete(0, outValue.length());
            outValue.append(retValue);
        }

        if (null != outUnit) {
            outUnit.delete(0, outUnit.length());
            outUnit.append(retUnit);
        }
    }

    /**
     * Complete reminder from UI event
     * This will remove reminder from DB
     * and cancel notification
     *
     * @param reminder the reminder to complete
     */
    protected void completeReminder(Reminder reminder) {
        // mark the reminder as complete
        reminderStore.deleteReminder(reminder);
        // The store deletion runs first, so the count of reminders due today that
        // updateStatusNotification reads below no longer includes this reminder.
        cancelAlarm(reminder);
        calendarManager.removeReminder(reminder.getCalendarEventUri());

        // The server copy is removed after the local store, alarm and calendar event.
        ServerSync sync = new ServerSync();
        sync.deleteReminder(reminder, this);

        // if the notification is visible, then update it
        if (reminderStore.isShowNotificationMain()) {
            updateStatusNotification();
        }
        // The reminder's own notification uses its id cast to int, the same id that
        // rescheduleReminder cancels.
        cancelNotification(reminder);
    }

    /**
     * Snooze a reminder with default snooze time
     *
     * @param reminder    to snooze
     * @param showToaster show the toaster immediately after snooze
     */
    void snoozeWithDefault(Reminder reminder, boolean showToaster) {
        // The stored default is in minutes; zero or a negative value falls back to the
        // default_snooze_time_min resource.
        int defaultSnoozeTime = reminderStore.getSnoozeDefault();
        if (defaultSnoozeTime > 0) {
            snoozeReminder(reminder, defaultSnoozeTime, showToaster);
        } else {
            defaultSnoozeTime = getResources().getInteger(
                    R.integer.default_snooze_time_min);
            snoozeReminder(reminder, defaultSnoozeTime, showToaster);
        }
    }

    /**
     * Snooze a reminder with the specified number of minutes.
     *
     * @param reminder
     * @param minutes
     */
    void snoozeReminder(Reminder reminder, int minutes, boolean showToaster) {

        // Two paths: an uncompleted, already notified, stored reminder (id not 0) whose time has
        // passed is always moved; any other reminder is moved only when showToaster is true. For
        // minutes = 10 the new date is now + 600,000 ms.
        long currentTime = System.currentTimeMillis();
        if (!reminder.isCompleted() && reminder.isNotified() && reminder.getReminderId() != 0
                && (reminder.getDate().getTime() < currentTime)) {
            // a notified reminder whose date lies in the past is moved
            // the given number of minutes ahead of now
            Date newDate = new Date(System.currentTimeMillis() + (60000L
                    * minutes));
            reminder.setDate(newDate);
            // Marking it hidden makes saveReminder skip the calendar update on the update path,
            // and show the time toast on the insert path when showToaster is true.
            reminder.setHidden(true);
            saveReminder(reminder, showToaster);

        } else {

            // With showToaster false this branch does nothing, so a reminder that is not overdue
            // and notified keeps its date.
            if (showToaster) {
                // the user touched the snooze button, reschedule with the given delay
                Date newDate = new Date(System.currentTimeMillis() + (60000L
                        * minutes));
                reminder.setDate(newDate);
                reminder.setHidden(true);
                saveReminder(reminder, showToaster);
            }

        }

    }

    void markCompleted(Reminder reminder, boolean completed) {
        // The store is updated first, then the in-memory object, and the server sync last receives
        // the object with the new flag.
        reminderStore.updateCompleted(reminder.getReminderId(), completed);
        reminder.setCompleted(completed);
        new ServerSync().updateReminder(reminder, this);
    }

    /**
     * Save reminder to the DB, the alarm manager and the calendar.
     *
     * @param reminder    the reminder to be inserted
     * @param showToaster a boolean that tells if the user should see a toaster when the
     *                    The reminder is saved.
     */
    void saveReminder(Reminder reminder, boolean showToaster) {
        // A null reminder or one with id 0 is ignored, because the id is also the alarm request
        // code and the notification id.
        if (null != reminder) {
            if (reminder.getReminderId() == 0) {
                // user did not pick a time = we should not save this reminder.
                return;
            }
        } else {
            // reminder is null = we should not save it
            return;
        }

        ServerSync sync = new ServerSync();

        // Whether a row with this id already exists in the store decides between the update path
        // and the insert path.
        if (null != reminderStore.getReminder(reminder.getReminderId())) {

            // The old alarm is cancelled before a new one is scheduled; if the new date is in the
            // past, scheduleAlarm returns early and the reminder ends up with no alarm.
            cancelAlarm(reminder);
            scheduleAlarm(reminder);

            // Saving always reopens the reminder, so a previously completed reminder becomes
            // active again.
            reminder.setCompleted(false);
            reminderStore.updateReminder(reminder, null);
            if (null != reminder.getCalendarEventUri()) {
                if (!reminder.isHidden()) {

                    if (reminder.isTodo()) {
                        calendarManager.removeReminder(reminder.getCalendarEventUri());
                    } else {
                        calendarManager.updateReminder(reminder);
                    }
                }
            }
            sync.updateReminder(reminder, this);
        } else {
            // Not yet stored: insertReminder inserts it into the store, the alarm and the
            // calendar.
            insertReminder(reminder);
            // On the insert path a hidden reminder with showToaster gets this time toast in
            // addition to the one chosen at the end of the method.
            if (reminder.isHidden()) {
                if (showToaster) {
                    showToast(reminder.getDate().getTime());
                }
            }
            sync.addReminder(reminder, this);
        }

        // A recurring reminder (type 1, 2 or 3) shows its recurrence toast in addition to the
        // toasts below.
        if (reminder.getType() > 0) {
            // This reminder is recurring
            showRecurrenceToast(reminder);
        }

        if (reminder.isTodo()) {
            Toast.makeText(this, "Task added", Toast.LENGTH_LONG).show();
        } else if (showToaster) {
            if (!reminder.hasLocation()) {
                showToast(reminder.getDate().getTime());
            } else {

                Toast.makeText(
                        this,
                        getString(R.string.time_button_leave),
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    protected void rescheduleReminder(Reminder reminder) {
        // The next occurrence is computed from the original creation date, not from the current
        // date, so repeated reschedules keep the same time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reminder.getOriginalCreationDate());

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the shown notification for this reminder before its date moves.
        manager.cancel((int) reminder.getReminderId());

        // move the date ahead by the recurrence interval
        switch (reminder.getType()) {
            // Both the date and the original creation date advance together, so the next call
            // advances from the new occurrence. Weekly: Mar 3 09:00 becomes Mar 10 09:00. Monthly:
            // Calendar.add clamps Jan 31 to the last day of February.
            case 1:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                reminder.setDate(calendar.getTime());
                reminder.setOriginalCreationDate(calendar.getTime());
                break;

            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                reminder.setDate(calendar.getTime());
                reminder.setOriginalCreationDate(calendar.getTime());
                break;

            case 3:
                calendar.add(Calendar.MONTH, 1);
                reminder.setDate(calendar.getTime());
                reminder.setOriginalCreationDate(calendar.getTime());
                break;
            // Any other type leaves the date unchanged, but the reminder is still logged and saved
            // below.
            default:
                break;
        }

        // Analytics for showing that an item has been rescheduled
        HashMap<String, String> map = new HashMap<String, String>();
        // Each flag is "YES" only when the field is non-null and non-empty, and "NO" otherwise.
        map.put("has_Contact", reminder.hasPhoneNumber() ? "YES" : "NO");
        map.put("has_Audio", (reminder.getVoiceUrl() != null && reminder
                .getVoiceUrl().length() > 0) ? "YES" : "NO");
        map.put("has_Image", (reminder.getImageUrl() != null && reminder
                .getImageUrl().length() > 0) ? "YES" : "NO");
        map.put("has_Text", (reminder.getFreeText() != null && reminder
                .getFreeText().length() > 0) ? "YES" : "NO");
        // This value is the current time in minutes since the epoch, not the reminder time.
        map.put("time", String.valueOf(new Date().getTime() / 60000) + " min");
        AnalyticsHandler.getInstance().logEvent("event_reschedule", null, map);

        // persist the reminder.
        saveReminder(reminder, true);

    }

    /**
     * Displays a toast with the specified reminder's time.
     *
     * @param reminderTime the time for which the toast is to be displayed.
     */
    private void showToast(Long reminderTime) {
        // The parameter is a boxed Long that is unboxed below, so a null would throw
        // NullPointerException; callers pass a long from Date.getTime.
        Log.d("SM", "showing toast");
        Toast.makeText(this, formatToastTime(reminderTime.longValue()),
                Toast.LENGTH_LONG).show();
    }

    protected String formatToastTime(long milliseconds) {

        String dateText;
        // Chooses the 24-hour or 12-hour pair of pattern resources and leaves the today/tomorrow
        // decision to formatDateTimeLabel.
        if (DateFormat.is24HourFormat(this)) {
            dateText = formatDateTimeLabel(milliseconds,
                    R.string.toast_time_only_format,
                    R.string.toast_simple_text_format);
        } else {
            dateText = formatDateTimeLabel(milliseconds,
                    R.string.toast_time_only_format_12,
                    R.string.toast_simple_text_format_12);
        }
        return dateText;
    }

    protected void openDialer(String phoneNumber) {

        // The SoundUtils service is stopped before the number is checked, so it stops even when
        // the number is null or empty and no dialer opens.
        stopService(new Intent(this, SoundUtils.class));
        if ((null != phoneNumber) && (phoneNumber.length() > 0)) {
            // open the dialer with the supplied number
            Uri uri = Uri.parse("tel://" + phoneNumber);
            // ACTION_VIEW on a "tel:" URI only opens the dialer with the number filled in; nothing
            // is dialled.
            super.startActivity(new Intent(Intent.ACTION_VIEW, uri));

        }
    }

    void startScreenShotService(boolean enabled) {
        // The static flag is set before startService, so the service sees the new value when it
        // starts or receives this command.
        ScreenShotServiceTwo.isEnabled = enabled;
        startService(new Intent(this, ScreenShotServiceTwo.class));
    }

    protected void callPhone(String phoneNumber) {
        if ((null != phoneNumber) && (phoneNumber.length() > 0)) {
            // place the call to the supplied number
            Uri uri = Uri.parse("tel://" + phoneNumber);
            // ACTION_CALL places the call directly, which requires the CALL_PHONE permission on
            // the platform; unlike openDialer, this method does not stop the sound service.
            super.startActivity(new Intent(Intent.ACTION_CALL, uri));

        }

    }

    public void cancelNotification(Reminder model) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // The id is the reminder id cast to int, matching the id used for the reminder's
        // notification elsewhere in this class.
        notificationManager.cancel((int) model.getReminderId());
    }

    void insertReminder(Reminder reminder) {
        if (reminder != null && reminder.getReminderId() != 0) {
            reminder.setCompleted(false);
            scheduleAlarm(reminder);
            if (!reminder.isTodo() && !reminder.isCalendarExcluded()) {
                calendarManager.addReminder(reminder);
            }
            reminderStore.addReminder(reminder);
        }
    }

    protected void sendMessage(String phoneNumber) {
        // The sound service is stopped first. A null or empty number goes to the final else
        // branch, which still opens the SMS composer with that value.
        stopService(new Intent(this, SoundUtils.class));
        if ((null != phoneNumber) && (phoneNumber.length() > 0)) {

            long messageMode = reminderStore.getMessageAppId();
            // A negative stored mode falls back to 1 (SMS); modes other than 0 or 1 do nothing.
            if (messageMode < 0) {
                messageMode = 1;
            }

            if (messageMode == 1) {

                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + phoneNumber));
                smsIntent.putExtra("address", phoneNumber);
                startActivity(smsIntent);

            } else if (messageMode == 0) {
                PackageManager pm = getPackageManager();

                try {
                    // getPackageInfo throws NameNotFoundException when the package is missing,
                    // which leads to the SMS fallback in the catch.
                    pm.getPackageInfo("com.whatsapp",
                            PackageManager.GET_META_DATA);
                    String whatsAppNumber = lookupContact(phoneNumber, false).normalizedNumber;

                    if (null != whatsAppNumber) {

                        // Non-digits are stripped before the fixed suffix is appended, e.g. "+1
                        // 555-0100" becomes "15550100" followed by the suffix.
                        Pattern regEx = Pattern.compile("[^0-9]");
                        whatsAppNumber = regEx.matcher(whatsAppNumber)
                                .replaceAll(""); // replace all characters other
                        // than number with "".
                        whatsAppNumber = whatsAppNumber + "@s.whatsapp.net";
                        whatsAppNumber = whatsAppNumber.replaceAll("[+]", "");

                        // A false result means no contacts data row holds that string, so the SMS
                        // composer opens instead.
                        if (!openWhatsAppContact(whatsAppNumber)) {
                            openSmsComposer(phoneNumber);
                        }

                    }
                    // without a known number, let WhatsApp pick the recipient
                    else {
                        // Without a normalized number, a SENDTO intent restricted to that package
                        // is shown through a chooser with an empty title.
                        Uri uri = Uri.parse("smsto:" + phoneNumber);

                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);

                        it.setPackage("com.whatsapp");

                        startActivity(Intent.createChooser(it, ""));
                    }
                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();
                    openSmsComposer(phoneNumber);
                }


            }

        } else {
            openSmsComposer(phoneNumber);
        }
    }


    /**
     * Queries contacts Data rows whose DATA1 equals the given string and opens the first match as
     * a contacts data URI. It returns true when at least one row exists; otherwise it shows a
     * toast and returns false. The cursor is closed on both paths.
     */
    public boolean openWhatsAppContact(String number) {
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.DATA1 + "=?",
                new String[]{number}, null);
        cursor.moveToFirst();
        Intent sendIntent;
        boolean result = false;

        if (cursor.getCount() > 0) {


            String id = cursor.getString(0);

            sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + id));

            cursor.close();

            if (sendIntent != null) {

                startActivity(sendIntent);
            } else {
                Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                Uri store = Uri.parse("market://details?id=com.whatsapp");
                new Intent(Intent.ACTION_VIEW, store);
            }
            result = true;

        } else {
            cursor.close();
            Toast.makeText(this, getString(R.string.no_contact_in_whatsapp), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Hook with no effect here; the error dialog calls it after onDialogCancelled and after
     * onDialogDismissed.
     */
    void onDialogFinished() {
    }


    /**
     * Runs on the UI thread, so callers may be on any thread. Only one dialog is kept in
     * errorDialog; while it is shown, later calls replace its title and message instead of opening
     * another. A dismiss clears it, so the next call opens a new one.
     */
    void showErrorDialog(final String title,
                         final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if the error dialog is not being displayed, create a new one
                if (errorDialog == null) {
                    errorDialog = new AlertDialog.Builder(
                            ClickMeBaseActivity.this).setTitle(title)
                            .setMessage(message).create();

                    // A cancelled dialog is also dismissed by the platform, so after a cancel both
                    // listeners run and onDialogFinished is reached from each.
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onDialogCancelled();
                            onDialogFinished();
                        }
                    });

                    errorDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The field is cleared before the callbacks, so a
                                    // showErrorDialog call made from onDialogDismissed creates a
                                    // new dialog instead of updating the closing one.
                                    errorDialog = null;
                                    onDialogDismissed();
                                    onDialogFinished();
                                }
                            });

                    errorDialog.show();
                } else {
                    // otherwise update the displayed one
                    errorDialog.setTitle(title);
                    errorDialog.setMessage(message);
                }
            }
        });
    }

    void onDialogCancelled() {
    }

    void onDialogDismissed() {
    }

    public void applyLanguage() {
        // The stored index selects the language and optional country; indexes 0 to 15 are mapped,
        // and any other value keeps "en" with no country.
        long languageIndex = reminderStore.getLanguageId();
        String language = "en";
        String country = "";
        if (languageIndex == 0) {
            language = "en";
        } else if (languageIndex == 1) {
            language = "he";
        } else if (languageIndex == 2) {
            language = "ar";
        } else if (languageIndex == 3) {
            language = "cs";
            country = "CZ";
        } else if (languageIndex == 4) {
            language = "de";
        } else if (languageIndex == 5) {
            language = "es";
            country = "US";
        } else if (languageIndex == 6) {
            language = "es";
            country = "ES";
        } else if (languageIndex == 7) {
            language = "fr";
        } else if (languageIndex == 8) {
            language = "it";
        } else if (languageIndex == 9) {
            language = "ja";
        } else if (languageIndex == 10) {
            language = "pl";
        } else if (languageIndex == 11) {
            language = "pt";
            country = "BR";
        } else if (languageIndex == 12) {
            language = "pt";
            country = "PT";
        } else if (languageIndex == 13) {
            language = "ru";
        } else if (languageIndex == 14) {
            language = "zh";
            country = "CN";
        } else if (languageIndex == 15) {
            language = "zh";
            country = "TW";
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The shared resource configuration of this context is changed in place, so every later
        // getString and getCurrentLocale call uses the chosen locale.
        conf.locale = new Locale(language, country);
        res.updateConfiguration(conf, dm);

    }

    public void clickNotAvailableInTutorial(View view) {
        // Click handler for views that are inactive in the tutorial; it only shows a fixed hint
        // toast.
        Toast.makeText(this, "Select a Time frame for the reminder ",
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Thresholds: under 60 s gives seconds, up to 2 h gives minutes, under 48 h gives hours in
     * half steps plus the rounded target time, exactly 48 h gives days, and beyond that the
     * weekday and date, or with showTodayTomorrow the weekday and hour slot. The minute resources
     * are formatted with long values from integer division.
     */
    public String formatButtonLabel(long milliseconds, boolean showTodayTomorrow) {
        String formattedString = null;

        if (milliseconds < 1000 * 60) {
            // 60 seconds
            formattedString = String.format(getString(R.string.main_buttons_seconds), milliseconds / 1000);
        } else if (milliseconds <= 1000 * 60 * 60 * 2.00) {
            // show minutes
            formattedString = String.format(getString(R.string.main_buttons_minutes), milliseconds / (1000 * 60));

        } else if (milliseconds < 172800000) {
            // less than two days: hours in half-hour steps and the slot time
            Calendar calendar = Calendar.getInstance();
            Date nextDate = new Date(System.currentTimeMillis()
                    + milliseconds);
            long newmillis = nextDate.getTime();
            // The target time is rounded to a half hour: minutes 46 and up roll into the next hour
            // with minute 0, and minutes 16 to 45 become 30. So 14:50 becomes 15:00, 14:20 becomes
            // 14:30, and 14:10 becomes 14:00.
            int clcminuteslot = getMinuteSlot(newmillis);
            calendar.setTime(nextDate);
            int clcCurrentminute = calendar.get(Calendar.MINUTE);
            if (clcCurrentminute >= 46) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            calendar.set(Calendar.MINUTE, clcminuteslot);
            Date date = new Date(calendar.getTimeInMillis());

            SimpleDateFormat dateFormatter = new SimpleDateFormat(getTimeFormatPattern(this), getCurrentLocale());
            // Lower-cased, so a 12-hour result reads e.g. "2:30 pm".
            String datePart2 = dateFormatter.format(calendar.getTimeInMillis()).toString().toLowerCase();
            long hours = milliseconds / (1000 * 60 * (long) 60);
            long clcminutes = milliseconds % (1000 * 60 * (long) 60);

            // The remainder within the hour is passed to getMinuteSlot as if it were a timestamp,
            // so its minute field decides the half step: 5 h 20 min gives slot 30 and "5.5H", and
            // 5 h 10 min gives "5.0H".
            clcminutes = getMinuteSlot(clcminutes);
            if (clcminutes == 0) {
                formattedString = String.format("%sH\n", (hours +
                        ".0")) + datePart2;
            } else {
                formattedString = String.format("%sH\n", (hours +
                        ".5")) + datePart2;
            }

        } else if (milliseconds <= 172800000) {
            formattedString = String.format(getString(R.string.main_buttons_days), milliseconds
                    / (86400000));
        } else if (!showTodayTomorrow) {
            // weekday and date
            Date nextDate = new Date(System.currentTimeMillis()
                    + milliseconds);
            // Two lines, weekday then month and day, e.g. "Tue\nMar 5".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("E", getCurrentLocale());
            String datePart = dateFormatter.format(nextDate).toString();
            dateFormatter = new SimpleDateFormat("MMM d", getCurrentLocale());
            String datePart2 = dateFormatter.format(nextDate).toString();
            formattedString = String.format(datePart + "\n"
                    + datePart2);
        }
        else {
            // weekday and the hour slot time

            Calendar calendar = Calendar.getInstance();
            Date nextDate = new Date(System.currentTimeMillis()
                    + milliseconds);
            long newmillis = nextDate.getTime();
            // Uses the target time's hour slot with minute 0, e.g. a target of Fri 16:10 gives
            // "Fri\n17:00", or "Fri\n5:00 pm" in 12-hour mode.
            int hourslot = getHourSlot(newmillis);
            calendar.setTime(nextDate);
            calendar.set(Calendar.HOUR_OF_DAY, hourslot);
            calendar.set(Calendar.MINUTE, 0);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("E", getCurrentLocale());
            String toBeAppended = dateFormatter.format(new Date(calendar.getTimeInMillis())).toString();

            dateFormatter = new SimpleDateFormat(getTimeFormatPattern(this), getCurrentLocale());
            String datePart2 = dateFormatter.format(calendar.getTimeInMillis()).toString();
            datePart2 = datePart2.toLowerCase();
            formattedString = String.format(toBeAppended +
                    "\n" + datePart2);

        }

        return formattedString;

    }

    /**
     * @param ctx - unused
     * @return time pattern based on the 24 hours setting
     */
    public String getTimeFormatPattern(Context ctx) {
        Date date = Calendar.getInstance().getTime();
        // The activity's own 24-hour setting is read, not the ctx argument.
        if (!DateFormat.is24HourFormat(this)) {
            // h is the 1 to 12 hour, so 12:30 in this form reads "12:30 PM".
            return "h:mm a";
        } else {
            return "HH:mm";
        }
    }

    /**
     * Returns only 0 or 30: minutes 16 to 45 give 30, and every other minute, including 15 and 46
     * to 59, gives 0. Adding an hour does not change the minute field, so it has no effect on the
     * result.
     */
    public int getMinuteSlot(long milliseconds) {

        int minuteSlot = 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);

        if (c.get(Calendar.MINUTE) >= 46) {
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        if (c.get(Calendar.MINUTE) <= 0 || c.get(Calendar.MINUTE) > 14) {
            if ((c.get(Calendar.MINUTE) > 15) && (c.get(Calendar.MINUTE) <= 45)) {
                minuteSlot = 30;
            } else if (c.get(Calendar.MINUTE) > 46) {

            }
        }
        return minuteSlot;
    }

    /**
     * Truncates toward zero in the units that formatButtonLabel shows: whole seconds under 60 s,
     * whole minutes up to 2 h, and half hours under 48 h; 48 h and longer are returned unchanged.
     * For example, 3 h 17 min (11,820,000 ms) becomes 10,800,000 ms, which is 3 h.
     */
    public long roundTime(long timemillis) {
        if (timemillis < (1000 * 60)) {
            // 60 seconds
            timemillis = timemillis - (timemillis % 1000);
        } else if ((timemillis <= (1000 * 60 * 60 * 2))) {
            // minutes
            timemillis = timemillis - (timemillis % (60000));
        } else if (timemillis < (1000 * 60 * 60 * 48L)) {
            // 30 minute slots
            timemillis = timemillis - (timemillis % (1000 * 60 * 30L));
        }
        return timemillis;

    }

    /***
     * Get time corresponding to one of the rounding slots:
     * 9:00, 13:00, 17:00 and 20:00.
     *
     * @param milliseconds original time in milliseconds
     * @return the corresponding rounding slot
     */
    int getHourSlot(long milliseconds) {

        int slot = 9;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        // Minutes 30 and up round the hour up first. Hours 1 to 11 give 9, 12 to 15 give 13, 16 to
        // 18 give 17, and 19 to 23 give 20. Hour 0 matches no branch and keeps 9, so 15:40 maps to
        // 17 and 23:30 (rounding to hour 0) maps to 9.
        if (c.get(Calendar.MINUTE) >= 30) {
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        if (c.get(Calendar.HOUR_OF_DAY) <= 0 || c.get(Calendar.HOUR_OF_DAY) > 11) {
            if ((c.get(Calendar.HOUR_OF_DAY) > 11) && (c.get(Calendar.HOUR_OF_DAY) <= 15)) {
                slot = 13;

            } else if ((c.get(Calendar.HOUR_OF_DAY) > 15) && (c.get(Calendar.HOUR_OF_DAY) <= 18)) {
                slot = 17;

            } else if (c.get(Calendar.HOUR_OF_DAY) > 18) {
                slot = 20;

            }
        }
        return slot;

    }

    /**
     * Shows the status bar notification with the reminder counter,
     * if it is enabled.
     */
    void updateStatusNotification() {
        // Does nothing when the setting is off, so an already shown counter notification is not
        // removed here.
        if (reminderStore.isShowNotificationMain()) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widgat);
            Intent selectionIntent = ReminderTimeSelectionActivity.createIntent(this);
            Intent logIntent = RemindersLogActivity.newIntent(this);
            logIntent.putExtra("fromStatusBar", true);
            selectionIntent.setAction(Intent.ACTION_MAIN);
            selectionIntent.putExtra("fromStatusBar", true);
            PendingIntent.getActivity(this, 1, selectionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Opens the reminder log from the notification; FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing PendingIntent with the same request code.
            PendingIntent logPendingIntent = PendingIntent.getActivity(this, 1, logIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            int reminderCount = reminderStore.countDueToday();
            // The badge depends on the count: with 0 the counter is hidden and the plain icon is
            // shown, above 9 the counter is hidden and the 9-plus icon is shown, and from 1 to 9
            // the digit is shown over the plain icon.
            if (reminderCount == 0) {
                views.setViewVisibility(R.id.popup_counter, View.INVISIBLE);
                views.setImageViewResource(R.id.reminders_contact_image_imageview, R.drawable.icon_192_dark);
            } else if (reminderCount > 9) {
                views.setViewVisibility(R.id.popup_counter, View.INVISIBLE);
                views.setImageViewResource(R.id.reminders_contact_image_imageview,
                        R.drawable.icon_clickme_dark_no_v_9_plus);
            } else {
                views.setTextViewText(R.id.popup_counter, String.valueOf(reminderCount));
                views.setImageViewResource(R.id.reminders_contact_image_imageview, R.drawable.icon_clickme_dark_no_v);
                views.setViewVisibility(R.id.popup_counter, View.VISIBLE);
            }
            // Minimum priority and ongoing, so the notification sits quietly in the status bar and
            // cannot be swiped away; the fixed id 100 makes each call replace the previous one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(super.getString(R.string.app_name)).setContent(views).setSmallIcon(R.drawable.icon_192_light).setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent stack declared for the selection screen, so Back from an activity
            // opened through the notification returns within the app.
            stackBuilder.addParentStack(ReminderTimeSelectionActivity.class);
            stackBuilder.addNextIntent(selectionIntent);
            PendingIntent selectionPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // button1 and the add-reminder text both open time selection, and button2 opens the
            // log.
            views.setOnClickPendingIntent(R.id.button1, selectionPendingIntent);
            views.setOnClickPendingIntent(R.id.button2, logPendingIntent);
            views.setOnClickPendingIntent(R.id.add_a_reminder_textview, selectionPendingIntent);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(100, builder.build());
        }
    }

    public long getCalendarId() {
        return reminderStore.getCalendarId();
    }

    public long getSoundId() {
        return reminderStore.getSoundId();
    }

    public long getLanguageIndex() {
        return reminderStore.getLanguageId();
    }

    public long getMessageMode() {
        // Returns the raw stored value, which may be negative; sendMessage treats that as SMS.
        return reminderStore.getMessageAppId();
    }

    protected void openSettings() {
        // Request code 200 is also what the settings menu item uses, so onActivityResult handlers
        // see one code for both entry points.
        startActivityForResult(SettingsActivity.createIntent(this), 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            super.startActivityForResult(SettingsActivity.createIntent(this), 200);
            return true;
        }

        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before a subclass that calls super first inflates its
        // layout, so views and strings resolve in the stored language.
        applyLanguage();
        audioRecorderPlayer = new AudioRecorderPlayer(this);
        audioRecorderPlayer.setPlaybackListener(this);
        // Pushes the id stored through saveCalendarId into CalendarManager's static setting.
        CalendarManager.setCalendarId(getCalendarId());
    }

    public void onSettingsClick(View v) {
        openSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart and unregistration in onStop are paired, so the registration
        // lasts only while the activity is visible.
        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NormeZo.unRegister(this);
    }

    @Override
    public void onPlaybackComplete(AudioRecorderPlayer manager) {
    }

    public void openImage(String imageFile) {

        if (imageFile != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            StringBuffer buff = new StringBuffer();
            buff.append("image/*");
            int startIndex = imageFile.indexOf(".");
            if (startIndex != -1) {
                intent.setDataAndType(
                        Uri.fromFile(new File(imageFile)),
                        buff.toString());

                Log.d("ClickMeBaseActivity",
                        "Launching intent for displaying image: "
                                + intent.toString());

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                    showErrorDialog(
                            getString(R.string.error_no_image_viewer_title),
                            getString(R.string.error_no_image_viewer_message));
                }
            }
        }

    }

    void showShareDialog() {

        // The "never share" choice blocks the dialog permanently. Otherwise the dialog appears
        // only when a next share date has been set (time above 0) and has already passed.
        if (reminderStore.isNeverShareIndicator()) {
            return;
        }
        if (reminderStore.getNextShareDate().getTime() > 0) {
            if (reminderStore.getNextShareDate().getTime() < new Date().getTime()) {
                // Any fragment with the tag "dialog" is removed first, so at most one such prompt
                // is shown, and the transaction is added to the back stack.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                ShareAppFragmentDialog shareDialog = new ShareAppFragmentDialog();
                shareDialog.show(ft, "dialog");
            }
        }

    }

    void showRateDialog() {

        // The "never rate" choice blocks the rate prompt permanently.
        if (reminderStore.isNeverRateIndicator()) {
            return;
        }

        // When the counter that scheduleAlarm increments is exactly 60, the next share date is
        // pushed three months ahead and the rate dialog is shown. Since the counter only grows,
        // this happens on at most one counter value.
        if (reminderStore.getShareCounter() == 60) {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            today.add(Calendar.MONTH, 3);
            Date newDate = new Date(today.getTimeInMillis());
            reminderStore.setNextShareDate(newDate);
        }

        if (reminderStore.getShareCounter() > 0) {

            if (reminderStore.getShareCounter() == 60) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if(prev!=null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                RateAppFragmentDialog rateDialog = new RateAppFragmentDialog();
                rateDialog.show(ft, "dialog");
                return;
            }
        }

        // Apart from the counter case, the rate dialog appears only when a next rate date has been
        // set and has passed, and it replaces any fragment tagged "dialog".
        if(reminderStore.getNextRateDate().getTime() > 0)
        {
            if(reminderStore.getNextRateDate().getTime() < new Date().getTime())
            {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if(prev!=null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                RateAppFragmentDialog rateDialog = new RateAppFragmentDialog();
                rateDialog.show(ft, "dialog");
                return;
            }
        }


    }

}
