/*
 * Gives tests a running BackendStandIn and a way to wait for its answers. start writes the
 * server's URL into the app settings under the backend_url key before the code under test sends
 * anything. await then idles the paused main looper until a condition holds or ten seconds pass.
 */
package co.telvanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import standin.backend.BackendStandIn;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the backend stand-in and points the app at it (the setting RequestSender
 * reads), and runs Robolectric's paused main looper, where Volley hands over its answers, until a
 * condition holds.
 */
public final class Backend {

    public static BackendStandIn start() throws IOException {
        BackendStandIn server = BackendStandIn.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("co.telvanor.settings", 0).edit()
                .putString("co.telvanor.settings.backend_url", server.url()).commit();
        return server;
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. The first idle runs before the first check, so answers
        // already queued count at once.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the backend");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
