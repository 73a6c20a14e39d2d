/*
 * Robolectric tests that drive RemindersLogActivity and RemindersMagicLogActivity. Reminders are
 * written into ReminderDbManager first. The tests then check which rows each group shows, which
 * screen a tap starts, and what ticking, deleting, accepting and dismissing do to the store,
 * AlarmManager, the calendar provider and the backend. Helpers build a reminder from a bit mask of
 * kinds and open the list. Because rows are loaded asynchronously, every read goes through await,
 * which runs the main looper and retries a check until it passes five times in a row. Tests that
 * need the backend or a calendar call backendAndCalendar first, and tearDown resets the calendar
 * id and stops the server.
 */
package co.telvanor;

import static co.telvanor.ComposeReminderTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.UserPrefs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.BackendStandIn;

/** Issue 8: the reminders list (RemindersLogActivity) and shared reminders. */
@RunWith(RobolectricTestRunner.class)
public class RemindersLogTest {

    /**
     * One hour in milliseconds, used to place reminders just before or just after the current
     * time.
     */
    static final long HOUR = 3600000L;
    /**
     * The five row containers in screen order. texts reads one of them and row searches all five,
     * so a reminder is found whichever group the current tab puts it in; GROUPS[1] is the Tomorrow
     * group on the Active tab.
     */
    static final int[] GROUPS = {R.id.main_scroll_LinearLayout, R.id.main_scroll_tomorrow_LinearLayout,
            R.id.main_scroll_next_7_days_row, R.id.main_scroll_later, R.id.main_scroll_completed};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context the activities use, so rows added here are the ones
     * the list loads.
     */
    final ReminderDbManager store = new ReminderDbManager(app);
    /**
     * Stays null unless backendAndCalendar ran, which is why tearDown checks it before stopping.
     */
    BackendStandIn server;

    @After
    public void tearDown() {
        // Clears the calendar chosen by ComposeReminderTest.chooseCalendar, so later tests don't
        // mirror reminders into it.
        CalendarManager.setCalendarId(0);
        if (server != null) {
            server.stop();
        }
    }

    /** The backend stand-in with a known user, and a device calendar the app mirrors reminders into. */
    void backendAndCalendar() throws Exception {
        server = Backend.start();
        // Stores the id of the server's new user as the app's uid before any reminder is made, so
        // the app's requests go out under that user.
        UserPrefs.getInstance().setUid(app, server.addUser("", ""));
        ComposeReminderTest.chooseCalendar();
    }

    int calendarEvents() {
        // Counts every row in the calendar provider's events table; try-with-resources closes the
        // cursor even when the count fails.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    ShadowAlarmManager alarms() {
        // Robolectric's shadow of the system AlarmManager; its scheduled alarm list shows which
        // reminders the app has scheduled.
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** Clicks the button with this text in the title area (the tabs or the delete bar). */
    static void clickButton(RemindersLogActivity log, String text) {
        // The tabs and the delete bar are rebuilt asynchronously, so this first waits until a view
        // with this text exists in the title area. It then clicks a fresh lookup, because the view
        // found inside the check is not kept.
        await(() -> assertNotNull(text, find(log.findViewById(R.id.title_main_layout), text)));
        find(log.findViewById(R.id.title_main_layout), text).performClick();
    }

    /**
     * Returns the drawable resource id of the row's selection checkbox, or 0 while the box is not
     * visible. 0 therefore means the list is not in delete mode, and check_box_full means the row
     * is selected.
     */
    static int checkbox(View row) {
        ImageView box = (ImageView) row.findViewById(R.id.reminders_checkbox_imageview);
        return box.getVisibility() != View.VISIBLE ? 0 : shadowOf(box.getDrawable()).getCreatedFromResId();
    }

    /**
     * Bit flags that callers combine with | to describe a reminder for reminder(). For example,
     * MAGIC | TASK_DONE = 12 gives a magic reminder with task state 4.
     */
    static final int DONE = 1, TODO = 2, MAGIC = 4, TASK_DONE = 8, SHARED = 16;

    /** A reminder as the app keeps one; a SHARED one came from someone else and is not accepted yet. */
    static Reminder reminder(long id, String text, long date, int kind) {
        Reminder r = new Reminder();
        r.setReminderId(id);
        r.setFreeText(text);
        r.setDate(new Date(date));
        r.setOriginalCreationDate(new Date(date));
        r.setCompleted((kind & DONE) != 0);
        r.setTodo((kind & TODO) != 0);
        r.setMagic((kind & MAGIC) != 0);
        // Task state 4 for TASK_DONE and 2 otherwise; the MAGIC tab lists state-4 reminders under
        // its DONE header.
        r.setMagicTaskState((kind & TASK_DONE) != 0 ? 4 : 2);
        r.setShared((kind & SHARED) != 0);
        // A reminder that isn't shared counts as accepted. A shared one starts unaccepted, which
        // is what makes its row offer V and X.
        r.setSharedAccepted((kind & SHARED) == 0);
        // Only shared reminders get a phone number. The share screen passes it on as
        // share_origin_user and calls or messages it.
        r.setPhoneNumber((kind & SHARED) != 0 ? "+15550100" : null);
        return r;
    }

    void add(long id, String text, long date, int kind) {
        // Writes straight to the database without scheduling alarms or adding calendar events,
        // unlike insertReminder in the delete test.
        store.addReminder(reminder(id, text, date, kind));
    }

    /** Noon, this many days from today. */
    static long noonIn(int days) {
        Calendar c = Calendar.getInstance();
        // Moves today by this many days and sets the hour to 12 but keeps the current minutes and
        // seconds. noonIn(1) is therefore tomorrow between 12:00 and 12:59, which lands in the
        // Tomorrow group whatever time the test runs.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    RemindersLogActivity open() {
        // setup creates, starts, resumes and shows the activity, which begins loading the list;
        // callers must await before reading rows.
        return Robolectric.buildActivity(RemindersLogActivity.class, RemindersLogActivity.newIntent(app)).setup().get();
    }

    /**
     * The list loads on a worker thread and an AsyncTask: runs the main looper until the check
     * has held for a while, or fails with its last error.
     */
    static void await(Runnable check) {
        // Gives up after ten seconds. The deadline is checked only when the check fails, so a
        // check that keeps passing finishes normally.
        long end = System.currentTimeMillis() + 10000;
        // held counts consecutive passes. Needing five in a row, about 100 ms with the sleeps,
        // catches a check that passes just before a reload clears the rows again.
        for (int held = 0; held < 5; ) {
            // Runs everything queued on the main looper, so results posted back from the loading
            // thread reach the views before the check reads them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                held++;
            } catch (AssertionError | RuntimeException e) {
                // Any failure restarts the count of passes.
                held = 0;
                if (System.currentTimeMillis() > end) {
                    // Rethrows the latest failure, so the test report shows what the check last
                    // saw.
                    throw e;
                }
            }
            try {
                // The pause lets the loading thread make progress between runs of the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the shown rows of a group, in order. */
    static String texts(Activity log, int group) {
        ViewGroup g = (ViewGroup) log.findViewById(group);
        StringBuilder b = new StringBuilder();
        // Skips rows that are GONE or INVISIBLE, so "task 2,task" means exactly two visible rows
        // in that order.
        for (int i = 0; i < g.getChildCount(); i++) {
            View row = g.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                b.append(b.length() > 0 ? "," : "").append(((TextView) row.findViewById(R.id.reminders_text)).getText());
            }
        }
        return b.toString();
    }

    static void assertShown(Activity log, int group, String texts) {
        // Waits until the group shows exactly this comma-joined list of texts; an empty string
        // means no visible rows.
        await(() -> assertEquals(texts, texts(log, group)));
    }

    /** The shown row of a reminder, searched in every group. */
    static View row(Activity log, String text) {
        // Returns the first visible row whose text matches exactly, or null; tests use null to
        // confirm a reminder has left the list.
        for (int id : GROUPS) {
            ViewGroup g = (ViewGroup) log.findViewById(id);
            for (int i = 0; i < g.getChildCount(); i++) {
                View row = g.getChildAt(i);
                if (row.getVisibility() == View.VISIBLE
                        && text.equals(((TextView) row.findViewById(R.id.reminders_text)).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    static View awaitRow(Activity log, String text) {
        await(() -> assertNotNull(text, row(log, text)));
        // Looks the row up again after waiting, because the row seen inside the check is not kept.
        return row(log, text);
    }

    static String text(RemindersLogActivity log, int id) {
        return ((TextView) log.findViewById(id)).getText().toString();
    }

    static void click(Activity log, int id) {
        log.findViewById(id).performClick();
    }

    static void clickThirdTab(RemindersLogActivity log) {
        ((View) log.findViewById(R.id.reminders_completed_textview).getParent()).performClick();
    }

    /** Job 1: after an update from a version 5 app, the reminders it left are listed (issue 27). */
    @Test
    public void remindersOfAnOldVersionStayListed() {
        // Builds a clickmeDb file by hand, at version 5 with that version's reminders table,
        // holding one reminder due tomorrow. The list is then opened over this existing file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("clickmeDb"), null);
        old.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminder_id INTEGER, "
                + "notification_id INTEGER, phone_number TEXT, display_name TEXT, image_url TEXT, voice_url TEXT, "
                + "date INTEGER, location TEXT, calendar_event_uri TEXT, was_completed INTEGER, type INTEGER, "
                + "isShared INTEGER, isSharedAccepted INTEGER, original_creation_date INTEGER, text TEXT)");
        old.execSQL("INSERT INTO reminders (reminder_id, date, was_completed, type, isShared, isSharedAccepted, text) "
                + "VALUES (1, ?, 0, 0, 0, 1, 'Call the bank')", new Object[] {noonIn(1)});
        old.setVersion(5);
        old.close();
        RemindersLogActivity log = open();
        // The list opens on the MAGIC tab, so Active is chosen before the Tomorrow group is read.
        click(log, R.id.reminders_active_textview);
        assertShown(log, GROUPS[1], "Call the bank");
    }

    /** Job 1: the Active, TODO and MAGIC tabs group the reminders; groups stay collapsed as stored. */
    @Test
    public void tabsGroupRemindersAndGroupsStayCollapsed() {
        long now = System.currentTimeMillis();
        add(1, "overdue", now - HOUR, 0);
        add(2, "tomorrow", noonIn(1), 0);
        add(3, "in 4 days", noonIn(4), 0);
        add(4, "in 20 days", noonIn(20), 0);
        add(5, "done", now - 2 * HOUR, DONE);
        add(6, "task", now + HOUR, TODO);
        add(7, "task 2", now + 2 * HOUR, TODO);
        add(8, "buy flowers", now + HOUR, MAGIC);
        add(9, "book table", now + HOUR, MAGIC | TASK_DONE);
        add(10, "call plumber", now + HOUR, MAGIC | DONE);

        // Magic is on by default: the list opens on the MAGIC tab.
        RemindersLogActivity log = open();
        assertEquals("MAGIC", text(log, R.id.reminders_completed_textview));
        // On the MAGIC tab the groups hold the open magic reminder, then the TASK_DONE one under
        // DONE, then the MAGIC | DONE one under CANCELED.
        assertShown(log, R.id.main_scroll_LinearLayout, "buy flowers");
        assertShown(log, R.id.main_scroll_tomorrow_LinearLayout, "book table");
        assertEquals("DONE", text(log, R.id.tomorrow_header));
        assertShown(log, R.id.main_scroll_next_7_days_row, "call plumber");
        assertEquals("CANCELED", text(log, R.id.next_7_days_header));
        assertEquals("2", text(log, R.id.todo_popup_counter));

        click(log, R.id.reminders_active_textview);
        assertShown(log, R.id.main_scroll_LinearLayout, "overdue");
        assertEquals("Tomorrow", text(log, R.id.tomorrow_header));
        assertShown(log, R.id.main_scroll_tomorrow_LinearLayout, "tomorrow");
        assertShown(log, R.id.main_scroll_next_7_days_row, "in 4 days");
        assertShown(log, R.id.main_scroll_later, "in 20 days");
        assertShown(log, R.id.main_scroll_completed, "done");

        click(log, R.id.reminders_todo_textview);
        // Later-due first: task 2 is two hours away and task one hour.
        assertShown(log, R.id.main_scroll_LinearLayout, "task 2,task");

        // The Today and Tomorrow groups are closed, and stay closed on the next opening.
        click(log, R.id.reminders_active_textview);
        assertShown(log, R.id.main_scroll_tomorrow_LinearLayout, "tomorrow");
        // Tapping a header row collapses its group.
        click(log, R.id.collapse_row);
        click(log, R.id.collapse_tomorrow_row);
        assertEquals(View.GONE, log.findViewById(R.id.main_scroll_tomorrow_LinearLayout).getVisibility());
        // Magic is turned off so the new activity opens on the Active tab. The collapsed state it
        // shows must come from storage, not from the first activity.
        store.setMagicActive(false);
        RemindersLogActivity again = open();
        assertShown(again, R.id.main_scroll_next_7_days_row, "in 4 days");
        assertEquals("Completed", text(again, R.id.reminders_completed_textview));
        assertEquals(View.GONE, again.findViewById(R.id.main_scroll_LinearLayout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.main_scroll_tomorrow_LinearLayout).getVisibility());
        // The header row stays visible while its group is hidden, so it can be tapped to expand
        // the group again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.collapse_tomorrow_row).getVisibility());
        click(again, R.id.collapse_row);
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_scroll_LinearLayout).getVisibility());
        assertShown(again, R.id.main_scroll_LinearLayout, "overdue");

        // Without magic the third tab lists the completed reminders.
        clickThirdTab(again);
        // Without magic the third tab's rows appear in the first group.
        assertShown(again, R.id.main_scroll_LinearLayout, "done");
    }

    /** Job 2: a tap on a row opens its card, the share screen or the magic chat. */
    @Test
    public void rowOpensItsScreen() {
        long now = System.currentTimeMillis();
        add(21, "pay rent", now + HOUR, 0);
        add(22, "from a friend", now + 2 * HOUR, SHARED);
        add(23, "buy flowers", now + HOUR, MAGIC);

        RemindersLogActivity log = open();
        // The list opens on the MAGIC tab, so the magic row is the first one tapped.
        awaitRow(log, "buy flowers").performClick();
        Intent magic = shadowOf(log).getNextStartedActivity();
        assertEquals(ReminderMagicActivity.class.getName(), magic.getComponent().getClassName());
        // The chat gets the id as reminder_id and is_from_log_screen set to true.
        assertEquals(23, magic.getLongExtra("reminder_id", 0));
        assertTrue(magic.getBooleanExtra("is_from_log_screen", false));

        click(log, R.id.reminders_active_textview);
        awaitRow(log, "pay rent").performClick();
        Intent card = shadowOf(log).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(21, card.getLongExtra("reminder_id", 0));
        assertTrue(card.getBooleanExtra("is_from_log_screen", false));
        // Builds the card from the exact started intent, to show that the id resolves to the
        // stored reminder's text.
        ReminderActivity shown = Robolectric.buildActivity(ReminderActivity.class, card).setup().get();
        assertEquals("pay rent", ((TextView) shown.findViewById(R.id.reminder_freetext)).getText().toString());

        // The shared row is still unaccepted, so a tap starts ShareAcceptActivity instead of the
        // card. No await is needed because the Active rows are already loaded.
        row(log, "from a friend").performClick();
        Intent share = shadowOf(log).getNextStartedActivity();
        assertEquals(ShareAcceptActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(22, share.getLongExtra("reminder_id", 0));
        assertEquals("+15550100", share.getStringExtra("share_origin_user"));
        // The date travels as a string of milliseconds, for example now + 7200000 for this
        // reminder.
        assertEquals(String.valueOf(now + 2 * HOUR), share.getStringExtra("share_set_date"));
        assertTrue(share.getBooleanExtra("is_sent_from_share", false));
        assertFalse(share.hasExtra("is_from_log_screen"));
    }

    /** Issue 15: a reminder saved on the main screen is the user's own: its row opens its card, not the share screen. */
    @Test
    public void ownReminderOpensItsCard() {
        app.getSharedPreferences("clickme", 0).edit().putBoolean("isNeedToShowTutorial", false).commit();
        ReminderTimeSelectionActivity main = Robolectric.buildActivity(ReminderTimeSelectionActivity.class).setup().get();
        // Types text and taps a time button, so the reminder is saved through the main screen's
        // own path rather than through add().
        ComposeReminderTest.type(main, "Pay electricity bill");
        ComposeReminderTest.tap(main, R.id.button1x1);

        // Magic is turned off so the list opens on the Active tab, where this reminder is shown.
        store.setMagicActive(false);
        RemindersLogActivity log = open();
        awaitRow(log, "Pay electricity bill").performClick();
        assertEquals(ReminderActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: ticking a task marks it done; the TODO list shows it done and the badge drops. */
    @Test
    public void tickingATaskMarksItDone() {
        add(31, "water plants", System.currentTimeMillis() + HOUR, TODO);

        RemindersLogActivity log = open();
        click(log, R.id.reminders_todo_textview);
        assertEquals("1", text(log, R.id.todo_popup_counter));
        // Taps the row's completed indicator, not the row itself, which would open the card.
        awaitRow(log, "water plants").findViewById(R.id.reminders_todo_completed_indicator).performClick();

        // The store is read right after the click, so completion is written at once; only the
        // row's redraw is awaited.
        assertTrue(store.getReminder(31).isCompleted());
        await(() -> {
            View row = row(log, "water plants");
            assertNotNull(row);
            TextView text = (TextView) row.findViewById(R.id.reminders_text);
            assertTrue((text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            assertEquals(R.drawable.check_box_full, shadowOf(((ImageView) row.findViewById(
                    R.id.reminders_todo_completed_indicator)).getDrawable()).getCreatedFromResId());
        });
        // With no open tasks left, the badge becomes INVISIBLE.
        assertEquals(View.INVISIBLE, log.findViewById(R.id.todo_badge_layout).getVisibility());
    }

    /** Job 6: DoneReminderService's refresh broadcast reloads the list; Settings and Try Magic open their screens. */
    @Test
    public void refreshBroadcastReloadsAndButtonsOpenScreens() {
        store.setMagicActive(false);
        add(41, "feed cat", System.currentTimeMillis() + HOUR, 0);
        RemindersLogActivity log = open();
        awaitRow(log, "feed cat");

        // Starts DoneReminderService directly with the reminderID and Action extras. The already
        // open list must reload from the service's broadcast, with no call on the activity.
        Intent done = new Intent(app, DoneReminderService.class).putExtra("reminderID", 41L).putExtra("Action", "Done");
        Robolectric.buildService(DoneReminderService.class, done).create().startCommand(0, 1);
        await(() -> assertNull(row(log, "feed cat")));
        // With its only reminder gone, the list shows its empty layout.
        assertEquals(View.VISIBLE, log.findViewById(R.id.no_reminder_layout).getVisibility());

        click(log, R.id.settings_button);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());

        store.setMagicActive(true);
        RemindersLogActivity magicLog = open();
        // A list opened with magic on but no magic reminders shows no_magic_reminder_layout.
        await(() -> assertEquals(View.VISIBLE, magicLog.findViewById(R.id.no_magic_reminder_layout).getVisibility()));
        click(magicLog, R.id.try_magic);
        assertEquals(ReminderMagicSelectionActivity.class.getName(),
                shadowOf(magicLog).getNextStartedActivity().getComponent().getClassName());
        // Try Magic also finishes the list after starting the selection screen.
        assertTrue(magicLog.isFinishing());
    }

    /** Job 3: delete mode selects rows; the delete (confirmed on MAGIC) removes rows, alarms, calendar events and the server copies. */
    @Test
    public void deleteModeRemovesSelectedReminders() throws Exception {
        backendAndCalendar();
        long now = System.currentTimeMillis();
        // insertReminder is used instead of add because it also schedules alarms and adds calendar
        // events. Three alarms but only two events shows the MAGIC reminder is scheduled but not
        // put in the calendar.
        RemindersLogActivity maker = Robolectric.buildActivity(RemindersLogActivity.class).create().get();
        maker.insertReminder(reminder(51, "pay rent", now + HOUR, 0));
        maker.insertReminder(reminder(52, "call mom", now + 2 * HOUR, 0));
        maker.insertReminder(reminder(53, "buy flowers", now + HOUR, MAGIC));
        assertEquals(3, alarms().getScheduledAlarms().size());
        assertEquals(2, calendarEvents());

        // On the MAGIC tab a long press selects the row, and the delete asks first.
        RemindersLogActivity log = open();
        View flowers = awaitRow(log, "buy flowers");
        // 0: the checkboxes are hidden until delete mode starts.
        assertEquals(0, checkbox(flowers));
        // A long press starts delete mode with this row already selected.
        flowers.performLongClick();
        await(() -> assertEquals(R.drawable.check_box_full, checkbox(flowers)));
        clickButton(log, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(log.getString(R.string.magic_delete_body), shadowOf(confirm).getMessage().toString());
        // Confirming deletes the magic reminder, and its alarm goes, leaving 2 of 3.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> assertNull(row(log, "buy flowers")));
        assertNull(store.getReminder(53));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // On the Active tab: taps toggle the checkboxes, select all checks every row.
        clickButton(log, "Active");
        View rent = awaitRow(log, "pay rent");
        View mom = row(log, "call mom");
        // On the Active tab the first Delete only starts delete mode, with every box empty. The
        // later Delete, with rows selected, deletes without a dialog.
        clickButton(log, "Delete");
        await(() -> assertEquals(R.drawable.check_box_empty, checkbox(rent)));
        // Each tap toggles the tapped row only.
        rent.performClick();
        assertEquals(R.drawable.check_box_full, checkbox(rent));
        assertEquals(R.drawable.check_box_empty, checkbox(mom));
        rent.performClick();
        assertEquals(R.drawable.check_box_empty, checkbox(rent));
        clickButton(log, "Select all");
        assertEquals(R.drawable.check_box_full, checkbox(rent));
        assertEquals(R.drawable.check_box_full, checkbox(mom));
        clickButton(log, "Delete");

        // No await: the rows are gone as soon as Delete returns.
        assertNull(row(log, "pay rent"));
        assertNull(row(log, "call mom"));
        assertEquals(0, store.getAllReminders(null).size());
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, calendarEvents());
        // Server deletes are sent asynchronously, so this waits for all three. The ids are then
        // compared as a set because their order is not fixed.
        Backend.await(() -> server.requests("/reminder/delete").size() == 3);
        Set<Long> deleted = new HashSet<Long>();
        for (BackendStandIn.Received r : server.requests("/reminder/delete")) {
            deleted.add(r.json().getLong("reminderId"));
        }
        assertEquals(new HashSet<Long>(Arrays.asList(51L, 52L, 53L)), deleted);
    }

    /** Job 5: on the list, V accepts a shared reminder (saved, scheduled) and X dismisses one; a past one can't be accepted. */
    @Test
    public void sharedRowsAcceptAndDismiss() {
        long now = System.currentTimeMillis();
        // One shared reminder is three hours ahead and one three hours past; only the future one
        // may be accepted.
        add(61, "lunch friday", now + 3 * HOUR, SHARED);
        add(62, "old plan", now - 3 * HOUR, SHARED);
        store.setMagicActive(false);

        RemindersLogActivity log = open();
        View lunch = awaitRow(log, "lunch friday");
        View old = row(log, "old plan");
        // The past row hides V but still offers X.
        assertEquals(View.GONE, old.findViewById(R.id.reminders_share_icon_imageview_v).getVisibility());
        assertEquals(View.VISIBLE, lunch.findViewById(R.id.reminders_share_icon_imageview_x).getVisibility());

        lunch.findViewById(R.id.reminders_share_icon_imageview_v).performClick();
        assertTrue(store.getReminder(61).isSharedAccepted());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Accepting schedules an alarm at the reminder's own date, and the alarm's pending intent
        // carries the reminder id.
        assertEquals(now + 3 * HOUR, alarm.getTriggerAtMs());
        assertEquals(61, shadowOf(alarm.operation).getSavedIntent().getLongExtra(ScheduleBroadcastReceiver.reminderIdExtra, 0));
        // After acceptance the row redraws: V hides and the shared icon shows.
        await(() -> assertEquals(View.GONE, row(log, "lunch friday").findViewById(R.id.reminders_share_icon_imageview_v).getVisibility()));
        assertEquals(View.VISIBLE, row(log, "lunch friday").findViewById(R.id.reminders_share_icon_imageview).getVisibility());

        row(log, "old plan").findViewById(R.id.reminders_share_icon_imageview_x).performClick();
        // X removes the reminder from the store at once; the row goes after the reload.
        assertNull(store.getReminder(62));
        await(() -> assertNull(row(log, "old plan")));
    }

    /** Issue 25: V on the TODO tab accepts a shared task that has no date, in either list. */
    @Test
    public void sharedTaskWithoutDateIsAccepted() {
        add(81, "pick up keys", 0, TODO | SHARED);
        add(82, "return the drill", 0, TODO | SHARED);

        RemindersLogActivity log = open();
        click(log, R.id.reminders_todo_textview);
        awaitRow(log, "pick up keys").findViewById(R.id.reminders_share_icon_imageview_v).performClick();
        assertTrue(store.getReminder(81).isSharedAccepted());

        // Repeats the acceptance in RemindersMagicLogActivity, which is built directly.
        Activity magicLog = Robolectric.buildActivity(RemindersMagicLogActivity.class).setup().get();
        click(magicLog, R.id.reminders_todo_textview);
        awaitRow(magicLog, "return the drill").findViewById(R.id.reminders_share_icon_imageview_v).performClick();
        assertTrue(store.getReminder(82).isSharedAccepted());
    }

    /** Issue 25: a tab tapped while the list is still being built shows each row once, in either list. */
    @Test
    public void quickTabTapsShowEachRowOnce() {
        store.setMagicActive(false);
        add(91, "pay rent", System.currentTimeMillis() + HOUR, 0);
        add(92, "water plants", System.currentTimeMillis() + HOUR, TODO);

        RemindersLogActivity log = open();
        awaitRow(log, "pay rent");
        click(log, R.id.reminders_active_textview);
        click(log, R.id.reminders_todo_textview);
        assertShown(log, R.id.main_scroll_LinearLayout, "water plants");

        Activity magicLog = Robolectric.buildActivity(RemindersMagicLogActivity.class).setup().get();
        awaitRow(magicLog, "pay rent");
        click(magicLog, R.id.reminders_active_textview);
        click(magicLog, R.id.reminders_todo_textview);
        assertShown(magicLog, R.id.main_scroll_LinearLayout, "water plants");
    }

    /** Issue 25: once magic is turned on in the settings, the magic list opens on its MAGIC tab. */
    @Test
    public void magicListOpensOnMagicTabOnceMagicIsOn() {
        add(96, "buy flowers", System.currentTimeMillis() + HOUR, MAGIC);
        store.setMagicActive(false);
        // The magic list is opened once with magic off. A second opening after magic is turned on
        // must land on the MAGIC tab, where buy flowers shows.
        Robolectric.buildActivity(RemindersMagicLogActivity.class).setup();
        store.setMagicActive(true);
        awaitRow(Robolectric.buildActivity(RemindersMagicLogActivity.class).setup().get(), "buy flowers");
    }

    ShareAcceptActivity openShared(long id) {
        // Opens the list, taps the row found by its stored text, and builds ShareAcceptActivity
        // from the started intent, so the screen gets the list's own extras. Callers turn magic
        // off first so the row is on the Active tab.
        RemindersLogActivity log = open();
        awaitRow(log, store.getReminder(id).getFreeText()).performClick();
        Intent share = shadowOf(log).getNextStartedActivity();
        return Robolectric.buildActivity(ShareAcceptActivity.class, share).setup().get();
    }

    /** Job 5: the share screen's OK, delete, call, message and edit buttons. */
    @Test
    public void shareScreenButtons() {
        long now = System.currentTimeMillis();
        add(71, "lunch friday", now + 3 * HOUR, SHARED);
        add(72, "old plan", now - 3 * HOUR, SHARED);
        add(73, "movie night", now + 5 * HOUR, SHARED);
        store.setMagicActive(false);

        ShareAcceptActivity old = openShared(72);
        // A past share hides the OK button, but delete still removes it and closes the screen.
        assertEquals(View.GONE, old.findViewById(R.id.button_shr_ok_layout).getVisibility());
        old.findViewById(R.id.button_shr_delete).performClick();
        assertNull(store.getReminder(72));
        assertTrue(old.isFinishing());

        ShareAcceptActivity lunch = openShared(71);
        assertEquals(View.VISIBLE, lunch.findViewById(R.id.button_shr_ok_layout).getVisibility());
        lunch.findViewById(R.id.button_shr_ok).performClick();
        assertTrue(store.getReminder(71).isSharedAccepted());
        // OK accepts and schedules an alarm at the reminder's date, like V on the list.
        assertEquals(now + 3 * HOUR, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(lunch.isFinishing());

        ShareAcceptActivity movie = openShared(73);
        movie.findViewById(R.id.button_shr_call).performClick();
        Intent call = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel://+15550100"), call.getData());
        movie.findViewById(R.id.button_shr_msg).performClick();
        assertEquals("sms:+15550100", shadowOf(movie).getNextStartedActivity().getDataString());
        movie.findViewById(R.id.button_shr_edit).performClick();
        Intent edit = shadowOf(movie).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(73, edit.getLongExtra("reminder_id", 0));
        assertTrue(edit.getBooleanExtra("isInEditMode", false));
        // Edit clears the shared flag in the store, so the reminder becomes the user's own before
        // the edit screen opens.
        assertFalse(store.getReminder(73).isShared());
    }
}
