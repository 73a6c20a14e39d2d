/*
 * Keeps reminders in a local SQLite table and reads and writes app settings in one private
 * preferences file. Reminder is the in-memory form of one row: toContentValues turns it into
 * column values, cursorToReminder turns a row back into one, and the location is packed as a JSON
 * string by encodeLocation and read back by parseLocation. Each add, save, update, delete and
 * query method gets its database from the ReminderDbHelper, which builds the table on a fresh
 * install and steps an older schema forward when the database opens. During that upgrade the
 * helper calls back into getAllReminders, updateReminder and a preference setter, passing its own
 * handle down. Each settings accessor opens the preferences file on every call, and every setter
 * writes with commit.
 */
package co.telvanor.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import co.telvanor.R;
import co.telvanor.calendar.CalendarManager;
import co.telvanor.screenshots.ScreenShotServiceTwo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the reminders table through ReminderDbHelper and the "co.telvanor.settings" preferences
 * file. All settings keys below live in that one file.
 */
public class ReminderDbManager {

    /**
     * Tag used by every Log call in this class.
     */
    private static String logTag = "ClickMeDbManager";
    /**
     * Name of the SQLite database file, passed to the helper.
     */
    private static String databaseName = "clickmeDb";
    /**
     * Built once in the constructor. Every database method in this class reaches the table through
     * this helper.
     */
    ReminderDbHelper dbHelper = null;
    /**
     * Kept for the manager's whole life. It opens the preferences file and reads resource
     * defaults.
     */
    Context context = null;

    /**
     * Building the helper does not open the database. SQLiteOpenHelper opens it on the first
     * getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade runs at that
     * point.
     */
    public ReminderDbManager(Context context) {
        this.context = context;
        dbHelper = new ReminderDbHelper(context);
    }

    /**
     * The default is true, so on a fresh install all four list sections (7 days, today, tomorrow,
     * later) read as open until a setter writes false.
     */
    public boolean is7DaysListOpen() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.is_7days_list_open", true);
    }

    /**
     * commit writes to disk before it returns. The boolean it returns is not used by any setter in
     * this class.
     */
    public void set7DaysListOpen(boolean isOpen) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.is_7days_list_open", isOpen).commit();
    }

    public boolean isTodayListOpen() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.is_today_list_open", true);
    }

    public void setTodayListOpen(boolean isOpen) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.is_today_list_open", isOpen).commit();
    }

    public boolean isTomorrowListOpen() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.is_tomorrow_list_open", true);
    }

    public void setTomorrowListOpen(boolean isOpen) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.is_tomorrow_list_open", isOpen).commit();
    }

    public boolean isLaterListOpen() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.is_later_list_open", true);
    }

    public void setLaterListOpen(boolean isOpen) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.is_later_list_open", isOpen).commit();
    }

    /**
     * Reads the stored flag (default true) and also assigns it to the static
     * ScreenShotServiceTwo.isEnabled. Calling this getter therefore updates that service's shared
     * flag, and the value returned is the one just assigned.
     */
    public boolean isLaunchUponScreenshot() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        boolean launchUponScreenshot = sp.getBoolean("co.telvanor.settings.isLaunchUponScreenshot", true);

        return ScreenShotServiceTwo.isEnabled = launchUponScreenshot;
    }

    /**
     * The key starts with "co.telvanor.setting." (no trailing s), and
     * setApplicationUpgradedToMagic uses the same literal, so the two must stay identical. The
     * default is false. onUpgrade sets it to true when the stored schema is older than version 13.
     */
    public boolean isUpgradedToMagic() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        boolean magicActive = sp.getBoolean("co.telvanor.setting.applicationUpgradedToMagic", false);

        return magicActive;
    }

    /**
     * The default is true, unlike isUpgradedToMagic and isMagicAdmin. getAllReminders reads this
     * flag on every call.
     */
    public boolean isMagicActive() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        boolean magicActive = sp.getBoolean("co.telvanor.settings.isMagicActive", true);

        return magicActive;
    }

    /**
     * Read-only here: this class has no setter for the admin key, so it stays false unless written
     * elsewhere.
     */
    public boolean isMagicAdmin() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        boolean magicAdmin = sp.getBoolean("co.telvanor.settings.isMagicAdmin", false);

        return magicAdmin;
    }

    public void setMagicActive(boolean active) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);

        sp.edit().putBoolean("co.telvanor.settings.isMagicActive", active).commit();
    }

    public void setApplicationUpgradedToMagic(boolean upgradedToMagic) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);

        sp.edit().putBoolean("co.telvanor.setting.applicationUpgradedToMagic", upgradedToMagic).commit();
    }

    /**
     * Holds the fields of one reminders row, plus an in-memory Uri. The fields are
     * package-private, so code in the same package can reach them without the accessors. A Date of
     * 0 means unset, because toContentValues writes a date only when its time is above 0.
     */
    public static class Reminder {
        long notificationId = 0;
        long reminderId = 0;
        String phoneNumber;
        String imageUrl;
        String displayName;
        String voiceUrl;
        String calendarEventUri = null;
        /**
         * Epoch 0 means no date. toContentValues skips it, so on insert the date column stays
         * empty and on update it keeps its old value.
         */
        Date date = new Date(0);
        Date creationDate = new Date(0);
        double longitude;
        double latitude;
        double altitude;
        String freeText;
        boolean completed;
        int type;
        boolean isHidden = false;
        boolean isNotified = false;
        boolean isArchived = false;
        boolean isShared = false;
        boolean isSharedAccepted = false;
        boolean isSetToPast = false;
        Date originalCreationDate = new Date(0);
        boolean isTodo = false;
        boolean isImportant = false;
        boolean isMagic = false;
        String magicMessage = "";
        boolean magicPaymentNeeded = false;
        boolean magicApprovalNeeded = false;
        /**
         * Starts at 1, the same value as the column DEFAULT 1 added in the version-11 upgrade
         * step.
         */
        int magicTaskState = 1;
        String magicUserId;
        /**
         * Neither toContentValues nor cursorToReminder touches this field, so it lives only in
         * memory and is null for every reminder read from the table.
         */
        Uri uri;

        /**
         * Phone number and display name start as null and the notification id as 0. The reminder
         * id is still set from the clock by the delegated constructor.
         */
        public Reminder() {
            this(null, 0);
        }

        /**
         * The reminder id is the current time in milliseconds. The table is matched by reminder_id
         * for update, delete and lookup, so this value serves as the row key. Two reminders built
         * in the same millisecond get the same id.
         */
        public Reminder(String phoneNumber, long notificationId) {
            // The display name starts as the phone number. toContentValues writes display_name
            // only when it is non-empty.
            this.displayName = phoneNumber;
            this.phoneNumber = phoneNumber;
            this.notificationId = notificationId;
            imageUrl = null;
            voiceUrl = null;
            freeText = null;
            longitude = latitude = altitude = 0;
            reminderId = System.currentTimeMillis();
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getVoiceUrl() {
            return voiceUrl;
        }

        public void setVoiceUrl(String voiceUrl) {
            this.voiceUrl = voiceUrl;
        }

        public long getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(long notificationId) {
            this.notificationId = notificationId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date d) {
            this.date = d;
        }

        public long getReminderId() {
            return reminderId;
        }

        public void setReminderId(long reminderId) {
            this.reminderId = reminderId;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getAltitude() {
            return altitude;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public String getCalendarEventUri() {
            return calendarEventUri;
        }

        public void setCalendarEventUri(String calendarEventUri) {
            this.calendarEventUri = calendarEventUri;
        }

        public String getFreeText() {
            return freeText;
        }

        public void setFreeText(String freeText) {
            this.freeText = freeText;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isArchived() {
            return isArchived;
        }

        public void setArchived(boolean archived) {
            isArchived = archived;
        }

        public boolean isHidden() {
            return isHidden;
        }

        public void setHidden(boolean hidden) {
            this.isHidden = hidden;
        }

        public boolean isShared() {
            return isShared;
        }

        public void setShared(boolean shared) {
            this.isShared = shared;
        }

        public boolean isSharedAccepted() {
            return isSharedAccepted;
        }

        public void setSharedAccepted(boolean sharedAccepted) {
            this.isSharedAccepted = sharedAccepted;
        }

        public boolean isNotified() {
            return isNotified;
        }

        public void setNotified(boolean notified) {
            isNotified = notified;
        }

        public Date getOriginalCreationDate() {
            return originalCreationDate;
        }

        public void setOriginalCreationDate(Date originalCreationDate) {
            this.originalCreationDate = originalCreationDate;
        }

        public boolean isTodo() {
            return isTodo;
        }

        public void setTodo(boolean isTodo) {
            this.isTodo = isTodo;
        }

        public boolean isImportant() {
            return isImportant;
        }

        public void setImportant(boolean isImportant) {
            this.isImportant = isImportant;
        }

        public boolean isSetToPast() {
            return isSetToPast;
        }

        public void setSetToPast(boolean isSetToPast) {
            this.isSetToPast = isSetToPast;
        }

        /**
         * Any non-zero coordinate counts as a location. A point at exactly (0, 0, 0) reads as
         * having no location, and that is also what parseLocation leaves after malformed JSON.
         */
        public boolean hasLocation() {
            return this.longitude != 0 || this.latitude != 0 || this.altitude != 0;
        }

        /**
         * Both null and the empty string give false.
         */
        public boolean hasPhoneNumber() {
            return this.phoneNumber != null && ! this.phoneNumber.isEmpty();
        }

        /**
         * Magic reminders are tasks for the magic service; like their alarms, which show nothing,
         * they stay out of the device calendar.
         */
        public boolean isCalendarExcluded() {
            return isMagic;
        }

        public boolean isMagic() {
            return isMagic;
        }

        public void setMagic(boolean isMagic) {
            this.isMagic = isMagic;
        }

        public String getMagicMessage() {
            return magicMessage;
        }

        public void setMagicMessage(String magicMessage) {
            this.magicMessage = magicMessage;
        }

        public boolean isMagicPaymentNeeded() {
            return magicPaymentNeeded;
        }

        public void setMagicPaymentNeeded(boolean magicPaymentNeeded) {
            this.magicPaymentNeeded = magicPaymentNeeded;
        }

        public boolean isMagicApprovalNeeded() {
            return magicApprovalNeeded;
        }

        public void setMagicApprovalNeeded(boolean magicApprovalNeeded) {
            this.magicApprovalNeeded = magicApprovalNeeded;
        }

        public int getMagicTaskState() {
            return magicTaskState;
        }

        public void setMagicTaskState(int magicTaskState) {
            this.magicTaskState = magicTaskState;
        }

        public String getMagicUserId() {
            return magicUserId;
        }

        public void setMagicUserId(String magicUserId) {
            this.magicUserId = magicUserId;
        }

        @Override
        public String toString() {
            // Used in the log lines of add, update, delete and save. date.getTime() is called
            // directly, so after setDate(null) this throws a NullPointerException.
            return "Reminder: id = " + reminderId + ", Phone no. = " + phoneNumber +
                    ", notification id = " + notificationId + ", date = " + date.getTime() +
                    ", Calendar Event Uri = " + calendarEventUri +
                    ", free text = " + freeText +
                    ", reminder location (lon,lat,alt): " + longitude + "," + latitude + "," + altitude;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return this.uri;
        }
    }

    /**
     * Columns are found by name, so the cursor needs every column named here. Each query in this
     * class passes a null projection, which selects all columns. Integer flags become booleans by
     * comparing with 0, so any non-zero stored value reads as true. Millisecond longs are wrapped
     * into Date objects.
     */
    private Reminder cursorToReminder(Cursor cursor) {
        Reminder reminder = new Reminder();
        reminder.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        reminder.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        reminder.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        reminder.setVoiceUrl(cursor.getString(cursor.getColumnIndex("voice_url")));
        reminder.setNotificationId(cursor.getLong(cursor.getColumnIndex("notification_id")));
        reminder.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
        reminder.setReminderId(cursor.getLong(cursor.getColumnIndex("reminder_id")));
        reminder.setCalendarEventUri(cursor.getString(cursor.getColumnIndex("calendar_event_uri")));
        reminder.setCompleted(cursor.getInt(cursor.getColumnIndex("was_completed")) != 0);
        reminder.setType(cursor.getInt(cursor.getColumnIndex("type")));
        reminder.setFreeText(cursor.getString(cursor.getColumnIndex("text")));
        reminder.setShared(cursor.getInt(cursor.getColumnIndex("isShared")) != 0);
        reminder.setSharedAccepted(cursor.getInt(cursor.getColumnIndex("isSharedAccepted")) != 0);
        reminder.setOriginalCreationDate(new Date(cursor.getLong(cursor.getColumnIndex("original_creation_date"))));
        reminder.setTodo(cursor.getInt(cursor.getColumnIndex("reminder_is_todo")) != 0);
        reminder.setImportant(cursor.getInt(cursor.getColumnIndex("reminder_is_important")) != 0);
        reminder.setSetToPast(cursor.getInt(cursor.getColumnIndex("reminder_is_set_to_past")) != 0);
        reminder.setMagic(cursor.getInt(cursor.getColumnIndex("reminder_is_magic")) != 0);
        reminder.setMagicMessage(cursor.getString(cursor.getColumnIndex("reminder_magic_message")));
        reminder.setMagicApprovalNeeded(cursor.getInt(cursor.getColumnIndex("reminder_magic_approval_needed")) != 0);
        reminder.setMagicPaymentNeeded(cursor.getInt(cursor.getColumnIndex("reminder_magic_payment_needed")) != 0);
        reminder.setMagicTaskState(cursor.getInt(cursor.getColumnIndex("reminder_magic_task_state")));
        reminder.setMagicUserId(cursor.getString(cursor.getColumnIndex("reminder_magic_user_id")));

        // This column holds the JSON written by encodeLocation. When it is null or empty the
        // coordinates keep the 0 values from the constructor.
        String locationEncoded = cursor.getString(cursor.getColumnIndex("location"));
        parseLocation(reminder, locationEncoded);

        return reminder;
    }

    /**
     * Null or empty input changes nothing. When the JSON is malformed or a key is missing, all
     * three coordinates are reset to 0, even those already set. Example: {"longitude":1.5} sets
     * longitude to 1.5, then getDouble("latitude") throws, and the catch sets all three back to 0.
     */
    private static void parseLocation(Reminder reminder, String locationEncoded) {
        if (locationEncoded != null && locationEncoded.length() != 0) {
            try {
                JSONObject object = new JSONObject(locationEncoded);
                reminder.setLongitude(object.getDouble("longitude"));
                reminder.setLatitude(object.getDouble("latitude"));
                reminder.setAltitude(object.getDouble("altitude"));
            } catch (JSONException e) {
                e.printStackTrace();
                reminder.setLongitude(0);
                reminder.setLatitude(0);
                reminder.setAltitude(0);
            }
        }
    }

    /**
     * Always builds an object with all three keys, even when they are 0, for example
     * {"longitude":0.0,"latitude":0.0,"altitude":0.0}. JSONObject.put throws for NaN or infinite
     * doubles; then the empty string is returned and the caller leaves the location column out.
     */
    private static String encodeLocation(Reminder reminder) {
        String locationEncoded = "";

        try {
            JSONObject object = new JSONObject();
            object.put("longitude", reminder.getLongitude());
            object.put("latitude", reminder.getLatitude());
            object.put("altitude", reminder.getAltitude());
            locationEncoded = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationEncoded;
    }

    /**
     * Leaves out columns whose value is unset (null, empty or 0). An update then keeps the stored
     * values for those columns instead of blanking them. Example: a reminder with notificationId 0
     * passed to updateReminder keeps the row's existing notification_id. voice_url, the magic
     * message and the magic user id are exceptions: they are written even when null, so an update
     * clears them.
     */
    static ContentValues toContentValues(Reminder reminder) {
        ContentValues contents = new ContentValues();
        // Always present. updateReminder removes it again, because there the row is chosen by this
        // id in the WHERE clause.
        contents.put("reminder_id", reminder.getReminderId());

        if (reminder.getPhoneNumber() != null) {
            contents.put("phone_number", reminder.getPhoneNumber());
        }
        if (reminder.getNotificationId() != 0) {
            contents.put("notification_id", reminder.getNotificationId());
        }
        if (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) {
            contents.put("voice_url", reminder.getVoiceUrl());
        } else {
            // The cast picks the put(String, String) overload, so an empty or missing voice URL
            // stores NULL and an update clears any old value.
            contents.put("voice_url", (String) null);
        }
        if (reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0) {
            contents.put("image_url", reminder.getImageUrl());
        }
        if (reminder.getDisplayName() != null && reminder.getDisplayName().length() > 0) {
            contents.put("display_name", reminder.getDisplayName());
        }
        // Skips the Date(0) default and any negative time. On insert the column then stays NULL;
        // on update it keeps the stored date.
        if (reminder.getDate() != null && reminder.getDate().getTime() > 0) {
            contents.put("date", reminder.getDate().getTime());
        }
        if (reminder.getCalendarEventUri() != null) {
            contents.put("calendar_event_uri", reminder.getCalendarEventUri());
        }
        if (reminder.getFreeText() != null) {
            contents.put("text", reminder.getFreeText());
        }

        String locationEncoded = encodeLocation(reminder);
        // encodeLocation returns an empty string only on failure, so the location is normally
        // written every time. A reminder with no coordinates therefore writes zeros over any
        // stored location on update.
        if (locationEncoded != null && ! locationEncoded.isEmpty()) {
            contents.put("location", locationEncoded);
        }
        if (reminder.getOriginalCreationDate() != null && reminder.getOriginalCreationDate().getTime() > 0) {
            contents.put("original_creation_date", reminder.getOriginalCreationDate().getTime());
        }
        // The flag columns are always written as 0 or 1. Rows saved through this method therefore
        // never hold NULL in these columns, and getAllReminders filters on them.
        contents.put("reminder_is_todo", reminder.isTodo() ? 1 : 0);
        contents.put("reminder_is_important", reminder.isImportant() ? 1 : 0);
        contents.put("reminder_is_set_to_past", reminder.isSetToPast() ? 1 : 0);
        contents.put("was_completed", reminder.isCompleted() ? 1 : 0);
        contents.put("isShared", reminder.isShared() ? 1 : 0);
        contents.put("isSharedAccepted", reminder.isSharedAccepted() ? 1 : 0);
        contents.put("type", reminder.getType());

        // The magic columns are written whether or not the reminder is magic. The message and user
        // id go in as they are, null included.
        contents.put("reminder_is_magic", reminder.isMagic() ? 1 : 0);
        contents.put("reminder_magic_message", reminder.getMagicMessage());
        contents.put("reminder_magic_payment_needed", reminder.isMagicPaymentNeeded() ? 1 : 0);
        contents.put("reminder_magic_approval_needed", reminder.isMagicApprovalNeeded() ? 1 : 0);
        contents.put("reminder_magic_task_state", reminder.getMagicTaskState());
        contents.put("reminder_magic_user_id", reminder.getMagicUserId());

        return contents;
    }

    /**
     * Inserts a new row and does not check for an existing reminder_id, so adding the same
     * reminder twice leaves two rows with one id. SQLiteDatabase.insert returns -1 on failure;
     * here that is only logged. The handle stays open.
     */
    public void addReminder(Reminder reminder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contents = toContentValues(reminder);
        long rowId = db.insert("reminders", null, contents);
        Log.d(logTag,"addReminder (rowId = " + rowId + " ): " + contents.toString() + "\n Reminder = " + reminder.toString());
    }

    /**
     * Same as updateReminder with a writable handle, except that this method closes the handle
     * afterwards. The other methods here leave their handle open.
     */
    public void saveReminder(Reminder reminder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        updateReminder(reminder, db);
        db.close();
    }

    /**
     * Changes only rows that already exist. With no row matching the reminder id, update affects 0
     * rows and nothing is inserted. When called from onUpgrade, the upgrade's own handle comes in
     * as db.
     */
    public void updateReminder(Reminder reminder, SQLiteDatabase db) {

        // Sanity check, create database connection if it doesn't exist.
        db = db == null ? dbHelper.getWritableDatabase() : db;

        ContentValues contents = toContentValues(reminder);
        // Keeps the key column untouched. The row is chosen by the reminder id in the WHERE clause
        // instead.
        contents.remove("reminder_id");

        Log.d(logTag, "Updating reminder: " + contents.toString() + "\n Reminder = " + reminder.toString());

        // The id is a long pasted into the WHERE clause, and every row with that reminder_id is
        // updated. The returned count is only logged.
        int numberOfRows = db.update("reminders", contents, "reminder_id=" + reminder.getReminderId(), null);
        Log.d(logTag, "Affected rows: " + numberOfRows);
    }

    /**
     * A non-zero reminder id deletes only the rows with that id; the phone number is used only
     * when the id is 0. Deleting by phone number removes every row with that number, passed as a
     * bound argument. With neither, nothing is deleted and a warning is logged. Both constructors
     * set the id from the clock, so it is 0 only after setReminderId(0).
     */
    public void deleteReminder(Reminder reminder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected = 0;
        String phoneNumber = reminder.getPhoneNumber();
        long reminderId = reminder.getReminderId();
        if (reminderId != 0){
            Log.d(logTag, "Removing reminder by both phone number and reminder id. reminder = " + reminder.toString());
            rowsAffected = db.delete("reminders", "reminder_id=" + reminderId, null);
        } else if (phoneNumber != null && phoneNumber.length() > 0) {
            Log.d(logTag, "Removing reminder by phone number only. reminder = " + reminder.toString());
            rowsAffected = db.delete("reminders", "phone_number=?", new String[] { phoneNumber });
        } else {
            Log.w(logTag, "Can't remove reminder from DB, no phone-number!");
        }
        Log.d(logTag, "Affected rows: " + rowsAffected);
    }

    /**
     * Returns the first row with this reminder_id, or null when there is none. The loop always
     * stops after one row.
     */
    public Reminder getReminder(long reminderId) {
        Reminder reminder = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("reminders", null, "reminder_id=" + reminderId, null, null, null, null);
        while (cursor.moveToNext()) {
            reminder = cursorToReminder(cursor);
            break;
        }
        cursor.close();
        return reminder;
    }

    /**
     * The cutoff is two minutes before now. Example: with now at 1,000,000 ms the cutoff is
     * 880,000 ms, so a reminder dated 879,999 ms is marked past. Every reminder getAllReminders
     * returns is checked, including completed ones and ones already marked past. A match is
     * rewritten in full through updateReminder on the same handle.
     */
    public void expireOldReminders(SQLiteDatabase db) {
        List<Reminder> allReminders = getAllReminders(db);
        // 60 * 1000 * 2 = 120,000 ms, all in int range before being subtracted from the long time.
        long systemTimeBefore2Minutes = System.currentTimeMillis() - (60 * 1000) * 2;
        for (Reminder r : allReminders) {
            if (r.getDate().getTime() < systemTimeBefore2Minutes){
                r.setSetToPast(true);
                updateReminder(r, db);
            }
        }
    }

    public List<Reminder> getAllReminders(SQLiteDatabase db) {

        // Create database connection if it doesn't exist.
        db = db == null ? dbHelper.getReadableDatabase() : db;

        Cursor cursor = null;
        Vector<Reminder> allReminders = new Vector<Reminder>();

        if (! isMagicActive()) {
            // Get completed reminders
            cursor = db.query("reminders", null, "was_completed=1", null, null, null, "date ASC");
            while (cursor.moveToNext()) {
                allReminders.add(cursorToReminder(cursor));
            }
        } else {
            // Get completed reminders
            cursor = db.query("reminders", null, "was_completed=1", null, null, null, "date ASC");
            while (cursor.moveToNext()) {
                allReminders.add(cursorToReminder(cursor));
            }
        }
        cursor.close();

        //------------------------------------------------------
        // Get any uncompleted Todos
        cursor = db.query("reminders", null, "was_completed=0 and reminder_is_magic=0 and reminder_is_todo=1", null, null, null, "date ASC");
        while (cursor.moveToNext()) {
            allReminders.add(cursorToReminder(cursor));
        }
        cursor.close();

        //------------------------------------------------------
        // Get any uncompleted non todos
        cursor = db.query("reminders", null, "was_completed=0 and reminder_is_magic=0 and reminder_is_todo =0", null, null, null, "date DESC");
        while (cursor.moveToNext()) {
            allReminders.add(cursorToReminder(cursor));
        }
        cursor.close();

        //------------------------------------------------------
        // Get any uncompleted Magic tasks
        cursor = db.query("reminders", null, "was_completed=0 and reminder_is_magic=1", null, null, null, "date ASC");
        while (cursor.moveToNext()) {
            allReminders.add(cursorToReminder(cursor));
        }
        cursor.close();

        // Each call builds a new Vector, so callers may change the returned list without affecting
        // other calls.
        return allReminders;
    }

    public int countActiveTodos(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT COUNT(*) from "
                + " reminders where " + "reminder_is_magic=0 and reminder_is_todo=1 and was_completed=0 " + " ;";
        Cursor cursor = db.rawQuery(query, null);
        int numberOfReminders = 0;
        while(cursor.moveToNext()){
            numberOfReminders = cursor.getInt(0);
        }
        cursor.close();
        return numberOfReminders;
    }

    public int countDueToday(){
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT COUNT(*) from "
                + " reminders where " + "date<" + todayEnd.getTime().getTime() + " and reminder_is_todo=0 and was_completed=0 " + " ;";
        Cursor cursor = db.rawQuery(query, null);
        int numberOfReminders = 0;
        while(cursor.moveToNext()){
            numberOfReminders = cursor.getInt(0);
        }
        cursor.close();
        return numberOfReminders;
    }

    /**
     * Touches only was_completed, so the other columns keep their stored values. Returns the
     * number of rows changed, which is 0 when no row has this id.
     */
    public int updateCompleted(long reminderId, boolean completed){
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("was_completed", completed ? 1 : 0);
        return writableDatabase.update("reminders", contentValues, "reminder_id=" + reminderId, null);
    }

    /**
     * An inner class rather than a static one, so onUpgrade can call the manager's
     * getAllReminders, updateReminder and setApplicationUpgradedToMagic.
     */
    class ReminderDbHelper extends SQLiteOpenHelper {

        ReminderDbHelper(Context c) {
            // Version 14 must match the last schema step in onUpgrade. Adding a schema step means
            // raising this number and guarding the step with "oldVersion < newNumber".
            super(c, databaseName, null, 14);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The full schema used on a fresh install. _id is the SQLite row key, but the app
            // finds rows by reminder_id, which has no unique constraint. Apart from
            // reminder_is_set_to_past, the flag columns here have no default, so they are NULL
            // unless an insert supplies them; toContentValues always does.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "reminder_id INTEGER, " +
                    "notification_id INTEGER, " +
                    "phone_number TEXT, " +
                    "display_name TEXT, " +
                    "image_url TEXT, " +
                    "voice_url TEXT, " +
                    "date INTEGER, " +
                    "location TEXT, " +
                    "calendar_event_uri TEXT, " +
                    "was_completed INTEGER, " +
                    "type INTEGER," +
                    "isShared INTEGER," +
                    "isSharedAccepted INTEGER," +
                    "original_creation_date INTEGER," +
                    "text TEXT," +
                    "reminder_is_todo INTEGER, " +
                    "reminder_is_important INTEGER, " +
                    "reminder_is_set_to_past INTEGER DEFAULT 0, " +
                    "reminder_is_magic INTEGER, " +
                    "reminder_magic_message TEXT, " +
                    "reminder_magic_payment_needed INTEGER, " +
                    "reminder_magic_approval_needed INTEGER," +
                    "reminder_magic_task_state INTEGER, " +
                    "reminder_magic_user_id TEXT " +
                    "); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps add up. Each one runs when the stored version is older than its number, so
            // a database at any old version gets every later step in ascending order (the expiry
            // that version 8 brought runs last, once every column exists). New columns
            // must also be added to onCreate, because a fresh install runs onCreate and never
            // onUpgrade.
            if (oldVersion < 4){
                db.execSQL("ALTER TABLE reminders ADD COLUMN isShared INTEGER;");
                // Rows that existed before this step get isSharedAccepted 1, while their isShared
                // stays NULL.
                db.execSQL("ALTER TABLE reminders ADD COLUMN isSharedAccepted INTEGER DEFAULT 1;");
            }
            if (oldVersion < 5){
                db.execSQL("ALTER TABLE reminders ADD COLUMN original_creation_date INTEGER;");
            }
            if (oldVersion < 6){
                // Rows that already exist are no todos, and the lists match them by todo=0.
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_is_todo INTEGER DEFAULT 0;");
            }
            if (oldVersion < 7){
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_is_important INTEGER;");
            }
            if (oldVersion < 8){
                // Existing rows start as not past. The expiry step at the end of onUpgrade then
                // marks the old ones.
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_is_set_to_past INTEGER DEFAULT 0;");
            }
            if (oldVersion < 10) {
                // DEFAULT 0 makes existing rows non-magic, so they match the reminder_is_magic=0
                // filters in getAllReminders and countActiveTodos.
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_is_magic INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_magic_message TEXT;");
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_magic_payment_needed INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_magic_approval_needed INTEGER DEFAULT 0;");
            }
            if (oldVersion < 11) {
                // A default of 1 gives existing rows the same state a new Reminder starts with.
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_magic_task_state INTEGER DEFAULT 1;");
            }
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_magic_user_id TEXT;");
            }
            if (oldVersion < 13) {
                // This step writes a preference rather than the schema, through the outer
                // manager's context. Any database older than version 13 marks the app as upgraded.
                setApplicationUpgradedToMagic(true);
            }
            if (oldVersion < 14) {
                // Neither cursorToReminder nor toContentValues uses this column, so reminders
                // never read or write it.
                db.execSQL("ALTER TABLE reminders ADD COLUMN update_date INTEGER;");
            }
            // Example: a database at version 7 gets steps 8 to 14 and then this expiry. A database
            // at version 9 skips it.
            if (oldVersion < 8) {
                // Marks the reminders of a database from before version 8 as past. It runs after
                // the last step, because getAllReminders and updateReminder read and write every
                // column. It gets onUpgrade's own db handle and passes it down: inside onUpgrade,
                // asking the helper for a database again would call SQLiteOpenHelper recursively,
                // and that throws.
                expireOldReminders(db);
            }
        }
    }

    /**
     * Updates CalendarManager first, then stores the id. getCalendarId reads only the preference
     * and does not push the value back into CalendarManager.
     */
    public void setCalendarId(long calendarId) {
        CalendarManager.setCalendarId(calendarId);
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.calendar_id", calendarId).commit();
    }

    /**
     * Returns 0 when no calendar id was ever stored.
     */
    public long getCalendarId() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getLong("co.telvanor.settings.calendar_id", 0);
    }

    /**
     * Stores the id as given. getSoundId returns 0 until it has been set.
     */
    public void setSoundId(long soundId) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.sound_id", soundId).commit();
    }

    public long getSoundId() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getLong("co.telvanor.settings.sound_id", 0);
    }

    /**
     * Stores the id as given. getMessageAppId returns 0 until it has been set.
     */
    public void setMessageAppId(long messageAppId) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.message_app_id", messageAppId).commit();
    }

    public long getMessageAppId() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getLong("co.telvanor.settings.message_app_id", 0);
    }

    /**
     * detectLanguageId runs on every call, even when a value is stored, because its result is the
     * default argument. Example: with nothing stored on a French device, this returns 7.
     */
    public long getLanguageId() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        long defaultLangId = detectLanguageId();
        return sp.getLong("co.telvanor.settings.language_id", defaultLangId);
    }

    public void setLanguageId(long languageId) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.language_id", languageId).commit();
    }

    /**
     * Compares the lowercased language code with contains, not equals, and the first match wins.
     * English, Hebrew (including Java's legacy code "iw") and any unlisted language give 0.
     * Example: "de" passes the first test, fails "ar" and "cs", and returns 4. The ids 1, 5 and 12
     * are never produced here.
     */
    public int detectLanguageId() {
        int ret = 0;
        String lang = Locale.getDefault().getLanguage();

        // English and Hebrew keep the default id 0
        if (!lang.toLowerCase().contains("en") && !lang.toLowerCase().contains("he")
                && !lang.toLowerCase().contains("iw")) {
            if (lang.toLowerCase().contains("ar")) {
                ret = 2;
            } else if (lang.toLowerCase().contains("cs")) {
                ret = 3;
            } else if (lang.toLowerCase().contains("de")) {
                ret = 4;
            } else if (lang.toLowerCase().contains("es")) {
                ret = 6;
            } else if (lang.toLowerCase().contains("fr")) {
                ret = 7;
            } else if (lang.toLowerCase().contains("it")) {
                ret = 8;
            } else if (lang.toLowerCase().contains("ja")) {
                ret = 9;
            } else if (lang.toLowerCase().contains("pl")) {
                ret = 10;
            } else if (lang.toLowerCase().contains("pt")) {
                ret = 11;
            } else if (lang.toLowerCase().contains("ru")) {
                ret = 13;
            } else if (lang.toLowerCase().contains("zh")) {
                ret = 14;
            }
        }

        return ret;
    }

    /**
     * The default comes from the default_popup_dismiss_min resource multiplied by 1000. Example: a
     * resource value of 5 gives a default of 5000. The key is spelled with "settins", and
     * setPopupTimer uses the same literal.
     */
    public long getPopupTimer() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        long defaultPopupDismissMinutes = this.context.getResources().getInteger(R.integer.default_popup_dismiss_min);
        return sp.getLong("co.telvanor.settins.popupTimer", defaultPopupDismissMinutes * 1000L);
    }

    /**
     * Stores m unchanged, and getPopupTimer returns it as is, without the multiplication applied
     * to the default.
     */
    public void setPopupTimer(long m) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settins.popupTimer", m).commit();
    }

    /**
     * The key literal is shared with setOpenKeyboardOnLaunch and must stay spelled the same. The
     * default is false.
     */
    public boolean isOpenKeyboardOnLaunch() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settins.iOpenKeyboardOnLaunch", false);
    }

    public void setOpenKeyboardOnLaunch(boolean b) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settins.iOpenKeyboardOnLaunch", b).commit();
    }

    /**
     * Read-only here: this class has no setter for this key, so the value is true unless written
     * elsewhere.
     */
    public boolean isShowPopup() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.showpopup", true);
    }


    /**
     * Read-only here, with a default of true. The key uses the "settins" prefix.
     */
    public boolean isShowPopupUponCallEnd() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settins.isShowPopupUponCallEnd", true);
    }


    /**
     * Read-only here, with a default of true. It is kept under a separate key from
     * isShowPopupUponCallEnd.
     */
    public boolean isShowPopupUponOutgoingCallEnd() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", true);
    }


    /**
     * The default is false. setShowNotificationMain writes the same "settins" key.
     */
    public boolean isShowNotificationMain() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settins.isShowNotificationMain", false);
    }

    public void setShowNotificationMain(boolean bool) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settins.isShowNotificationMain", bool).commit();
    }

    /**
     * Read-only here, with a default of true.
     */
    public boolean isSmallIcon() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.smallIcon", true);
    }

    /**
     * The default is true. setVibrateNotification writes the same key.
     */
    public boolean isVibrateNotification() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.message_isVibrateNotification", true);
    }

    public void setVibrateNotification(boolean isVibrateNotification) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.message_isVibrateNotification", isVibrateNotification).commit();
    }

    /**
     * Overwrites the stored count. Incrementing it means calling getShareCounter, adding, and
     * calling this setter.
     */
    public void setShareCounter(long counter) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.share_counter", counter).commit();
    }

    /**
     * Returns 0 until a count has been stored.
     */
    public long getShareCounter() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getLong("co.telvanor.settings.share_counter", 0);
    }

    /**
     * The getters read the settings file on every call, so there is nothing to load ahead.
     */
    public void loadSettings() {
    }

    /**
     * The default is false, so the share indicator shows until this is set to true.
     */
    public void setNeverShareIndicator(boolean b) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.never_share_indicator", b).commit();
    }

    public boolean isNeverShareIndicator() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.never_share_indicator", false);
    }

    /**
     * The default is false, read back by isNeverRateIndicator.
     */
    public void setNeverRateIndicator(boolean b) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putBoolean("co.telvanor.settings.never_rate_indicator", b).commit();
    }

    public boolean isNeverRateIndicator() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("co.telvanor.settings.never_rate_indicator", false);
    }

    /**
     * date.getTime() is called directly, so the date must not be null. It is stored as epoch
     * milliseconds.
     */
    public void setNextShareDate(Date date) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.next_share_date", date.getTime()).commit();
    }

    /**
     * When nothing is stored this returns Date(0), the epoch, which is earlier than any current
     * time.
     */
    public Date getNextShareDate() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        long nextShareDateMsec = sp.getLong("co.telvanor.settings.next_share_date", 0);
        return new Date(nextShareDateMsec);
    }

    /**
     * Same storage as setNextShareDate, under its own key. The date must not be null.
     */
    public void setNextRateDate(Date date) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.next_rate_date", date.getTime()).commit();
    }

    /**
     * Returns Date(0) when unset, like getNextShareDate.
     */
    public Date getNextRateDate() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        long nextRateDateMsec = sp.getLong("co.telvanor.settings.next_rate_date", 0);
        return new Date(nextRateDateMsec);
    }

    /**
     * The default comes from the default_leave_trigger_meters resource. This class has no setter
     * for the key.
     */
    public int getLeaveTriggerMeters() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getInt("co.telvanor.settings.leaveTriggerMeters", context.getResources().getInteger(R.integer.default_leave_trigger_meters));
    }


    /**
     * Read with getInt and a default of 60. This class has no setter for it.
     */
    public int getSnoozeDefault() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getInt("co.telvanor.settings.snoozeDefault", 60);
    }

    /**
     * Stored as a long, with 0 until setCurrentTutorialPage writes a page.
     */
    public long getCurrentTutorialPage() {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        return sp.getLong("co.telvanor.settings.currentTutorialPage", 0);
    }

    public void setCurrentTutorialPage(long page) {
        SharedPreferences sp = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
        sp.edit().putLong("co.telvanor.settings.currentTutorialPage", page).commit();
    }
}
