/*
 * Robolectric tests that check reminder changes made through ReminderTimeSelectionActivity, and
 * work queued while offline, reach BackendStandIn, counting the requests the server receives. Each
 * test starts a server, registers a user and stores its uid in UserPrefs before the app does
 * anything; stopBackend shuts the server down afterwards. The network is switched by swapping
 * ShadowConnectivityManager's active network and broadcasting CONNECTIVITY_ACTION through
 * connectivityChanged. ServerSync.isSyncNeeded reports whether queued work remains.
 */
package co.telvanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.ServerSync;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.utils.S3Uploader;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import standin.backend.BackendStandIn;

/**
 * The server's copy of the reminders follows the main screen's save, edit, complete and delete;
 * offline, requests and uploads wait in the queue and go once when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn server;
    private String uid;

    @Before
    public void startBackend() throws Exception {
        server = Backend.start();
        uid = server.addUser("", "");
        // Stored before any screen is built, so the app sends every request under this user.
        UserPrefs.getInstance().setUid(app, uid);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void savingEditingCompletingAndDeletingReachTheServer() throws Exception {
        app.getSharedPreferences("clickme", Context.MODE_PRIVATE).edit()
                .putBoolean("isNeedToShowTutorial", false).commit();
        ReminderTimeSelectionActivity screen = Robolectric.buildActivity(ReminderTimeSelectionActivity.class).setup().get();
        Reminder reminder = new Reminder("0541234567", 0);
        reminder.setDate(new Date(System.currentTimeMillis() + 3600000));
        reminder.setFreeText("call back");
        // The reminder's id, as a string, is the key of its copy in server.reminders(uid).
        String id = String.valueOf(reminder.getReminderId());

        // Each step waits for the server's state to change before the next one, so exactly one
        // request per step arrives in order: 4 in all.
        screen.saveReminder(reminder, false);
        Backend.await(() -> server.reminders(uid).containsKey(id));
        reminder.setFreeText("call back soon");
        screen.saveReminder(reminder, false);
        Backend.await(() -> "call back soon".equals(server.reminders(uid).get(id).optString("text")));
        screen.markCompleted(reminder, true);
        Backend.await(() -> server.reminders(uid).get(id).optBoolean("completed"));
        // completeReminder removes the server copy, so the user's map becomes empty.
        screen.completeReminder(reminder);
        Backend.await(() -> server.reminders(uid).isEmpty());
        assertEquals(4, server.requests().size());
        assertFalse(ServerSync.isSyncNeeded(app));
    }

    @Test
    public void offlineRequestsAreSentOnceWhenTheNetworkReturns() throws Exception {
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Keeps the shadow's default connected network so it can be restored later. A null active
        // network plus a "lost" broadcast puts the app offline.
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        connectivityChanged(true);
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        // Both calls made while offline are queued rather than sent, so isSyncNeeded turns true.
        new ServerSync().uploadQrCode("qr-1", app);
        S3Uploader.uploadOrQueue(photo.getPath(), "image.jpg", uid, "20240101-000000-000", app);
        assertTrue(ServerSync.isSyncNeeded(app));

        network.setActiveNetworkInfo(connected);
        connectivityChanged(false);
        // The upload's key is built from the uid, the folder string and the file name given to
        // uploadOrQueue.
        String path = "/example-user-uploads/" + uid + "/20240101-000000-000/image.jpg";
        Backend.await(() -> server.qrCodes(uid).size() == 1 && server.upload(path) != null);
        // A second "returned" broadcast plus a half-second wait checks that the queue is not sent
        // again: the count stays at 2.
        connectivityChanged(false);
        Thread.sleep(500);
        Backend.await(() -> true);
        assertEquals(2, server.requests().size());
        assertArrayEquals(new byte[] {1, 2, 3}, server.upload(path));
        assertFalse(ServerSync.isSyncNeeded(app));
    }

    /** A resend the server does not answer stays queued and goes when the network next returns. */
    @Test
    public void aFailedResendGoesAtTheNextReturn() throws Exception {
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        connectivityChanged(true);
        new ServerSync().uploadQrCode("qr-1", app);
        // The server is stopped before the network returns, so the resend gets no answer.
        server.stop();

        network.setActiveNetworkInfo(connected);
        connectivityChanged(false);
        // Waits until the failed resend has left the work queued.
        Backend.await(() -> ServerSync.isSyncNeeded(app));
        server = Backend.start();
        // The new server must hand out the same uid, or the queued request would belong to an
        // unknown user.
        assertEquals(uid, server.addUser("", ""));
        // A fresh offline and online cycle triggers the retry.
        network.setActiveNetworkInfo(null);
        connectivityChanged(true);
        network.setActiveNetworkInfo(connected);
        connectivityChanged(false);
        Backend.await(() -> server.qrCodes(uid).size() == 1);
    }

    private void connectivityChanged(boolean lost) throws InterruptedException {
        // Broadcasts the change with EXTRA_NO_CONNECTIVITY set to lost, then calls Backend.await
        // with a check that always holds.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        Backend.await(() -> true);
    }
}
