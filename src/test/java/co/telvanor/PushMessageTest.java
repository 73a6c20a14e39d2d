/*
 * Tests push delivery end to end against a fresh BackendStandIn. Helpers drive its HTTP API as
 * another device would: they register accounts whose phones are confirmed from the SMS the backend
 * records, and they post to /reminder/pushmessage aimed at this device's PHONE. runListener then
 * starts the listener service from the intent the push produced. Each test checks where the
 * message lands: the share screen and its alarm, an open magic chat, or the reminders log with its
 * NEW mark. The local ReminderDbManager is the state the tests read back.
 */
package co.telvanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.telvanor.gcm.MyGcmListenerService;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;

/** Issue 16: messages pushed to this device's verified phone reach the share screen and the magic chat. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    static final String PHONE = "0541234567";

    Application app = RuntimeEnvironment.getApplication();
    ReminderDbManager store = new ReminderDbManager(app);
    BackendStandIn server;
    String uid;

    /** This device's account, its phone verified and its push token sent by the app's start. */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        uid = account("", PHONE);
        // The uid is stored before the token is registered, and setup waits until the backend
        // holds a token for it, so pushes start only once registration has finished.
        UserPrefs.getInstance().setUid(app, uid);
        PushTokenTest.register(app);
        Backend.await(() -> server.token(uid) != null);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** A plain request to the backend stand-in; returns its answer. */
    String http(String method, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        // Every call sends a body, so output is always enabled and body must not be null.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // An error status makes getInputStream throw IOException, so a rejected request fails the
        // test instead of returning an error body.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        return answer.toString(StandardCharsets.UTF_8);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(http("POST", path, body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** An account with a verified phone, made as another device makes it; returns its user id. */
    String account(String name, String phone) throws Exception {
        String id = post("/users/register", new JSONObject().put("userName", name).put("password", "pw")).getString("userId");
        post("/users/setphone", new JSONObject().put("userId", id).put("phoneNum", phone));
        // Takes the first SMS to that phone, so each phone should serve one account per backend;
        // confirming with the text after ": " marks it verified.
        String sms = server.sms(phone).get(0);
        post("/users/confirm", new JSONObject().put("userId", id).put("code", sms.substring(sms.indexOf(": ") + 2)));
        return id;
    }

    /** Runs the listener service GCM started, as Android would. */
    void runListener() throws Exception {
        // A one-slot array lets the lambda keep the intent it polled; each poll takes the next
        // started service, so services with another action are passed over and dropped.
        Intent[] started = new Intent[1];
        Backend.await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && "com.google.android.c2dm.intent.RECEIVE".equals(started[0].getAction()));
        // The intent is handed over as on delivery: the service is created, then started once with
        // flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, started[0]).create().startCommand(0, 1);
    }

    /** A reminder another account shares opens on the share screen, its photo fetched; OK saves it with its alarm. */
    @Test
    public void sharedReminderOpensAndIsAccepted() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        // The photo is uploaded under the same path the shared message's URL ends with, so the
        // bytes the app fetches can be compared at the end.
        http("PUT", "/example-user-uploads/u2/f1/image.jpg", photo);
        String dana = account("dana", "0529876543");
        // Whole seconds two hours ahead, because Date.toString drops milliseconds and the date
        // travels as that string; now=1,000,000,500 ms gives 1,007,200,000.
        Date date = new Date((System.currentTimeMillis() / 1000 + 7200) * 1000);
        post("/reminder/pushmessage", new JSONObject().put("destPhone", PHONE).put("uid", dana)
                .put("msgToShare", "{\"a\":1,\"c\":\"Dinner at 8\",\"d\":\"https://s3-eu-west-1.amazonaws.com/example-user-uploads/u2/f1/image.jpg\"}")
                .put("reminderOrigDate", date.toString()).put("msgtype", "chatMessage").put("isTodo", false)
                .put("isPast", false).put("reminderID", 5).put("taskState", 1).put("isMagic", false));
        runListener();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Since date is whole seconds, the expected id is a multiple of 1000 below 10000; a date
        // of 1,007,203,000 ms gives 3000.
        int notification = (int) (date.getTime() % 10000);
        Backend.await(() -> shadowOf(notifications).getNotification(notification) != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareAcceptActivity.class.getName(), opened.getComponent().getClassName());
        ShareAcceptActivity share = Robolectric.buildActivity(ShareAcceptActivity.class, opened).setup().get();
        assertEquals("Dinner at 8", share.reminderFreeText.getText().toString());
        String time = ((TextView) share.findViewById(R.id.shared_time_date_text)).getText().toString();
        // Only the time part is fixed: hh:mm a in the default locale and zone after " at "; the
        // date part before it is left free.
        assertTrue(time, time.endsWith(" at " + new SimpleDateFormat("hh:mm a").format(date)));

        // No wait follows the click, so the save, the photo copy, the alarm and the cancelled
        // notification must all be complete when it returns.
        share.findViewById(R.id.button_shr_ok).performClick();
        List<ReminderDbManager.Reminder> saved = store.getAllReminders(null);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isSharedAccepted());
        assertEquals("0529876543", saved.get(0).getPhoneNumber());
        assertEquals(date, saved.get(0).getDate());
        assertArrayEquals(photo, Files.readAllBytes(new File(saved.get(0).getImageUrl()).toPath()));
        assertEquals(date.getTime(), shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
        assertNull(shadowOf(notifications).getNotification(notification));
    }

    /** The service's reply to this device's magic request shows in the open chat and is stored with it. */
    @Test
    public void magicReplyShowsInItsChat() throws Exception {
        // The request starts with one stored chat entry in its magic message, so the reply makes
        // the second row of the list.
        ReminderDbManager.Reminder request = new ReminderDbManager.Reminder();
        request.setMagic(true);
        request.setMagicTaskState(2);
        request.setPhoneNumber("0500000000");
        request.setMagicUserId(uid);
        request.setMagicMessage("{\"a\":[{\"a\":1,\"c\":\"buy milk\",\"f\":\"10:00 AM\"}]}");
        store.addReminder(request);
        ReminderMagicActivity chat = Robolectric.buildActivity(ReminderMagicActivity.class,
                ReminderMagicActivity.getMagicViewIntent(app, request)).setup().get();

        // The service account is made after the chat is open, with the same phone the request
        // names, so the reply arrives while the screen shows.
        String service = account("", "0500000000");
        post("/reminder/pushmessage", new JSONObject().put("destPhone", PHONE).put("uid", service)
                .put("msgToShare", "{\"a\":1,\"b\":true,\"c\":\"Milk is on its way\",\"f\":\"10:05 AM\"}")
                .put("msgtype", "chatMessage").put("taskState", 3).put("isMagic", true)
                .put("isMagicApprovalNeeded", false).put("isMagicPaymentNeeded", true)
                .put("reminderId", request.getReminderId()).put("userID", uid));
        runListener();

        // Polls for the row count because the list fills after the listener runs; row 1 is the
        // reply, row 0 the stored request.
        Backend.await(() -> ((ListView) chat.findViewById(R.id.magic_chat_list)).getCount() == 2);
        ListView list = chat.findViewById(R.id.magic_chat_list);
        assertEquals("Milk is on its way", ((TextView) MagicTest.row(list, 1).findViewById(R.id.text)).getText().toString());
        ReminderDbManager.Reminder saved = store.getReminder(request.getReminderId());
        assertEquals(3, saved.getMagicTaskState());
        assertTrue(saved.isMagicPaymentNeeded());
    }

    /** Pushes a magic chat message from an account to this device's phone, and runs the listener. */
    void pushMagic(String from, long reminderId, String message, int taskState) throws Exception {
        post("/reminder/pushmessage", new JSONObject().put("destPhone", PHONE).put("uid", from)
                .put("msgToShare", message).put("msgtype", "chatMessage").put("taskState", taskState)
                .put("isMagic", true).put("isMagicApprovalNeeded", false).put("isMagicPaymentNeeded", false)
                .put("reminderId", reminderId));
        runListener();
        // The null check comes first because the push may create the reminder, as with id 77
        // below, and the listener's work can still be under way when runListener returns.
        Backend.await(() -> store.getReminder(reminderId) != null && store.getReminder(reminderId).getType() == 100);
    }

    RemindersLogActivity openLog() {
        return Robolectric.buildActivity(RemindersLogActivity.class, RemindersLogActivity.newIntent(app)).setup().get();
    }

    /** Issue 21.1: on the service's device a user's first request is listed and opens its chat. */
    @Test
    public void requestOnTheServiceDeviceOpensItsChat() throws Exception {
        // Committed before the push, so the flag is in place when the message is handled.
        app.getSharedPreferences("co.telvanor.settings", 0).edit().putBoolean("co.telvanor.settings.isMagicAdmin", true).commit();
        // No local reminder has id 77, so the push itself must create the row the log lists.
        pushMagic(account("", "0529876543"), 77, "{\"a\":1,\"c\":\"Find me a plumber for Sunday morning\",\"f\":\"09:00 AM\"}", 1);

        RemindersLogTest.awaitRow(openLog(), "Find me a plumber for Sunday morning").performClick();
        assertEquals(ReminderMagicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Issue 21.2: a pushed reply marks its request NEW in the log until its chat shows it. */
    @Test
    public void pushedReplyMarksItsRowNewUntilItsChatShowsIt() throws Exception {
        ReminderDbManager.Reminder request = new ReminderDbManager.Reminder();
        request.setMagic(true);
        request.setMagicUserId(uid);
        request.setFreeText("buy milk");
        request.setSharedAccepted(true);
        store.addReminder(request);
        pushMagic(account("", "0500000000"), request.getReminderId(), "{\"a\":1,\"b\":true,\"c\":\"Milk is on its way\"}", 3);

        View row = RemindersLogTest.awaitRow(openLog(), "buy milk");
        assertEquals(View.VISIBLE, row.findViewById(R.id.reminders_new).getVisibility());
        row.performClick();
        // Showing the chat is what clears the mark: the started intent is built and set up, and a
        // new log is opened so its rows are read again.
        Robolectric.buildActivity(ReminderMagicActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        row = RemindersLogTest.awaitRow(openLog(), "buy milk");
        assertEquals(View.GONE, row.findViewById(R.id.reminders_new).getVisibility());
    }
}
