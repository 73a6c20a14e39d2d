/*
 * Tests the whole reminder alarm path. A reminder is stored, a boot broadcast arms its alarm, and
 * the alarm fires. The tests then check the services, notification, card activity and notification
 * actions that follow. fire is the shared driver. started, plays and tap run by hand the services
 * Android would start, and lastUpdate reads what the backend received on /reminder/update. Only
 * the tests that need the server start it, so reset stops it only when set. reset also clears the
 * media data-source transform installed by plays so it cannot leak into other tests.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;

import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.SoundUtils;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ReminderDbManager db = new ReminderDbManager(app);
    /**
     * Shadow of the alarm manager, used both to read armed alarms and to fire them.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Stays null in tests that never talk to the backend.
     */
    BackendStandIn server;

    @After
    public void reset() {
        // Undoes the file-descriptor transform that plays installs.
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The same date is used as both due date and original creation date. Callers pass future dates
     * because the boot receiver re-arms only future reminders.
     */
    ReminderDbManager.Reminder reminder(long id, String number, long date) {
        ReminderDbManager.Reminder reminder = new ReminderDbManager.Reminder(number, 0);
        reminder.setReminderId(id);
        reminder.setDate(new Date(date));
        reminder.setOriginalCreationDate(reminder.getDate());
        return reminder;
    }

    /** Stores the reminder, lets a reboot arm its alarm as the app does, then fires that alarm. */
    Notification fire(ReminderDbManager.Reminder reminder) {
        db.addReminder(reminder);
        // The boot broadcast is what makes the app arm alarms for stored reminders, so no alarm
        // call is made directly.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver's work queued on the main looper before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fires the earliest armed alarm, which in these tests is the one just stored.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Lets the alarm receiver finish posting the notification and starting services.
        shadowOf(Looper.getMainLooper()).idle();
        // Notifications are looked up by the reminder id cast to int, so ids here must fit in an
        // int.
        return shadowOf(notifications).getNotification((int) reminder.getReminderId());
    }

    /** The next service started for this class, skipping others. */
    Intent started(Class<?> service) {
        Intent intent;
        do {
            // Pops started services in order, discarding those of other classes. It ends in an
            // exception if the wanted one was never started.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the sound service as Android starts it; true when it plays this raw sound. */
    boolean plays(int raw) {
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Raw sounds are opened by file descriptor. Mapping each one to "raw@" plus its offset
        // gives every raw resource a distinct source name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        Robolectric.buildService(SoundUtils.class, started(SoundUtils.class)).create().startCommand(0, 1);
        // Builds the same "raw@offset" name from the expected resource and compares it with the
        // static SoundUtils.player's source. For example, opt9 and opt4 differ by their start
        // offsets.
        return shadowOf(SoundUtils.player).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(SoundUtils.player).getDataSource().equals(DataSource.toDataSource(
                        "raw@" + app.getResources().openRawResourceFd(raw).getStartOffset()));
    }

    /** Taps one action of the notification and runs the service it starts, as Android would. */
    void tap(Notification shown, int action) throws Exception {
        // Sending the action's PendingIntent only records a service start. The IntentService is
        // then built with that intent and handleIntent runs its work synchronously.
        shown.actions[action].actionIntent.send();
        Robolectric.buildIntentService(DoneReminderService.class, started(DoneReminderService.class)).create().handleIntent();
    }

    JSONObject lastUpdate() throws Exception {
        // Several updates can arrive, for example one per reminder, so the last one received is
        // returned.
        Backend.await(() -> !server.requests("/reminder/update").isEmpty());
        List<BackendStandIn.Received> updates = server.requests("/reminder/update");
        return updates.get(updates.size() - 1).json();
    }

    /** An important contact reminder: ringer forced on, sound 9, notification with three actions, the card. */
    @Test
    public void alarmPlaysSoundPostsNotificationAndOpensTheCard() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode first, so the test can show that an important reminder forces the ringer to
        // normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ReminderDbManager.Reminder reminder = reminder(7, "2125551234", System.currentTimeMillis() + 60000);
        reminder.setDisplayName("Dana Levi");
        reminder.setFreeText("Bring the keys");
        reminder.setImportant(true);
        Notification shown = fire(reminder);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The music stream must also be raised to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(plays(R.raw.opt9));
        assertEquals("Dana Levi", shown.extras.getString(Notification.EXTRA_TITLE));
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text is passed as the failure message. It must contain the number and end with the
        // free text.
        assertTrue(text, text.contains("2125551234") && text.endsWith("Bring the keys"));
        assertNotNull(shown.getLargeIcon());
        // With a phone number there are three actions, in the order Call, Edit, Done.
        assertEquals(3, shown.actions.length);
        assertEquals(app.getString(R.string.call_from_notification), shown.actions[0].title);
        assertEquals(app.getString(R.string.notification_edit), shown.actions[1].title);
        assertEquals(app.getString(R.string.notification_done), shown.actions[2].title);
        // Popups are on by default here, so firing also opens the card with the scheduled flag and
        // the reminder id.
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("is_scheduled", false));
        assertEquals(7, card.getLongExtra("reminder_id", 0));
    }

    /** An ordinary reminder plays the sound chosen in the settings; no Call without a number, no card with popups off. */
    @Test
    public void ordinaryReminderPlaysTheChosenSoundAndHasNoCallWithoutANumber() {
        // The chosen sound id 4 must map to raw opt4 for a non-important reminder.
        db.setSoundId(4);
        // commit writes synchronously, so the receiver already sees popups turned off when the
        // alarm fires.
        app.getSharedPreferences("co.telvanor.settings", 0).edit().putBoolean("co.telvanor.settings.showpopup", false).commit();
        // A null number leaves no Call action, so Edit becomes action 0 and only two actions
        // remain.
        ReminderDbManager.Reminder reminder = reminder(7, null, System.currentTimeMillis() + 60000);
        reminder.setFreeText("Water the plants");
        Notification shown = fire(reminder);

        assertTrue(plays(R.raw.opt4));
        // Without a display name the title falls back to the app name.
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, shown.actions.length);
        assertEquals(app.getString(R.string.notification_edit), shown.actions[0].title);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Edit opens the main screen in edit mode; Call marks the reminder done, closes the card and dials. */
    @Test
    public void notificationEditOpensTheEditorAndCallMarksDoneAndDials() throws Exception {
        server = Backend.start();
        // Call and Done send /reminder/update, which needs a user the server knows.
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        Notification shown = fire(reminder(7, "2125551234", System.currentTimeMillis() + 60000));
        // Drops the card started by fire so the next started activity is the editor.
        shadowOf(app).clearNextStartedActivities();
        // Edit starts an activity directly, so it is sent without tap.
        shown.actions[1].actionIntent.send();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isInEditMode", false));

        // Call runs through DoneReminderService, which completes the reminder, cancels the
        // notification, broadcasts closeActivity and dials.
        tap(shown, 0);
        assertTrue(db.getReminder(7).isCompleted());
        assertNull(shadowOf(notifications).getNotification(7));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("closeActivity", sent.get(sent.size() - 1).getAction());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://2125551234", call.getDataString());
        JSONObject update = lastUpdate();
        assertEquals(7, update.getLong("reminderId"));
        assertTrue(update.getBoolean("completed"));
    }

    /** Done moves a daily reminder on by a day and re-arms it; a one-off one is completed. */
    @Test
    public void notificationDoneMovesARecurringReminderOnAndCompletesAOneOff() throws Exception {
        server = Backend.start();
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        ReminderDbManager.Reminder daily = reminder(7, "2125551234", System.currentTimeMillis() + 60000);
        // Type 1 recurs daily: Done must move the date on by 86400000 ms, one day.
        daily.setType(1);
        // Taken from the stored date before firing, since Done reschedules from that date rather
        // than from now.
        long next = daily.getDate().getTime() + 86400000L;
        tap(fire(daily), 2);
        assertEquals(next, db.getReminder(7).getDate().getTime());
        assertFalse(db.getReminder(7).isCompleted());
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Order matters: closeActivity comes second to last and the list refresh comes last.
        assertEquals("closeActivity", sent.get(sent.size() - 2).getAction());
        assertEquals("co.telvanor.refreshList", sent.get(sent.size() - 1).getAction());
        assertEquals(next, lastUpdate().getLong("date"));

        // Id 8 keeps the default type, so Done completes it instead of moving it.
        tap(fire(reminder(8, "2125551234", System.currentTimeMillis() + 60000)), 2);
        assertTrue(db.getReminder(8).isCompleted());
    }

    /** After a reboot only future, open, non-to-do reminders get their alarm again, and screenshots are watched. */
    @Test
    public void rebootRearmsFutureOpenRemindersOnly() {
        long now = System.currentTimeMillis();
        // Of the four reminders only id 1 qualifies. Id 2 is an hour in the past, id 3 is
        // completed and id 4 is a to-do.
        db.addReminder(reminder(1, "555", now + 3600000));
        db.addReminder(reminder(2, "555", now - 3600000));
        ReminderDbManager.Reminder done = reminder(3, "555", now + 3600000);
        done.setCompleted(true);
        db.addReminder(done);
        ReminderDbManager.Reminder todo = reminder(4, "555", now + 3600000);
        todo.setTodo(true);
        db.addReminder(todo);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(now + 3600000, set.get(0).getTriggerAtMs());
        // The armed alarm's intent must carry reminder id 1 under the receiver's extra key.
        assertEquals(1, shadowOf(set.get(0).operation).getSavedIntent()
                .getLongExtra(ScheduleBroadcastReceiver.reminderIdExtra, 0));
        // The boot broadcast also starts the screenshot service; started skips the other services
        // before it.
        assertNotNull(started(ScreenShotServiceTwo.class));
    }

    /** An image reminder's notification names the attached image before its text. */
    @Test
    public void imageReminderNotificationNamesTheImage() throws Exception {
        ReminderDbManager.Reminder reminder = reminder(7, null, System.currentTimeMillis() + 60000);
        File image = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 60x40 PNG so the image can be decoded when the notification is built.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reminder.setImageUrl(image.getPath());
        reminder.setFreeText("This receipt");
        String text = fire(reminder).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text is the formatted image line, a newline, then the free text.
        assertEquals(app.getString(R.string.notification_text_image, app.getString(R.string.reminder_type_image_title))
                + "\nThis receipt", text);
    }

    /** A reminder whose image file is gone still gets its notification. */
    @Test
    public void reminderWithAMissingImageStillNotifies() {
        ReminderDbManager.Reminder reminder = reminder(7, null, System.currentTimeMillis() + 60000);
        // The file is never created, so decoding the image fails while the notification is built.
        reminder.setImageUrl(new File(app.getFilesDir(), "gone.png").getPath());
        assertNotNull(fire(reminder));
    }
}
