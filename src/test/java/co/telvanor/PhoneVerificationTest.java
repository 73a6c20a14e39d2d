/*
 * Runs RegisterActivity's phone check against a fresh BackendStandIn per test: the screen sends
 * PHONE, the backend records the SMS, and the tests read the PIN back out of it. One test types
 * the PIN, one delivers the SMS as a broadcast with no screen alive, and one walks the put-off
 * paths. UserPrefs holds what each path is judged by: its SMS flags and the verification time.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import co.telvanor.Views.PhoneVerification;
import co.telvanor.reminders.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/**
 * Phone verification on RegisterActivity: number, PIN (wrong, then right), the SMS that confirms
 * by itself, and the ways to put it off.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    private static final String PHONE = "0541234567";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final UserPrefs prefs = UserPrefs.getInstance();
    private BackendStandIn server;
    private String uid;

    @Before
    public void startBackend() throws Exception {
        // Each test gets its own backend and a user with empty name and password, and the app is
        // given that uid before any screen is built.
        server = Backend.start();
        uid = server.addUser("", "");
        prefs.setUid(app, uid);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void pinConfirmsAndReturnsToMainScreen() throws Exception {
        RegisterActivity screen = sendPhone(new Intent().putExtra("isOnlyAuthentication", true));

        type(screen, R.id.reg_pin_textfield, "12");
        screen.findViewById(R.id.reg_verify_submit).performClick();
        Backend.await(() -> "Code verification failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, screen.screenState);
        assertTrue(prefs.isSmsAuthNeeded(app));

        type(screen, R.id.reg_pin_textfield, code());
        screen.findViewById(R.id.reg_verify_submit).performClick();
        Backend.await(screen::isFinishing);
        // The screen was opened with isOnlyAuthentication, and success must start
        // ReminderTimeSelectionActivity with should_share true.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReminderTimeSelectionActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("should_share", false));
        assertEquals("Phone Verified", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isSmsAuthNeeded(app));
        assertFalse(prefs.isSmsFirstVerificationNeeded(app));
        assertTrue(server.verified(uid));
    }

    @Test
    public void smsConfirmsWithoutTheRegisterScreen() throws Exception {
        sendPhone(new Intent()).finish();
        // Clearing the static screen reference makes the SMS path confirm with no live
        // RegisterActivity to use.
        PhoneVerification.registerActivity = null; // as in a process started by the SMS

        // The PDU carries the first SMS the backend sent to PHONE, but from another sender number.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("0509999999", server.sms(PHONE).get(0))}));
        Backend.await(() -> server.verified(uid) && !prefs.isSmsAuthNeeded(app));
        assertFalse(prefs.isSmsFirstVerificationNeeded(app));
        assertEquals("Phone Verified", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void puttingItOffSetsTheVerificationTime() throws Exception {
        // The first put-off comes from the verify screen and sets the due time 30 days ahead; the
        // later ones use the in-phone skip button and its dialog.
        RegisterActivity screen = sendPhone(new Intent());
        screen.findViewById(R.id.reg_verification_skip).performClick();
        assertDue(30 * DAY);
        assertTrue(screen.isFinishing());

        skipWith(AlertDialog.BUTTON_NEUTRAL);
        assertDue(14 * DAY);
        skipWith(AlertDialog.BUTTON_NEUTRAL);
        assertDue(90 * DAY);
        skipWith(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getVerificationTime(app));
        RegisterActivity stays = skipWith(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stays.isFinishing());
        assertFalse(prefs.isSmsFirstVerificationNeeded(app));
    }

    private RegisterActivity sendPhone(Intent intent) throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(screen, R.id.reg_verify_textfield, PHONE);
        screen.findViewById(R.id.reg_verify_login_button).performClick();
        Backend.await(() -> !server.sms(PHONE).isEmpty());
        // Advancing the main looper 12 seconds runs work the screen posted with a delay, so its
        // state has reached 6 before it is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(6, screen.screenState);
        return screen;
    }

    private RegisterActivity skipWith(int button) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        screen.findViewById(R.id.reg_verification_skip_in_phone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void assertDue(long after) {
        // late is how far the stored time is from now plus the expected delay; 30 days expected
        // and 30 days 2 s stored gives 2000, inside the 60000 ms allowance.
        long late = prefs.getVerificationTime(app) - System.currentTimeMillis() - after;
        assertTrue("off by " + late + " ms", Math.abs(late) < 60000);
    }

    private String code() {
        String sms = server.sms(PHONE).get(0);
        // Takes everything after the first ": "; for a message ending in "code: 4821" it returns
        // 4821. With no ": ", indexOf gives -1 and the text from index 1 is returned.
        return sms.substring(sms.indexOf(": ") + 2);
    }

    private static void type(RegisterActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** An SMS-DELIVER PDU (3GPP 23.040) from a number, its text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: ten digits give 10 but take five bytes.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two to a byte with the second in the high nibble, and an odd count is
        // padded with F; for 0509999999 the first byte is 0x50.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0); // protocol
        out.write(0x08); // UCS-2
        out.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // UCS-2 is written as UTF-16BE, two bytes per char, and the length byte counts those
        // bytes, so a 4-char text gives 8.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
