/*
 * Tests ReminderActivity, the full-screen card an alarm opens. due stores a reminder that is
 * already due. open builds the card from the same view intent the app uses and pumps the main
 * looper until the contact is resolved. slide drags the dialer thumb from its centre into a zone
 * given as fractions of the dialer's width and height. The tests then check the stored reminder,
 * the armed alarm and the started activity. Before each test a contact for 2125551234 is inserted,
 * and every media source is given a 3000 ms duration.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import co.telvanor.reminders.ReminderDbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderCardTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented before use, so the reminders of one test get ids 1001, 1002 and so on, with no
     * clashes inside the test.
     */
    long lastId = 1000;

    @Before
    public void contacts() {
        ComposeReminderTest.contact("Dana Levi", "(212) 555-1234");
        // Duration 3000 ms with no preparation delay. The voice test idles 4 s to play a voice to
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A due reminder in the store, as the alarm finds it. */
    ReminderDbManager.Reminder due(String number, int type) {
        ReminderDbManager.Reminder reminder = new ReminderDbManager.Reminder(number, 0);
        reminder.setReminderId(++lastId);
        reminder.setType(type);
        // One second in the past, so the reminder counts as due. Callers that change fields
        // afterwards must call saveReminder.
        reminder.setDate(new Date(System.currentTimeMillis() - 1000));
        reminder.setOriginalCreationDate(reminder.getDate());
        new ReminderDbManager(app).addReminder(reminder);
        return reminder;
    }

    /** Opens the card the alarm opens and waits until the contact is bound and laid out. */
    static ReminderActivity open(ReminderDbManager.Reminder reminder) throws InterruptedException {
        // setup runs create, start and resume and makes the card visible before the wait below.
        ReminderActivity card = Robolectric.buildActivity(ReminderActivity.class,
                ReminderBaseActivity.getViewIntent(RuntimeEnvironment.getApplication(), reminder, true)).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s of real time. Each pass sleeps 10 ms and then runs the main-looper
        // tasks. The loop ends once the name is bound or the card marks the contact as missing.
        // After the deadline it returns anyway, and the caller's asserts decide.
        while (card.contactInfoName.getText().length() == 0 && !card.contactInfoMissing
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the looper clock 100 ms to run delayed layout tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return card;
    }

    /** Drags the dialer's thumb from its centre to the centre of a zone, given as fractions. */
    static void slide(ReminderActivity card, float x, float y) throws InterruptedException {
        View dialer = card.findViewById(R.id.buttons_dialer_view);
        long down = SystemClock.uptimeMillis();
        // The drag starts at the dialer's centre, in the dialer's own coordinates.
        dialer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                dialer.getWidth() / 2f, dialer.getHeight() / 2f, 0));
        // There is a real 120 ms pause between press and move. The event times themselves are set
        // to down+100 and down+120.
        Thread.sleep(120);
        // Zone centre as fractions. For example, (0.525, 0.125) on a 1080 by 1920 dialer targets x
        // = 567, y = 240.
        float toX = dialer.getWidth() * x;
        float toY = dialer.getHeight() * y;
        dialer.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        dialer.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        // Runs whatever the released zone posts, such as finishing the card.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card shows contact, text, image, voice, recurrence and importance; sliding to snooze puts it off. */
    @Test
    public void cardShowsTheReminderAndSnoozes() throws Exception {
        // Type 1 so the recurrence indicator is shown.
        ReminderDbManager.Reminder reminder = due("2125551234", 1);
        reminder.setDisplayName("Dana Levi");
        reminder.setFreeText("Bring the keys");
        reminder.setImportant(true);
        File image = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reminder.setImageUrl(image.getPath());
        File voice = new File(app.getFilesDir(), "voice.3gp");
        // An empty file is enough, since the shadow player takes its duration from the media info
        // provider.
        voice.createNewFile();
        reminder.setVoiceUrl(voice.getPath());
        // Persists the fields set after due had already stored the reminder.
        new ReminderDbManager(app).saveReminder(reminder);

        ReminderActivity card = open(reminder);
        assertEquals("Dana Levi", card.contactInfoName.getText().toString());
        assertEquals("2125551234", card.contactInfoPhoneNumber.getText().toString());
        assertEquals("Bring the keys", card.reminderFreeText.getText().toString());
        assertEquals(View.VISIBLE, card.imageDisplay.getVisibility());
        assertTrue(card.imageDisplay.getDrawable() != null);
        assertEquals(View.VISIBLE, card.recurrenceIndicationLayout.getVisibility());
        assertTrue(card.recurrenceIndicationText.getText().length() > 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.is_important_indicator).getVisibility());

        card.findViewById(R.id.play_imageview).performClick();
        assertTrue(card.audioRecorderPlayer.isPlaying());

        long before = System.currentTimeMillis();
        // (0.525, 0.125), near the top centre, is the Snooze zone.
        slide(card, 0.525f, 0.125f);
        assertTrue(card.isFinishing());
        long snoozed = new ReminderDbManager(app).getReminder(reminder.getReminderId()).getDate().getTime();
        // Snooze puts the reminder off by one hour, 3600000 ms. The bounds allow for the time the
        // slide took.
        assertTrue(snoozed >= before + 3600000L && snoozed <= System.currentTimeMillis() + 3600000L);
        // The new date must also be the next armed alarm.
        assertEquals(snoozed, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** A text + image card keeps its whole dialer: a Snooze slide where the card draws it (1080x1920) snoozes. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void textAndImageCardSnoozesFromItsDialer() throws Exception {
        ReminderDbManager.Reminder reminder = due(null, 0);
        reminder.setFreeText("This receipt");
        File image = new File(app.getFilesDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reminder.setImageUrl(image.getPath());
        new ReminderDbManager(app).saveReminder(reminder);

        ReminderActivity card = open(reminder);
        long before = System.currentTimeMillis();
        // Touches go to the activity in window coordinates, not to the dialer. Any view drawn over
        // the dialer would therefore receive them, so the snooze shows the dialer is reachable
        // where it is drawn.
        View dialer = card.findViewById(R.id.buttons_dialer_view);
        int[] at = new int[2];
        dialer.getLocationInWindow(at);
        float x = at[0] + dialer.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, at[1] + dialer.getHeight() / 2f, 0));
        Thread.sleep(120);
        // Snooze height: the dialer's top plus an eighth of its height.
        float snooze = at[1] + dialer.getHeight() * 0.125f;
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, snooze, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, snooze, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(card.isFinishing());
        long snoozed = new ReminderDbManager(app).getReminder(reminder.getReminderId()).getDate().getTime();
        assertTrue(snoozed >= before + 3600000L);
        assertEquals(snoozed, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** The message zone writes an SMS, or with the WhatsApp setting opens the contact's WhatsApp chat. */
    static Intent message(ReminderActivity card) throws InterruptedException {
        // (0.725, 0.125) is the message zone, right of Snooze.
        slide(card, 0.725f, 0.125f);
        assertTrue(card.isFinishing());
        return shadowOf(card).getNextStartedActivity();
    }

    /** Cancel moves a recurring reminder on or completes a one-off one; call, message and edit act and close. */
    @Test
    public void dialerZonesActOnTheReminder() throws Exception {
        ReminderDbManager db = new ReminderDbManager(app);
        ReminderDbManager.Reminder daily = due("2125551234", 1);
        // Computed from the stored date before the card acts, since cancel moves it on by one day.
        long next = daily.getDate().getTime() + 86400000L;
        ReminderActivity card = open(daily);
        // (0.125, 0.625), at the left middle, is Cancel. For a daily reminder it moves the date on
        // and leaves the reminder open.
        slide(card, 0.125f, 0.625f);
        assertTrue(card.isFinishing());
        assertEquals(next, db.getReminder(daily.getReminderId()).getDate().getTime());
        assertTrue(!db.getReminder(daily.getReminderId()).isCompleted());

        ReminderDbManager.Reminder once = due(null, 0);
        card = open(once);
        // The same Cancel zone. On a one-off reminder it completes the reminder instead.
        slide(card, 0.15f, 0.625f);
        assertTrue(db.getReminder(once.getReminderId()).isCompleted());

        ReminderDbManager.Reminder call = due("2125551234", 0);
        card = open(call);
        slide(card, 0.195f, 0.215f);
        assertTrue(db.getReminder(call.getReminderId()).isCompleted());
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel://2125551234", dial.getDataString());

        // Message app 1 writes an SMS.
        db.setMessageAppId(1);
        assertEquals("sms:2125551234", message(open(due("2125551234", 0))).getDataString());
        // Message app 0 also falls back to SMS while no WhatsApp package is installed.
        db.setMessageAppId(0);
        assertEquals("sms:2125551234", message(open(due("2125551234", 0))).getDataString());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installs the package the message zone checks for.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        ContentValues chat = new ContentValues();
        chat.put(ContactsContract.Data.CONTACT_ID, 1);
        chat.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        // A WhatsApp profile row for contact 1. parseId keeps its row id, because the chat is
        // opened by that row's data URI.
        chat.put(ContactsContract.Data.DATA1, "12125551234@s.whatsapp.net");
        long row = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, chat));
        assertEquals("content://com.android.contacts/data/" + row, message(open(due("2125551234", 0))).getDataString());

        card = open(due("2125551234", 0));
        // (0.8, 0.625), at the right middle, is Edit. It opens the time selection screen in edit
        // mode.
        slide(card, 0.8f, 0.625f);
        assertTrue(card.isFinishing());
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isInEditMode", false));
    }

    /** A tap beside the card, the back key and the "closeActivity" broadcast each close it. */
    @Test
    public void backgroundBackAndCloseBroadcastCloseTheCard() throws Exception {
        for (int way = 0; way < 3; way++) {
            // Each way gets a fresh card, so one closing cannot count for another.
            ReminderActivity card = open(due("2125551234", 0));
            if (way == 0) {
                card.findViewById(R.id.reminder_background_button).performClick();
            } else if (way == 1) {
                card.onBackPressed();
            } else {
                app.sendBroadcast(new Intent("closeActivity"));
                // The close broadcast is handled only once the main looper runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(card.isFinishing());
        }
    }

    /** A card, or its shared form with share extras, for a reminder deleted meanwhile closes without a crash. */
    @Test
    public void cardOfADeletedReminderCloses() {
        ReminderDbManager.Reminder gone = due("2125551234", 0);
        gone.setFreeText("Bring the keys");
        // Deleted before any card opens, so the card finds no stored reminder when it is created.
        new ReminderDbManager(app).deleteReminder(gone);
        Intent view = ReminderBaseActivity.getViewIntent(app, gone, true);
        assertTrue(Robolectric.buildActivity(ReminderActivity.class, view).create().get().isFinishing());
        // The shared form reuses the view intent's extras plus the share flag and a share date
        // given as a millisecond string.
        Intent shared = new Intent(view).setClass(app, ReminderSharedActivity.class)
                .putExtra("is_sent_from_share", true).putExtra("share_set_date", "" + System.currentTimeMillis());
        assertTrue(Robolectric.buildActivity(ReminderSharedActivity.class, shared).create().get().isFinishing());
    }

    /** A newer card closes the one showing, even after an older card stopped late. */
    @Test
    public void newerCardClosesTheOneShowingAfterAnOldOneStops() throws Exception {
        ActivityController<ReminderActivity> first = Robolectric.buildActivity(ReminderActivity.class,
                ReminderBaseActivity.getViewIntent(app, due("2125551234", 0), true)).setup();
        ReminderActivity second = open(due("2125551234", 0));
        // The older card stops only after the second is showing. That late stop must not make the
        // next card lose track of the second.
        first.pause().stop();
        open(due("2125551234", 0));
        assertTrue(second.isFinishing());
    }

    /** With no image viewer, each tap on the image shows the error, also after the first was dismissed. */
    @Test
    public void imageWithoutViewerShowsTheErrorEachTime() throws Exception {
        ReminderDbManager.Reminder reminder = due(null, 0);
        // The image file is never written; only the path is set.
        reminder.setImageUrl(new File(app.getFilesDir(), "photo.png").getPath());
        new ReminderDbManager(app).saveReminder(reminder);
        ReminderActivity card = open(reminder);
        // With checks on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which the card must turn into an error dialog.
        shadowOf(app).checkActivities(true);
        for (int tap = 0; tap < 2; tap++) {
            card.findViewById(R.id.camera_indicator).performClick();
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            // Dismissing and idling before the second tap checks that the error is shown again,
            // not only the first time.
            shown.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** On a 12-hour clock a daily reminder at half past noon reads 12:30 PM. */
    @Test
    public void noonReadsTwelveOnATwelveHourClock() throws Exception {
        // "12" selects the 12-hour clock.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        ReminderDbManager.Reminder reminder = due(null, 1);
        Calendar noon = Calendar.getInstance();
        // Tomorrow at 12:30 keeps the reminder in the future. On a 12-hour clock it must read
        // 12:30 PM, not 0:30.
        noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 30);
        reminder.setDate(noon.getTime());
        new ReminderDbManager(app).saveReminder(reminder);
        String text = open(reminder).recurrenceIndicationText.getText().toString();
        assertTrue(text, text.endsWith("12:30 PM"));
    }

    /** A card given the next reminder plays that one's voice, after a voice that failed or one played to its end. */
    @Test
    public void cardPlaysTheVoiceOfEachReminderItShows() throws Exception {
        List<DataSource> opened = new ArrayList<>();
        // Records every source the players open, so the last entry is the voice opened most
        // recently.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        String[] voices = new String[3];
        ReminderDbManager.Reminder[] reminders = new ReminderDbManager.Reminder[3];
        for (int i = 0; i < 3; i++) {
            reminders[i] = due("2125551234", 1);
            // Only paths are set. The shadow player needs no real file, since the media info
            // provider answers for any source.
            voices[i] = new File(app.getFilesDir(), "voice" + i + ".3gp").getPath();
            reminders[i].setFreeText("Call back");
            reminders[i].setVoiceUrl(voices[i]);
            new ReminderDbManager(app).saveReminder(reminders[i]);
        }
        // The first voice fails to open, so the first play on the card meets an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voices[0]), new IOException("unreadable"));
        ActivityController<ReminderActivity> card = Robolectric.buildActivity(ReminderActivity.class,
                ReminderBaseActivity.getViewIntent(app, reminders[0], true)).setup();
        card.get().findViewById(R.id.audio_indicator).performClick();
        for (int i = 1; i < 3; i++) {
            // Delivers the next reminder to the same card instance instead of opening a new one.
            card.newIntent(ReminderBaseActivity.getViewIntent(app, reminders[i], true));
            card.get().findViewById(R.id.audio_indicator).performClick();
            assertEquals(DataSource.toDataSource(voices[i]), opened.get(opened.size() - 1));
            // Idles 4 s, past the 3 s duration, so this voice plays to its end before the next
            // reminder arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
    }
}
