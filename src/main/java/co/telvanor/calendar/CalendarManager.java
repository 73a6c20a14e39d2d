/*
 * Mirrors app reminders as events in the device calendar through the CalendarContract provider.
 * buildEventValues turns a reminder into event columns, which addReminder inserts and
 * updateReminder rewrites; removeReminder deletes an event by URI. The target calendar is the
 * static calendarId, shared by all instances. It is 0 until setCalendarId is called, and
 * addReminder inserts nothing while it is 0. getCalendars lists the device's calendars, which can
 * be used to pick that id. Calls to the provider need the platform's calendar permissions.
 */
package co.telvanor.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.util.Log;

import co.telvanor.R;
import co.telvanor.reminders.ReminderDbManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.TimeZone;

public class CalendarManager {

    Context context = null;

    /**
     * getCalendars reads columns by position, so reordering this array changes which values it
     * reads.
     */
    public static final String[] calendarProjection = new String[] {
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.OWNER_ACCOUNT
    };

    /**
     * 0 means no calendar has been chosen; being static, one choice applies across the whole app.
     */
    static long calendarId = 0;

    public CalendarManager(Context context) {

        this.context = context;
    }

    public static void setCalendarId(long value) {
        calendarId = value;
        Log.d("AppCalendarManager", "Current calendar id was set to: " + value);
    }

    public static long getCalendarId() {
        return calendarId;
    }

    /**
     * The title is formatted from the first value present, in this order: display name, phone
     * number, free text, image label, audio label; otherwise the empty-title string is used.
     * Example: a reminder with no display name but a phone number gets that number in its title. A
     * null reminder yields empty values.
     */
    private ContentValues buildEventValues(ReminderDbManager.Reminder reminder) {
        String timezone = TimeZone.getDefault().getID();
        final ContentValues event = new ContentValues();

        if (reminder != null) {
            if (reminder.getDisplayName() != null) {
                event.put(
                        CalendarContract.Events.TITLE,
                        String.format(context.getString(R.string.default_calendar_event_title),
                                reminder.getDisplayName())
                );
            } else if (reminder.hasPhoneNumber()) {
                event.put(
                        CalendarContract.Events.TITLE,
                        String.format(context.getString(R.string.default_calendar_event_title),
                                reminder.getPhoneNumber())
                );
            } else if (reminder.getFreeText() != null) {
                event.put(
                        CalendarContract.Events.TITLE,
                        String.format(context.getString(R.string.default_calendar_event_title),
                                reminder.getFreeText())
                );
            } else if (reminder.getImageUrl() != null) {
                event.put(
                        CalendarContract.Events.TITLE,
                        String.format(context.getString(R.string.default_calendar_event_title),
                                context.getString(R.string.reminder_type_image_title))
                );
            } else if (reminder.getVoiceUrl() != null) {
                event.put(
                        CalendarContract.Events.TITLE,
                        String.format(context.getString(R.string.default_calendar_event_title),
                                context.getString(R.string.reminder_type_audio))
                );
            } else {
                event.put(
                        CalendarContract.Events.TITLE,
                        context.getString(R.string.default_calendar_event_title_empty)
                );
            }

            // The description holds only the free text, even when the title was built from another
            // field.
            if (reminder.getFreeText() != null) {
                event.put(CalendarContract.Events.DESCRIPTION, reminder.getFreeText());
            }

            // Written on every build, so updateReminder also moves the event into whichever
            // calendar is currently selected.
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);

            event.put(CalendarContract.Events.DTSTART, reminder.getDate().getTime());
            // The end is the start plus the configured duration in milliseconds, e.g. 30 minutes
            // gives 1,800,000 ms after the start.
            long defaultEventEndDate = reminder.getDate().getTime() + (
                    context.getResources().getInteger(R.integer.default_calendar_event_duration_minutes) * 60 * 1000L
            );
            event.put(CalendarContract.Events.DTEND, defaultEventEndDate);

            event.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
            // Together with deleting the event's reminder rows in addReminder, this keeps the
            // calendar from raising its own alert.
            event.put(CalendarContract.Events.HAS_ALARM, false);
        }

        return event;
    }

    public long addReminder(ReminderDbManager.Reminder reminder) {
        // Returns 0 both when no calendar is selected and when the reminder is null.
        if (calendarId != 0 && reminder != null) {
            final ContentValues event = buildEventValues(reminder);

            final Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            // The last segment of the inserted URI is the new event's row id, and it is used to
            // select that event's reminder rows.
            long eventId = Long.parseLong(uri.getLastPathSegment());

            // removing default reminder
            context.getContentResolver().delete(
                    CalendarContract.Reminders.CONTENT_URI,
                    CalendarContract.Reminders.EVENT_ID + "=?",
                    new String[]{eventId + ""});

            // The URI is set only on the reminder object passed in; updateReminder and
            // removeReminder later depend on it.
            reminder.setCalendarEventUri(uri.toString());
            return eventId;
        }

        return 0L;
    }

    public void removeReminder(String uri) {
        if (uri != null) {
            // Deletes by the stored event URI; a null URI is ignored.
            context.getContentResolver().delete(Uri.parse(uri), null, null);
            Log.d("AppCalendarManager", "Reminder was removed. uri = " + uri);
        }
    }

    public Collection<CalendarInfo> getCalendars() {
        // Keyed by display name, so of two calendars with the same name only the one read last is
        // kept.
        Hashtable<String, CalendarInfo> calendars = new Hashtable<String, CalendarInfo>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = Calendars.CONTENT_URI;

        try {
            Cursor cur = cr.query(uri, calendarProjection, null, null, null);
            while (cur.moveToNext()) {
                int id = cur.getInt(0);
                String account_name = cur.getString(1);
                String name = cur.getString(2);
                CalendarInfo info = new CalendarInfo(id, name, account_name);
                calendars.put(name, info);
            }
            cur.close();
        } catch (Exception e) {
            Log.d("CM", "Problem getting the list of calendars");
        }

        return calendars.values();
    }

    public static class CalendarInfo {
        int id = 0;
        String displayName;
        String accountName;

        public CalendarInfo(int id, String displayName, String accountName) {
            this.id = id;
            this.displayName = displayName;
            this.accountName = accountName;
        }

        public int getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public void updateReminder(ReminderDbManager.Reminder reminder) {
        try {
            // Reminders that never got an event URI are skipped without any notice.
            if (reminder != null && reminder.getCalendarEventUri() != null) {
                final ContentValues event = buildEventValues(reminder);

                context.getContentResolver().update(Uri.parse(reminder.getCalendarEventUri()), event, null, null);
                Log.d("AppCalendarManager", "Reminder was updated. reminder = " + reminder.toString());
            }
        } catch (Exception e) {
            Log.d("AppCalendarManager", "Problem in creating reminder.");
        }
    }
}
