/*
 * Drives the settings screen under Robolectric the way a user would: it clicks boxes, picks
 * spinner entries, types into fields and presses back, then reads the results from their readers.
 * Those readers are ReminderDbManager, the notification manager, started services and activities,
 * the static calendar id and the locale. The helpers open, click and pick all end with idle(), so
 * listeners and posted work have run before any assertion. setUp and tearDown bracket every test.
 * They switch spinners to one listener call and give every media source a duration. They also
 * restore the statics that tests change: CalendarManager's calendar id and
 * ScreenShotServiceTwo.isEnabled.
 */
package co.telvanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.QRActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.provider.CalendarProviderStandIn;
import standin.provider.ContactsProviderStandIn;

/** The settings screen stores what the rest of the app reads, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application that every helper and reader in this class works on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the screen, so the assertions read back what the screen
     * stored.
     */
    private final ReminderDbManager db = new ReminderDbManager(app);

    @Before
    public void setUp() {
        // A spinner tells its listener once, after layout, as on a device (Robolectric's default adds a second call).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Every data source gets a 1000 ms duration and a 0 ms preparation delay, so the sound
        // preview can be prepared and started at once, as the sound spinner check expects the
        // STARTED state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Undoes process-wide state so later tests start clean: the spinner property, the static
     * calendar id set by the calendar spinner and ScreenShotServiceTwo.isEnabled set by the
     * screenshot box.
     */
    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        CalendarManager.setCalendarId(0);
        ScreenShotServiceTwo.isEnabled = true;
    }

    /**
     * Runs main-looper tasks due within the next 100 ms of simulated time, not only those due now,
     * so work the screen posts with a short delay also completes.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * setup() takes the screen through create, start, resume and visible. A null intent leaves
     * Robolectric to build a default launch intent.
     */
    static SettingsActivity open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /**
     * performClick runs the view's click listener synchronously; the idle afterwards lets anything
     * the listener posted finish.
     */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * The selection listener fires during the idle, not inside setSelection, so readers are
     * checked only after this returns.
     */
    static void pick(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** Each box is stored under the key its reader uses; the status icon and screenshot capture follow at once. */
    @Test
    public void togglesReachTheirReaders() {
        SettingsActivity settings = open(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The status-bar box flips the stored flag and, in the same click, the notification with
        // id 100: ticking posts it and clearing cancels it.
        click(settings, R.id.settings_statusbar);
        assertTrue(db.isShowNotificationMain());
        assertNotNull(shadowOf(nm).getNotification(100));
        click(settings, R.id.settings_statusbar);
        assertFalse(db.isShowNotificationMain());
        assertNull(shadowOf(nm).getNotification(100));

        // One click each flips every box, so each expected value is the opposite of the box's
        // starting state; the tap box is read back through isSmallIcon.
        click(settings, R.id.settings_checkbox_isvibrate);
        click(settings, R.id.settings_open_keyboard_on_launch);
        click(settings, R.id.settings_checkbox_isshowpopup);
        click(settings, R.id.settings_checkbox_isTap);
        click(settings, R.id.settings_checkbox_ismagicactive);
        click(settings, R.id.settings_checkbox_is_magic_admin);
        assertFalse(db.isVibrateNotification());
        assertTrue(db.isOpenKeyboardOnLaunch());
        assertFalse(db.isShowPopup());
        assertFalse(db.isSmallIcon());
        assertFalse(db.isMagicActive());
        assertTrue(db.isMagicAdmin());

        // Cleared so that the next started service read is the one this click starts.
        shadowOf(app).clearStartedServices();
        // Even clearing the screenshot box starts ScreenShotServiceTwo after storing false, so the
        // service hears of the change through a start request.
        click(settings, R.id.settings_capture_screenshot_checkbox);
        assertFalse(db.isLaunchUponScreenshot());
        assertEquals(ScreenShotServiceTwo.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Ticking it again sets the static isEnabled and starts the service once more; magic stays
        // off, showing this box leaves that flag alone.
        click(settings, R.id.settings_capture_screenshot_checkbox);
        assertTrue(ScreenShotServiceTwo.isEnabled);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertFalse(db.isMagicActive());

        // Clearing both call boxes, then ticking "all", ticks both again; then only outgoing is cleared.
        click(settings, R.id.settings_popup_on_call_end);
        click(settings, R.id.settings_popup_on_outgoing_call_end);
        click(settings, R.id.settings_popup_on_all_calls_end);
        click(settings, R.id.settings_popup_on_outgoing_call_end);
        ((EditText) settings.findViewById(R.id.settings_snooze_defualt_edittext)).setText("15");
        ((EditText) settings.findViewById(R.id.settings_popup_time_edittext)).setText("9");
        // Back saves the two fields and finishes the screen. The snooze value is stored as typed
        // (15). The popup value is multiplied by 1000 (9 becomes 9000). A "saved" toast is shown.
        settings.onBackPressed();

        assertTrue(db.isShowPopupUponCallEnd());
        assertFalse(db.isShowPopupUponOutgoingCallEnd());
        assertEquals(15, db.getSnoozeDefault());
        assertEquals(9000, db.getPopupTimer());
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    /** Calendar, sound (bundled preview and a custom file), language and messaging app reach their readers. */
    @Test
    public void spinnersReachTheirReaders() throws Exception {
        // Registers these provider classes under the real calendar and contacts authorities, so
        // the screen's CalendarContract and ContactsContract queries reach them.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // homeId keeps the id of the first row inserted, "Home"; 0 serves as "not yet set", so the
        // ternary stores only that first id.
        long homeId = 0;
        for (String name : new String[] {"Home", "Work"}) {
            ContentValues cal = new ContentValues();
            cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
            cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            long id = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal));
            homeId = homeId == 0 ? id : homeId;
        }
        SettingsActivity settings = open(null);
        // No sound has been previewed yet, so no player exists.
        assertNull(settings.mediaPlayer);

        // Two calendars give three entries, so one position holds something other than a calendar.
        // Home may sit at 1 or 2 depending on list order, hence the check before picking.
        Spinner calendars = settings.emailAccountsSpinner;
        assertEquals(3, calendars.getCount());
        int home = "Home".equals(calendars.getItemAtPosition(1)) ? 1 : 2;
        // Picking Home stores its row id both in the static CalendarManager id, which tearDown
        // resets, and in the database.
        pick(settings, R.id.settings_email_accounts_spinner, home);
        assertEquals(homeId, CalendarManager.getCalendarId());
        assertEquals(homeId, db.getCalendarId());

        // Position 3 is a bundled sound: its index is stored as the sound id and the preview
        // player is started.
        pick(settings, R.id.settings_change_sound_spinner, 3);
        assertEquals(3, db.getSoundId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(settings.mediaPlayer).getState());

        // A four-byte file in the cache is what the chooser will hand back, so the copy can be
        // checked byte for byte.
        File picked = new File(app.getCacheDir(), "song.mp3");
        Files.write(picked.toPath(), new byte[] {1, 2, 3, 4});
        // Position 11 asks for a custom file. Instead of playing anything, the screen starts a
        // chooser for a result, wrapping a GET_CONTENT intent as EXTRA_INTENT.
        pick(settings, R.id.settings_change_sound_spinner, 11);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning OK with the file's URI stores sound id 11. It also copies the bytes into the
        // app's private "audio" directory under a fixed file name.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(11, db.getSoundId());
        assertArrayEquals(new byte[] {1, 2, 3, 4},
                Files.readAllBytes(new File(app.getDir("audio", 0), "clickme_reminder_audio_file.3gp").toPath()));

        // Language position 4 and messaging position 1 are picked, and back saves them. A main
        // screen built afterwards starts with language "de", so the setting applies to screens
        // that start later.
        pick(settings, R.id.settings_language_spinner, 4);
        pick(settings, R.id.settings_messaging_application_spinner, 1);
        settings.onBackPressed();
        ReminderTimeSelectionActivity main = Robolectric.buildActivity(ReminderTimeSelectionActivity.class).setup().get();
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());

        // The package is installed and a reminder with a phone number is stored. The card's
        // message button is then expected to start an sms: URI for that number.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        ReminderDbManager.Reminder reminder = new ReminderDbManager.Reminder("2125551234", 0);
        reminder.setDate(new Date());
        db.addReminder(reminder);
        ReminderActivity card = Robolectric.buildActivity(ReminderActivity.class,
                ReminderBaseActivity.getViewIntent(app, reminder, true)).setup().get();
        card.onMessageClick();
        assertEquals("sms:2125551234", shadowOf(card).getNextStartedActivity().getDataString());
    }

    /** Terms, privacy, web pages, feedback and invites open what they name; "run tutorial" shows it on the main screen. */
    @Test
    public void buttonsOpenTheirScreens() {
        // Turns the first-run tutorial off, so the pager is hidden at start and its later
        // visibility can only come from the run-tutorial button.
        app.getSharedPreferences("clickme", Context.MODE_PRIVATE).edit()
                .putBoolean("isNeedToShowTutorial", false).commit();
        ReminderTimeSelectionActivity main = Robolectric.buildActivity(ReminderTimeSelectionActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNotEquals(View.VISIBLE, main.tutorialPager.getVisibility());
        // The menu's settings item starts settings for a result with request code 200. The same
        // intent opens settings, so its result can be routed back to the main screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, opened.requestCode);
        SettingsActivity settings = open(opened.intent);

        // Terms and privacy both start TermsActivity; the title it shows tells which button
        // started it.
        for (int id : new int[] {R.id.button_terms, R.id.button_privacy}) {
            click(settings, id);
            TermsActivity terms = Robolectric.buildActivity(TermsActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            assertEquals(app.getString(id == R.id.button_terms ? R.string.terms_title : R.string.privacy_title),
                    ((TextView) terms.findViewById(R.id.terms_title_textview)).getText().toString());
        }
        // Each link button starts a view intent whose data string is the page address.
        click(settings, R.id.button_magic_terms);
        assertEquals("http://www.remindo.example/termsofuse", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, R.id.button_tutorial_video);
        assertEquals("http://www.youtube.com/watch?v=eVdtcfLX6zo", shadowOf(settings).getNextStartedActivity().getDataString());
        // Feedback starts a SEND intent addressed to one fixed recipient.
        click(settings, R.id.button_feedback);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@remindo.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Invites start for a result with the invitation text; an OK result leaves settings open.
        click(settings, R.id.button_app_invites);
        ShadowActivity.IntentForResult invite = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(app.getString(R.string.invitation_message), invite.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(settings).receiveResult(invite.intent, Activity.RESULT_OK, null);
        assertFalse(settings.isFinishing());

        // Run tutorial finishes settings with a result. Handing that code and intent to the main
        // screen under the original request makes the tutorial pager visible.
        click(settings, R.id.button_run_tutorial);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, main.tutorialPager.getVisibility());
    }

    /** The QR button starts the scan with QRActivity; its result is sent to the server for this user. */
    @Test
    public void scannedQrCodeReachesTheServer() throws Exception {
        // Backend.start returns the server the app talks to. stop runs in finally, so the server
        // is closed even when an assertion fails.
        BackendStandIn server = Backend.start();
        try {
            // Registers a user on the server and stores the returned uid in UserPrefs; the sync is
            // done for this user.
            String uid = server.addUser("", "");
            UserPrefs.getInstance().setUid(app, uid);
            SettingsActivity settings = open(null);
            // The web button starts QRActivity for a result.
            click(settings, R.id.button_clickme_web);
            ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(QRActivity.class.getName(), scan.intent.getComponent().getClassName());
            // A scan result with its text and the QR_CODE format makes the screen show a syncing
            // toast and finish.
            shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "web-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            assertEquals("Syncing info", ShadowToast.getTextOfLatestToast());
            assertTrue(settings.isFinishing());
            // The upload is not done by the time the screen finishes, so Backend.await waits until
            // the server lists the code under this uid.
            Backend.await(() -> server.qrCodes(uid).contains("web-42"));
        } finally {
            server.stop();
        }
    }
}
