/*
 * Exercises CalendarManager against a calendar content provider registered under the
 * CalendarContract authority. After two identical calendar rows are inserted, it lists the
 * calendars and chooses one through ReminderDbManager. It then adds, moves and removes a
 * reminder's event, reading the provider row back after each step. The chosen calendar id is
 * static state on CalendarManager, so the after-hook puts it back to 0.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.provider.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarTest {

    @After
    public void noCalendar() {
        // Runs after each test even when an assertion failed, so a calendar chosen here does not
        // carry into later tests in the same run.
        CalendarManager.setCalendarId(0);
    }

    /** A reminder is mirrored into the chosen device calendar, moved with it and removed. */
    @Test
    public void reminderIsMirroredIntoTheChosenCalendar() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        app.getContentResolver().insert(Calendars.CONTENT_URI, calendar);
        // The same values go in twice, yet getCalendars is expected to report one entry, so
        // identical calendar rows are listed once.
        app.getContentResolver().insert(Calendars.CONTENT_URI, calendar);

        CalendarManager manager = new CalendarManager(app);
        Collection<CalendarManager.CalendarInfo> calendars = manager.getCalendars();
        assertEquals(1, calendars.size());
        CalendarManager.CalendarInfo work = calendars.iterator().next();
        assertEquals("Work", work.getDisplayName());
        // The choice is made through the reminder store, yet the event rows below land in this
        // calendar, so CalendarManager reads that choice back.
        new ReminderDbManager(app).setCalendarId(work.getId());

        ReminderDbManager.Reminder reminder = new ReminderDbManager.Reminder("5551234", 0);
        reminder.setFreeText("Bring the keys");
        reminder.setDate(new Date(1900000000000L));
        // addReminder returns the new event's id and also records the event's URI on the reminder;
        // update and removal below find the event through that URI.
        long id = manager.addReminder(reminder);
        Uri event = Uri.parse(reminder.getCalendarEventUri());
        assertEquals(ContentUris.parseId(event), id);
        try (Cursor row = app.getContentResolver().query(event, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(work.getId(), row.getLong(row.getColumnIndex(Events.CALENDAR_ID)));
            assertEquals("Telvanor: 5551234", row.getString(row.getColumnIndex(Events.TITLE)));
            assertEquals("Bring the keys", row.getString(row.getColumnIndex(Events.DESCRIPTION)));
            // The event lasts 15 minutes: 15 × 60000 = 900000 ms past its start.
            assertEquals(1900000000000L + 15 * 60000L, row.getLong(row.getColumnIndex(Events.DTEND)));
            assertEquals(TimeZone.getDefault().getID(), row.getString(row.getColumnIndex(Events.EVENT_TIMEZONE)));
        }

        // One hour later (3600000 ms); the same event URI must then show the new start, so the
        // update rewrites the existing row.
        reminder.setDate(new Date(1900003600000L));
        manager.updateReminder(reminder);
        try (Cursor row = app.getContentResolver().query(event, new String[] {Events.DTSTART}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1900003600000L, row.getLong(0));
        }

        manager.removeReminder(reminder.getCalendarEventUri());
        try (Cursor row = app.getContentResolver().query(event, null, null, null, null)) {
            // After removal the event's URI gives an empty cursor, so moveToFirst is false.
            assertFalse(row.moveToFirst());
        }
    }
}
