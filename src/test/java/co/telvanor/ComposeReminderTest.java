/*
 * Drives ReminderTimeSelectionActivity, and the screens it opens, the way a user would, then
 * checks what each path stores. Stored results are read back from several places: reminders
 * through ReminderDbManager, alarms from the shadow AlarmManager, events from the calendar
 * provider, and copies from BackendStandIn. Helpers first build the world the screen reads:
 * contacts, calendars, media rows and picture files. The tests then tap, type and answer
 * activities started for a result, idling the main looper after each step so posted work runs.
 * Each such activity is built from its captured intent, and its result is handed back with
 * receiveResult, taking the place of the system's round trip.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.screenshots.ScreenshotObserver;

import com.quatezo.android.audio.AudioRecorderPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.provider.CalendarProviderStandIn;
import standin.provider.ContactsProviderStandIn;
import standin.provider.MediaStoreProviderStandIn;

/** Issue 5: each way of composing a reminder on the main screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ComposeReminderTest {

    /**
     * JUnit builds a new instance for every test, so these fields are rebuilt each time.
     */
    Application app = RuntimeEnvironment.getApplication();
    ReminderDbManager store = new ReminderDbManager(app);
    /**
     * The clickme preferences hold the tutorial flags the tests set and read.
     */
    SharedPreferences clickme = app.getSharedPreferences("clickme", Context.MODE_PRIVATE);
    /**
     * Set only by backendUser; cleanUp stops it when present.
     */
    BackendStandIn server;

    @Before
    public void tutorialSeen() {
        // Marks the main tutorial as seen so it does not cover the screen. The tutorial tests
        // clear this again.
        clickme.edit().putBoolean("isNeedToShowTutorial", false).commit();
        // Every media source reports a 500 ms duration and no preparation delay, so recording and
        // playback can start under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void cleanUp() {
        // Resets the calendar id kept by CalendarManager, so a calendar chosen in one test does
        // not carry into the next.
        CalendarManager.setCalendarId(0);
        if (server != null) {
            server.stop();
        }
    }

    ReminderTimeSelectionActivity open(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(ReminderTimeSelectionActivity.class, intent).setup().get();
    }

    ReminderTimeSelectionActivity open() {
        // ACTION_MAIN with no extras opens the screen for a new reminder.
        return open(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        // Runs every main-looper task that is due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with this id, or else the one showing this text or string resource. */
    static void tap(Activity screen, Object idOrText) {
        // A String is searched for as displayed text, while an Integer is tried first as a view
        // id.
        View view = idOrText instanceof String ? find(screen.getWindow().getDecorView(), (String) idOrText)
                : screen.findViewById((Integer) idOrText);
        // When no view has that id, the same Integer is read as a string resource and searched for
        // as text.
        if (view == null) {
            view = find(screen.getWindow().getDecorView(), screen.getString((Integer) idOrText));
        }
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        // contentEquals compares characters only, so styled text still matches. The search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also guards the cast: a view that is not a group ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.reminder_text)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static ViewGroup filled(ViewGroup group) throws InterruptedException {
        // Polls for up to 500 × 20 ms = 10 s of real time, idling between sleeps so work posted
        // from other threads reaches the view. The group is returned even if it is still empty.
        for (int i = 0; i < 500 && group.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return group;
    }

    ReminderDbManager.Reminder onlySaved() {
        // Fails unless exactly one reminder is stored.
        List<ReminderDbManager.Reminder> saved = store.getAllReminders(null);
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    /** The reminder's one exact alarm is at due. */
    void assertAlarm(long due) {
        // Exactly one alarm may be scheduled. It must trigger at due and be set with an exact
        // window.
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(due, alarms.get(0).getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.get(0).getWindowLengthMs());
    }

    static long at(Calendar day, int hour, int minute) {
        // Changes the given Calendar in place and clears seconds and milliseconds. For example,
        // two days ahead at (14, 0) gives that day at 14:00:00.000.
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** A calendar in the device calendar stand-in, chosen in the settings. */
    static void chooseCalendar() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers CalendarProviderStandIn under the calendar authority, so the app's resolver
        // queries reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // The id parsed from the inserted row's URI becomes the calendar chosen in the app's
        // settings.
        new ReminderDbManager(app).setCalendarId(ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar)));
    }

    long eventStart(ReminderDbManager.Reminder reminder) {
        // The reminder keeps its event URI as a string; only DTSTART is read from that row.
        try (Cursor event = app.getContentResolver().query(Uri.parse(reminder.getCalendarEventUri()),
                new String[] {CalendarContract.Events.DTSTART}, null, null, null)) {
            // Fails if the event row is missing.
            assertTrue(event.moveToFirst());
            return event.getLong(0);
        }
    }

    /** The backend stand-in, and the user the app is. */
    String backendUser() throws IOException {
        server = Backend.start();
        // The new user is created with two empty strings, and the app is signed in under the uid
        // returned.
        String uid = server.addUser("", "");
        UserPrefs.getInstance().setUid(app, uid);
        return uid;
    }

    /** A contact in the phone book stand-in; returns its phone row. */
    static Uri contact(String name, String number) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        ContentValues phone = new ContentValues();
        // The contact row is inserted first. A Data row then points to it by CONTACT_ID with the
        // phone MIME type, which is how the contacts schema links a number to a person.
        phone.put(ContactsContract.Data.CONTACT_ID,
                ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, person)));
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        // The Data row's URI is what a contact picker hands back.
        return app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /** Job 1: a long press opens the button's slider, the value slid to is used; alarm, calendar event, server copy. */
    @Test
    public void longPressSliderChangesTheOffset() throws Exception {
        chooseCalendar();
        String uid = backendUser();
        ReminderTimeSelectionActivity screen = open();
        TextView tenMinutes = (TextView) screen.findViewById(R.id.button1x1);
        // The long press shows the slider instead of saving.
        tenMinutes.performLongClick();
        idle();
        View slider = screen.timeSlider.getView();
        // The 10-minute button's range runs from 5 to 30 minutes.
        assertEquals("5", ((TextView) slider.findViewById(R.id.time_min_textview)).getText().toString());
        assertEquals("30", ((TextView) slider.findViewById(R.id.time_max_textview)).getText().toString());
        ((SeekBar) slider.findViewById(R.id.time_seekBar)).setProgress(15 * 60000);
        // Progress of 15 minutes above the 5-minute floor makes 20 minutes, and the button's label
        // changes to that at once.
        assertEquals(screen.formatButtonLabel(20 * 60000L, true), tenMinutes.getText().toString());

        long before = System.currentTimeMillis();
        tenMinutes.performClick();
        ReminderDbManager.Reminder saved = onlySaved();
        long due = saved.getDate().getTime();
        // Due must lie within 20 minutes after the moments just before and just after the click.
        assertTrue(due >= before + 20 * 60000L && due <= System.currentTimeMillis() + 20 * 60000L);
        assertAlarm(due);
        // The calendar event starts at the same instant as the alarm.
        assertEquals(due, eventStart(saved));
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast begins with Today or Tomorrow, because 20 minutes ahead can cross midnight.
        assertTrue(toast, toast.startsWith(app.getString(R.string.today)) || toast.startsWith(app.getString(R.string.tomorrow)));
        assertTrue(screen.isFinishing());
        // The server keys reminders by the id as a string.
        String id = String.valueOf(saved.getReminderId());
        // Idles until the sync has been answered, and only then compares the stored date.
        Backend.await(() -> server.reminders(uid).containsKey(id));
        assertEquals(due, server.reminders(uid).get(id).getLong("date"));
    }

    /** Job 1: the day and hour picker schedules the chosen day at that hour. */
    @Test
    public void dayAndHourPickerSchedulesThatHour() {
        // button1x3 opens the day-and-hour dialog instead of saving.
        tap(open(), R.id.button1x3);
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        ((CalendarView) picker.findViewById(R.id.calender_view)).setDate(day.getTimeInMillis());
        // In that dialog, button2x3 is expected to schedule 14:00 on the chosen day.
        picker.findViewById(R.id.button2x3).performClick();
        assertEquals(at(day, 14, 0), onlySaved().getDate().getTime());
        assertAlarm(at(day, 14, 0));
    }

    /** Job 1: the repeat picker (weekly) then the time picker give a weekly reminder on that day at that time. */
    @Test
    public void repeatPickerThenTimePickerScheduleAWeeklyReminder() {
        // A string resource id, so tap finds the button by its label.
        tap(open(), R.string.time_selection_repeat);
        Dialog dates = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        ((DatePicker) dates.findViewById(R.id.date_picker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Picks weekly and then done; the time dialog follows.
        dates.findViewById(R.id.weekly_reschedule_button).performClick();
        dates.findViewById(R.id.bt_done).performClick();
        // Idling lets the time dialog, posted after done, exist before getLatestDialog is called.
        idle();
        Dialog times = ShadowDialog.getLatestDialog();
        ((TimePicker) times.findViewById(R.id.time_picker)).setHour(9);
        ((TimePicker) times.findViewById(R.id.time_picker)).setMinute(45);
        times.findViewById(R.id.bt_done).performClick();
        assertEquals(2, onlySaved().getType());
        // The first occurrence is the picked day at 09:45, with seconds cleared.
        assertEquals(at(day, 9, 45), onlySaved().getDate().getTime());
        assertAlarm(at(day, 9, 45));
    }

    /** Job 2: text, important and a contact picked from the phone book are saved; its name and number show. */
    @Test
    public void textImportantAndPickedContactAreSaved() {
        Uri phoneRow = contact("Dana Levi", "0541234567");
        ReminderTimeSelectionActivity screen = open();
        type(screen, "Ask about the flat");
        tap(screen, R.id.important_button);
        tap(screen, R.string.time_selection_contact);
        // The contact picker was started for a result. The test answers it with RESULT_OK and the
        // phone row's URI as data.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(phoneRow));
        // Name and number share one label, on two lines.
        assertEquals("Dana Levi\n0541234567", text(screen, R.id.contact_name_textview));
        // button2x1 saves with its offset, carrying the text, the important flag and the contact.
        tap(screen, R.id.button2x1);
        ReminderDbManager.Reminder saved = onlySaved();
        assertEquals("Ask about the flat", saved.getFreeText());
        assertTrue(saved.isImportant());
        assertEquals("0541234567", saved.getPhoneNumber());
        assertEquals("Dana Levi", saved.getDisplayName());
    }

    /** Job 2: a task has no time; it is counted among the tasks. */
    @Test
    public void taskIsSavedAsTask() {
        ReminderTimeSelectionActivity screen = open();
        type(screen, "Buy milk");
        tap(screen, R.string.time_selection_task);
        assertTrue(onlySaved().isTodo());
        assertEquals("Buy milk", onlySaved().getFreeText());
        // The task is counted among the active tasks.
        assertEquals(1, store.countActiveTodos());
        assertEquals("Task added", ShadowToast.getTextOfLatestToast());
        // Saving a task closes the screen.
        assertTrue(screen.isFinishing());
    }

    /** Job 3: Voice records into the reminder's .3gp file; the indicator plays it, then the card's player. */
    @Test
    public void voiceIsRecordedPlayedBackAndSaved() {
        ReminderTimeSelectionActivity screen = open();
        // The audio path comes from the reminder's id before anything is recorded, so the file
        // name is known in advance.
        String path = AudioRecorderPlayer.getReminderAudioPath(screen, screen.reminder.getReminderId());
        // The Voice button toggles: the first tap starts recording to that path, and the second
        // tap stops it.
        tap(screen, R.string.time_selection_voice);
        assertTrue(screen.audioRecorderPlayer.isRecording());
        assertEquals(path, screen.audioRecorderPlayer.getPath());
        tap(screen, R.string.time_selection_voice);
        assertFalse(screen.audioRecorderPlayer.isRecording());
        // The indicator shows only once a recording exists.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_indicator).getVisibility());
        // The first tap on the indicator plays the recording; the second tap toggles it again
        // before saving.
        tap(screen, R.id.audio_indicator);
        assertTrue(screen.audioRecorderPlayer.isPlaying());
        tap(screen, R.id.audio_indicator);
        type(screen, "Listen");
        tap(screen, R.id.button1x1);
        // The voice field holds the local file path.
        assertEquals(path, onlySaved().getVoiceUrl());

        // getViewIntent builds the card's intent from the saved reminder. The card's own player
        // must then play the same file.
        ReminderActivity card = Robolectric.buildActivity(ReminderActivity.class,
                ReminderBaseActivity.getViewIntent(app, onlySaved(), true)).setup().get();
        idle();
        tap(card, R.id.play_imageview);
        assertTrue(card.audioRecorderPlayer.isPlaying());
        assertEquals(path, card.audioRecorderPlayer.getPath());
    }

    /** A picture on the device: its file, in the media store stand-in as taken at this time. */
    static Uri image(File file, long taken) {
        ContentValues row = new ContentValues();
        // DATA gives the file path and DATE_TAKEN the time in ms. A taken time of 1 makes the
        // picture old, while System.currentTimeMillis() makes it recent.
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    static File picture(File dir, String name) throws IOException {
        // Creates missing directories, since a target such as the screenshot directory may not
        // exist yet.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 × 30 ARGB bitmap written as PNG gives a small image that can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The activity the screen started for a result answers with what a tap on it (or its first thumbnail) gives. */
    static void answer(ReminderTimeSelectionActivity screen, Class<? extends Activity> type, Object button)
            throws InterruptedException {
        // Takes the next intent started for a result and checks which activity it targets.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The answering activity is built from the captured intent, so it gets the same extras.
        Activity answering = Robolectric.buildActivity(type, started.intent).setup().get();
        // With no button given, waits for the grid to fill and taps its first thumbnail.
        if (button == null) {
            filled((ViewGroup) answering.findViewById(R.id.grid_layout)).getChildAt(0)
                    .findViewById(R.id.thumbnail_image).performClick();
        } else {
            tap(answering, button);
        }
        // The answering activity must be finishing, with its result set.
        assertTrue(answering.isFinishing());
        // Its result code and intent are handed to the screen as the system would deliver them.
        shadowOf(screen).receiveResult(started.intent, shadowOf(answering).getResultCode(),
                shadowOf(answering).getResultIntent());
    }

    /** Job 3: a photo taken, a library one and a recent one each go through ImagePreview; an approved one is kept. */
    @Test
    public void picturesAreAttachedOnceApproved() throws Exception {
        // Registers the media provider under MediaStore's authority before anything is inserted
        // into it.
        Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, MediaStore.AUTHORITY);
        Uri inLibrary = image(picture(app.getFilesDir(), "library.png"), 1);
        ReminderTimeSelectionActivity screen = open();
        tap(screen, R.string.time_selection_photo);
        tap(screen, "Take a photo");
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The camera intent names an output file in EXTRA_OUTPUT, and the camera's result carries
        // no data.
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes the picture into cameraFile itself, because the result brings nothing
        // back.
        picture(screen.cameraFile.getParentFile(), screen.cameraFile.getName());
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The result leads to ImagePreview, and Cancel there keeps the image hidden.
        answer(screen, ImagePreview.class, "Cancel");
        assertEquals(View.GONE, screen.findViewById(R.id.reminder_image).getVisibility());

        tap(screen, R.string.time_selection_photo);
        tap(screen, "Photo library");
        ShadowActivity.IntentForResult library = shadowOf(screen).getNextStartedActivityForResult();
        // The library's result carries the media row's URI as its data.
        shadowOf(screen).receiveResult(library.intent, Activity.RESULT_OK,
                new Intent().setData(inLibrary));
        // Use image in the preview makes the picture show.
        answer(screen, ImagePreview.class, "Use image");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminder_image).getVisibility());

        File recent = picture(app.getFilesDir(), "recent.png");
        image(recent, System.currentTimeMillis());
        tap(screen, R.string.time_selection_photo);
        // The gallery's first child holds the recent thumbnails; its first entry is tapped once it
        // has filled.
        filled((ViewGroup) ((ViewGroup) screen.findViewById(R.id.horizontalgallery)).getChildAt(0))
                .getChildAt(0).performClick();
        answer(screen, ImagePreview.class, "Use image");
        tap(screen, R.id.button1x1);
        // The last approved image replaces the earlier ones, and the file's absolute path is
        // stored.
        assertEquals(recent.getAbsolutePath(), onlySaved().getImageUrl());
    }

    /** Job 3: the picker's recent images, loaded again, come in again. */
    @Test
    public void recentImagesLoadAgain() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, MediaStore.AUTHORITY);
        image(picture(app.getFilesDir(), "recent.png"), System.currentTimeMillis());
        ReminderTimeSelectionActivity screen = open();
        tap(screen, R.string.time_selection_photo);
        ViewGroup strip = filled((ViewGroup) ((ViewGroup) screen.findViewById(R.id.horizontalgallery)).getChildAt(0));
        // Reloading adds the one recent picture again, so the strip holds two children.
        screen.photoFragment.reloadGallery();
        // The same 10 s poll as filled, this time waiting for the second child.
        for (int i = 0; i < 500 && strip.getChildCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, strip.getChildCount());
    }

    /** Job 3: createIntentWithAttachment opens the screen with a picture; a screenshot picked replaces it. */
    @Test
    public void attachmentAndPickedScreenshot() throws Exception {
        // The screenshot goes into the directory ScreenshotObserver names, which the screenshot
        // picker reads.
        File shot = picture(ScreenshotObserver.getScreenshotDirectory(), "Screenshot_1.png");
        File attached = picture(app.getFilesDir(), "shot.png");
        // createIntentWithAttachment carries a file path. The screen shows the picture and puts
        // the path on its reminder at once.
        ReminderTimeSelectionActivity screen = open(
                ReminderTimeSelectionActivity.createIntentWithAttachment(app, attached.getAbsolutePath()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reminder_image).getVisibility());
        assertEquals(attached.getAbsolutePath(), screen.reminder.getImageUrl());
        tap(screen, R.string.time_selection_screenshot);
        // null means the first thumbnail in ScreenshotSelectionActivity's grid is picked.
        answer(screen, ScreenshotSelectionActivity.class, null);
        tap(screen, R.id.button1x1);
        // The picked screenshot replaces the attached picture.
        assertEquals(shot.getAbsolutePath(), onlySaved().getImageUrl());
    }

    /** Job 4: editing opens the reminder with its values; saving moves it, its alarm and event, and updates the server. */
    @Test
    public void editMovesTheReminderItsAlarmAndEvent() throws Exception {
        chooseCalendar();
        String uid = backendUser();
        ReminderTimeSelectionActivity screen = open();
        type(screen, "Pay rent");
        tap(screen, R.id.button1x1);
        String id = String.valueOf(onlySaved().getReminderId());
        // Waiting for the first sync keeps it separate from the edit's update request.
        Backend.await(() -> server.reminders(uid).containsKey(id));

        // Reopening by reminder id with isInEditMode loads the stored values into the screen.
        screen = open(ReminderTimeSelectionActivity.createIntentWithReminderId(app, onlySaved().getReminderId())
                .putExtra("isInEditMode", true));
        assertEquals("Pay rent", text(screen, R.id.reminder_text));
        type(screen, "Pay rent today");
        long before = System.currentTimeMillis();
        // button3x1 is expected to put due at least an hour out.
        tap(screen, R.id.button3x1);
        ReminderDbManager.Reminder saved = onlySaved();
        assertEquals("Pay rent today", saved.getFreeText());
        long due = saved.getDate().getTime();
        assertTrue(due >= before + 3600000L);
        assertAlarm(due);
        assertEquals(due, eventStart(saved));
        // optLong gives 0 while the date is absent, so this waits until the update carrying the
        // new due time arrives.
        Backend.await(() -> server.reminders(uid).get(id).optLong("date") == due);
        // The edit reached the server as exactly one request to /reminder/update.
        assertEquals(1, server.requests("/reminder/update").size());
    }

    /**
     * Jobs 5 and 2: the after-call bubble's lastCallPn is the contact; sharing first asks to verify the
     * phone, which returns with should_share; verified, the reminder composed reaches the contact.
     */
    @Test
    public void shareGoesThroughVerificationThenToTheContact() throws Exception {
        backendUser();
        contact("Dana Levi", "0541234567");
        // lastCallPn is the extra the bubble places on this screen's intent. The screen looks that
        // number up in the contacts.
        Intent bubble = new Intent(app, ReminderTimeSelectionActivity.class).putExtra("lastCallPn", "0541234567");
        ReminderTimeSelectionActivity screen = open(bubble);
        assertEquals("Dana Levi\n0541234567", text(screen, R.id.contact_name_textview));
        type(screen, "Dinner at 8");
        // Share is switched on, and the following save starts verification instead.
        tap(screen, R.id.share_button);
        tap(screen, R.id.button1x1);
        Intent register = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The verification screen is opened with isOnlyAuthentication set.
        assertTrue(register.getBooleanExtra("isOnlyAuthentication", false));
        RegisterActivity verification = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        UserPrefs.getInstance().clearSmsAuthNeeded(app); // a good code
        // openReminderTimeSelection starts the main screen again. Opening that intent finishes the
        // share and closes the screen.
        verification.openReminderTimeSelection();
        assertTrue(open(shadowOf(verification).getNextStartedActivity()).isFinishing());

        // Exactly one push message reaches the contact's number, and it contains the reminder's
        // text.
        Backend.await(() -> server.pushMessages("0541234567").size() == 1);
        assertTrue(server.pushMessages("0541234567").get(0).getString("msgToShare").contains("Dinner at 8"));
        assertTrue(onlySaved().isShared());
    }

    /** Job 6: the status-bar counter shows 0, 1-9 and 9+ due reminders; its buttons open this screen and the log. */
    @Test
    public void statusBarCounter() {
        // The main notification has to be on for the counter to be posted.
        store.setShowNotificationMain(true);
        // Three rounds, with 0, 3 and 10 due reminders, each matched to its expected icon.
        int[] icons = {R.drawable.icon_192_dark, R.drawable.icon_clickme_dark_no_v, R.drawable.icon_clickme_dark_no_v_9_plus};
        int[] due = {0, 3, 10};
        for (int i = 0; i < 3; i++) {
            // Adds reminders one hour in the past until the target is reached. Ids of 1000 plus
            // the count keep them distinct, for example 1000, 1001 and 1002 in the three-reminder
            // round.
            while (store.countDueToday() < due[i]) {
                ReminderDbManager.Reminder past = new ReminderDbManager.Reminder();
                past.setReminderId(1000 + store.countDueToday());
                past.setDate(new Date(System.currentTimeMillis() - 3600000L));
                store.addReminder(past);
            }
            // Each round saves a task through the screen, and notification 100 is read after it.
            tap(open(), R.string.time_selection_task);
            View bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(100).contentView.apply(app, null);
            TextView counter = (TextView) bar.findViewById(R.id.popup_counter);
            // Only the 1–9 case shows a number. At 0 and at 9+ the counter is hidden and empty,
            // and the icon alone tells them apart.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, counter.getVisibility());
            assertEquals(i == 1 ? "3" : "", counter.getText().toString());
            // getCreatedFromResId gives the drawable resource the icon was loaded from.
            assertEquals(icons[i], shadowOf(((ImageView) bar.findViewById(R.id.reminders_contact_image_imageview))
                    .getDrawable()).getCreatedFromResId());
        }
        View bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100).contentView.apply(app, null);
        // button1 opens this screen with fromStatusBar set, and button2 opens the reminders log.
        bar.findViewById(R.id.button1).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromStatusBar", false));
        bar.findViewById(R.id.button2).performClick();
        assertEquals(RemindersLogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    static View dialog(Activity screen, int view) {
        // The rate and share prompts are fragments tagged "dialog"; this gives null when none is
        // showing.
        Fragment dialog = screen.getFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : dialog.getView().findViewById(view);
    }

    /** Job 7: at 60 scheduled alarms the resumed screen asks for a rating; 3 stars lead to a feedback e-mail, 5 to the store. */
    @Test
    public void ratePrompt() {
        // A stored counter of 60 makes the screen ask for a rating when it resumes.
        store.setShareCounter(60);
        ReminderTimeSelectionActivity screen = open();
        ((RatingBar) dialog(screen, R.id.rating)).setRating(3);
        // Below the top rating, submitting leads to the feedback box.
        dialog(screen, R.id.rate_submit_button).performClick();
        idle();
        ((EditText) dialog(screen, R.id.feedback_text_box)).setText("More sounds");
        dialog(screen, R.id.bt_send).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body is "Rating = ", then the rating as a float, then the text. For example, 3
        // stars and "More sounds" give "Rating = 3.0 More sounds".
        assertEquals("Rating = 3.0 More sounds", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("ReminderApp FeedBack 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sending feedback sets the never-rate flag.
        assertTrue(store.isNeverRateIndicator());

        // Clears the flag and sets the next prompt date to 1 ms after the epoch, already past, so
        // the prompt shows again.
        store.setNeverRateIndicator(false);
        store.setNextRateDate(new Date(1));
        screen = open();
        ((RatingBar) dialog(screen, R.id.rating)).setRating(5);
        // Five stars go straight to the store page, with no feedback step.
        dialog(screen, R.id.rate_submit_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=co.telvanor",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(store.isNeverRateIndicator());
        // Once never-rate is set, a new screen shows no rating prompt.
        assertNull(dialog(open(), R.id.rating));
    }

    /** Job 7: once the share date has passed the resumed screen offers to share the app; never stops it. */
    @Test
    public void sharePrompt() {
        // A next-share date in the past makes the share prompt show.
        store.setNextShareDate(new Date(1));
        ReminderTimeSelectionActivity screen = open();
        dialog(screen, R.id.share_action_button).performClick();
        // Sharing opens a chooser and moves the next share date into the future.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(store.getNextShareDate().after(new Date()));
        // Never sets its flag. Even with the date past again, no prompt appears.
        dialog(screen, R.id.share_never_button).performClick();
        assertTrue(store.isNeverShareIndicator());
        store.setNextShareDate(new Date(1));
        assertNull(dialog(open(), R.id.share_action_button));
    }

    /** The tutorial pager shows, with a page for each of its pages. */
    static ViewPager tutorial(ReminderTimeSelectionActivity screen, int pages) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.tutorial_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(pages, pager.getAdapter().getCount());
        // For each page, setCurrentItem and an idle let the adapter build it. instantiateItem then
        // returns that page's support Fragment, whose view must exist.
        for (int page = 0; page < pages; page++) {
            pager.setCurrentItem(page);
            idle();
            assertNotNull(((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page)).getView());
        }
        return pager;
    }

    /** Job 8: on first start in Israel the tutorial's 13 pages show; what its pages set is stored. */
    @Test
    public void firstStartTutorialStoresItsSettings() {
        // Clearing clickme drops the tutorial-seen flag set in tutorialSeen, so the tutorial
        // shows.
        clickme.edit().clear().commit();
        SharedPreferences settings = app.getSharedPreferences("co.telvanor.settings", 0);
        // The upgraded flag is set first so the assertion below can see the tutorial clear it.
        settings.edit().putBoolean("co.telvanor.setting.applicationUpgradedToMagic", true).commit();
        // Network country "il" gives the 13-page tutorial; without it there are 12 pages.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("il");
        chooseCalendar();
        ReminderTimeSelectionActivity screen = open();
        ViewPager pager = tutorial(screen, 13);
        assertFalse(settings.getBoolean("co.telvanor.setting.applicationUpgradedToMagic", true));
        // The all-calls box turns outgoing popups off. The call-end box then turns incoming popups
        // on while outgoing stays off.
        pager.findViewById(R.id.settings_popup_on_all_calls_end).performClick();
        assertFalse(settings.getBoolean("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", true));
        pager.findViewById(R.id.settings_popup_on_call_end).performClick();
        assertTrue(settings.getBoolean("co.telvanor.settins.isShowPopupUponCallEnd", false));
        assertFalse(settings.getBoolean("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", true));
        ((EditText) pager.findViewById(R.id.settings_popup_time_edittext)).setText("12");
        // The seconds typed are stored as ms: 12 becomes 12000.
        assertEquals(12000, store.getPopupTimer());

        // Page 10 holds the e-mail account and sound spinners.
        pager.setCurrentItem(10);
        idle();
        ((Spinner) pager.findViewById(R.id.settings_email_accounts_spinner)).setSelection(0);
        ((Spinner) pager.findViewById(R.id.settings_change_sound_spinner)).setSelection(3);
        idle();
        // Choosing account 0 leaves calendar id 0, even though chooseCalendar had set one.
        assertEquals(0, store.getCalendarId());
        assertEquals(3, store.getSoundId());
        // Page 6 holds the finish button. Finishing hides the pager, and a newly opened screen
        // keeps it hidden.
        pager.setCurrentItem(6);
        idle();
        pager.findViewById(R.id.button_finish_tutorial).performClick();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.GONE, open().findViewById(R.id.tutorial_pager).getVisibility());
    }

    /** Job 8: the tutorial's settings keep what the user picks after the custom sound, and its popup boxes agree (issue 27). */
    @Test
    public void tutorialSettingsFollowTheUser() {
        clickme.edit().clear().commit();
        // A sound id stored before the tutorial, which the user's pick has to override.
        store.setSoundId(11);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("il");
        chooseCalendar();
        ViewPager pager = (ViewPager) open().findViewById(R.id.tutorial_pager);
        pager.setCurrentItem(10);
        idle();
        // setSelection(int) in Robolectric also calls the listener itself; a device calls it once.
        ((Spinner) pager.findViewById(R.id.settings_change_sound_spinner)).setSelection(3, false);
        // The user's pick of 3 is kept in place of the stored 11.
        idle();
        assertEquals(3, store.getSoundId());

        // Page 11 holds the three popup boxes.
        pager.setCurrentItem(11);
        idle();
        CheckBox all = pager.findViewById(R.id.settings_popup_on_all_calls_end);
        CheckBox callEnd = pager.findViewById(R.id.settings_popup_on_call_end);
        CheckBox outgoing = pager.findViewById(R.id.settings_popup_on_outgoing_call_end);
        // A click on call-end leaves all unchecked and outgoing checked.
        callEnd.performClick();
        assertFalse(all.isChecked());
        assertTrue(outgoing.isChecked());
        // Outgoing is clicked off and all is clicked on. All then checks every box and stores both
        // settings.
        outgoing.performClick();
        all.performClick();
        assertTrue(all.isChecked() && callEnd.isChecked() && outgoing.isChecked());
        assertTrue(store.isShowPopupUponCallEnd() && store.isShowPopupUponOutgoingCallEnd());
    }

    /** Job 8: elsewhere the tutorial has 12 pages; Settings' run-tutorial (request 200) shows the basics again. */
    @Test
    public void tutorialElsewhereAndAgainFromSettings() throws Exception {
        clickme.edit().clear().commit();
        ReminderTimeSelectionActivity screen = open();
        // Without the country set, the tutorial has 12 pages.
        ViewPager pager = tutorial(screen, 12);
        pager.setCurrentItem(3);
        idle();
        ((EditText) pager.findViewById(R.id.text_reminder)).setText("Water the plants");
        // Text typed on page 3 is written through to the main screen's reminder text.
        assertEquals("Water the plants", text(screen, R.id.reminder_text));
        // Here the finish button is on page 5, against page 6 in the 13-page run.
        pager.setCurrentItem(5);
        idle();
        pager.findViewById(R.id.button_finish_tutorial).performClick();
        assertEquals(View.GONE, pager.getVisibility());

        tap(screen, R.string.time_selection_settings);
        // answer taps run-tutorial in SettingsActivity and hands its result back to the screen.
        answer(screen, SettingsActivity.class, R.id.button_run_tutorial);
        // The rerun has only 6 pages.
        pager = tutorial(screen, 6);
        pager.setCurrentItem(2);
        idle();
        // Page 2's record button starts the screen's own recorder.
        pager.findViewById(R.id.open_record).performClick();
        assertTrue(screen.audioRecorderPlayer.isRecording());
    }

    /** Job 9: the magic composer hands the draft back through createIntent; EXIT=true closes the screen. */
    @Test
    public void magicComposerDraftAndExit() {
        ReminderTimeSelectionActivity screen = open();
        type(screen, "Book a table");
        tap(screen, R.id.important_button);
        // Magic starts ReminderMagicSelectionActivity, which is built from the started intent and
        // shows the draft text.
        tap(screen, R.string.time_selection_magic);
        Activity magic = Robolectric.buildActivity(ReminderMagicSelectionActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Book a table", text(magic, R.id.reminder_magic_text));
        // This tap leads back to the main screen through an intent carrying the draft.
        tap(magic, R.id.time_selection_reminders_text);
        ActivityController<ReminderTimeSelectionActivity> back = Robolectric.buildActivity(
                ReminderTimeSelectionActivity.class, shadowOf(magic).getNextStartedActivity()).setup();
        assertEquals("Book a table", text(back.get(), R.id.reminder_text));
        // The important flag survives the round trip as the button's selected state.
        assertTrue(back.get().findViewById(R.id.important_button).isSelected());
        // A new intent with EXIT true, sent to the running screen, makes it finish.
        back.newIntent(ReminderTimeSelectionActivity.createIntent(app).putExtra("EXIT", true));
        assertTrue(back.get().isFinishing());
    }
}
