/*
 * Drives RegistrationIntentService twice against a local backend and checks when the push token is
 * kept. First the uid is one the backend does not know: exactly one /users/updatetoken request
 * must go out and the stored token must stay empty. Then a real user is added, a token refresh is
 * simulated, and registration must end with the stored token equal to what the server recorded for
 * that uid. A finished-request listener counts every completed Volley request on the shared
 * RequestManager queue. It is added before each test and removed after, so the count starts fresh
 * each time.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import co.telvanor.gcm.MyInstanceIDListenerService;
import co.telvanor.gcm.RegistrationIntentService;
import co.telvanor.network.RequestManager;
import co.telvanor.reminders.UserPrefs;

import com.android.volley.RequestQueue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;

/**
 * The push token from the GCM stand-in goes to /users/updatetoken, from the app's start and from a
 * token refresh; the app keeps it only when the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserPrefs prefs = UserPrefs.getInstance();
    private final AtomicInteger answers = new AtomicInteger();
    /**
     * Counts every request that finishes on the queue, not only token requests, so the wait in the
     * test assumes the registration request is the only one in flight.
     */
    private final RequestQueue.RequestFinishedListener<Object> counter = request -> answers.incrementAndGet();
    private BackendStandIn server;

    @Before
    public void startBackend() throws Exception {
        server = Backend.start();
        RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(counter);
    }

    @After
    public void stopBackend() {
        // Removal is by reference, so the same counter instance added in startBackend must be
        // passed here.
        RequestManager.getInstance(app).getRequestQueue().removeRequestFinishedListener(counter);
        server.stop();
    }

    @Test
    public void tokenIsSentAndKeptOnlyWhenAccepted() throws Exception {
        prefs.setUid(app, "u404"); // an account the server does not know
        register(app);
        // The test waits for the answer rather than for a token, because in this case no token is
        // ever stored and a token-based wait could not end.
        Backend.await(() -> answers.get() == 1);
        assertEquals(1, server.requests("/users/updatetoken").size());
        assertEquals("", prefs.getGcmToken(app));

        String uid = server.addUser("", "");
        prefs.setUid(app, uid);
        // Starting the refresh service is expected to queue a new RegistrationIntentService start,
        // which register then finds and runs.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        register(app);
        // The token is written only after the server accepts it, so a non-empty token marks that
        // the round trip finished.
        Backend.await(() -> !prefs.getGcmToken(app).isEmpty());
        assertEquals(prefs.getGcmToken(app), server.token(uid));
    }

    /** Runs the RegistrationIntentService that was started last, as Android would. */
    static void register(Application app) {
        Intent intent;
        // Services other than RegistrationIntentService are skipped. Once the queue is empty,
        // getNextStartedService yields null and the loop throws on getComponent.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
    }
}
