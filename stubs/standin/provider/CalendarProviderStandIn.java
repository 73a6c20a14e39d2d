// Stand-in for the device calendar provider, which Robolectric lacks (see the class comment).
package standin.provider;

/**
 * Stand-in, not part of Android: the device calendar (authority com.android.calendar) that
 * CalendarManager reads and writes. It keeps calendars, events and their reminders in memory, with
 * the columns of CalendarContract that the app uses; like the real provider it refuses an event
 * without a calendar, a start or a time zone. A test or the start command registers it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY) and
 * adds a calendar by inserting into CalendarContract.Calendars.CONTENT_URI.
 */
public class CalendarProviderStandIn extends TableProvider {

    @Override
    protected String[] schema() {
        // Any caller can insert a calendar here, where the real provider allows that only through
        // a sync-adapter URI.
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                    + " title TEXT, description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER,"
                    + " eventTimezone TEXT NOT NULL, hasAlarm INTEGER DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " minutes INTEGER, method INTEGER)"
        };
    }
}
