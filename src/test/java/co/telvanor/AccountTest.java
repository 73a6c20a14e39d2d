/*
 * Robolectric tests that drive RegisterActivity by setting field text and clicking views. They
 * then check screenState, toast texts, the stored uid and the requests the local backend recorded.
 * Each test gets a fresh backend in the @Before method, stopped in @After. Server replies arrive
 * asynchronously, so checks wait with Backend.await, while clicks idle the main looper.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import co.telvanor.reminders.UserPrefs;

import standin.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * RegisterActivity against the backend stand-in: the quiet registration on opening, the e-mail
 * check, registration with a name taken meanwhile, sign-in with a wrong and a right password, the
 * forgotten password; the social sign-in buttons (stand-ins) sign no one in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendStandIn server;
    private RegisterActivity screen;

    @Before
    public void startBackend() throws Exception {
        // A fresh backend per test keeps users and recorded requests from leaking between tests.
        server = Backend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void registerCheckNameSignInAndForgotPassword() throws Exception {
        // addUser returns the uid that the successful sign-in at the end must store.
        String dana = server.addUser("dana@mail.example", "secret1");
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Opening the activity registers quietly; the test waits until a uid has been stored.
        Backend.await(() -> !UserPrefs.getInstance().getUid(screen).isEmpty());
        assertEquals("mobile", server.requests("/users/register").get(0).json().getString("platform"));
        // State 5 follows the quiet registration, and the same state is reached after a successful
        // sign-in below.
        assertEquals(5, screen.screenState);

        // the e-mail screen, where a registration error leads
        screen.setScreenVisibility(1);
        // The capitalized address is expected to count as taken.
        type(R.id.reg_email_textfield, "Dana@mail.example");
        click(R.id.reg_email_continue_button);
        // This toast lacks the final "s" of the one expected further on; both texts must match
        // exactly.
        awaitToast("Username already exist");
        type(R.id.reg_email_textfield, "new@mail.example");
        click(R.id.reg_email_continue_button);
        // State 3 is the screen holding the password field typed into next.
        Backend.await(() -> screen.screenState == 3);

        // The name is taken only after the check passed, so the register request itself fails.
        server.addUser("new@mail.example", "other");
        type(R.id.reg_password_pass_textfield, "abcd");
        click(R.id.reg_password_login_button);
        awaitToast("Username already exists");
        // After the failed registration the activity returns to state 1, the e-mail screen.
        assertEquals(1, screen.screenState);

        click(R.id.reg_email_signin_sign_button);
        type(R.id.reg_singin_email_textfield, "dana@mail.example");
        type(R.id.reg_singin_password_textfield, "wrong1");
        click(R.id.reg_signin_login_button);
        awaitToast("Username or password incorrect");

        click(R.id.text_reg_forgot_pass);
        // Forgot password opens state 2; a successful request moves on to state 4.
        assertEquals(2, screen.screenState);
        type(R.id.reg_forgot_textfield, "dana@mail.example");
        click(R.id.reg_forgot_login_button);
        awaitToast("Email sent");
        assertEquals(4, screen.screenState);

        // The sign-in fields are still in the view hierarchy in state 4, so they can be filled
        // without navigating back.
        type(R.id.reg_singin_password_textfield, "secret1");
        click(R.id.reg_signin_login_button);
        Backend.await(() -> screen.screenState == 5);
        // The signed-in user's uid replaces the one from the quiet registration.
        assertEquals(dana, UserPrefs.getInstance().getUid(screen));
    }

    @Test
    public void socialButtonsShowAndSignNoOneIn() {
        // A stored uid makes opening skip the quiet registration, which the empty request list at
        // the end relies on.
        UserPrefs.getInstance().setUid(RuntimeEnvironment.getApplication(), server.addUser("", ""));
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        screen.setScreenVisibility(0);
        assertTrue(screen.findViewById(R.id.reg_main_social_facebook).isShown());
        click(R.id.reg_main_social_facebook);
        assertEquals(0, screen.screenState);
        // No sign-in took place, so facebookId stays empty.
        assertEquals("", screen.facebookId);
        click(R.id.reg_main_social_google);
        assertEquals(1, screen.screenState);
        assertTrue(server.requests().isEmpty());
    }

    /** Registering on the password screen leads on to the phone screen. */
    @Test
    public void registeringWithAPasswordLeadsToThePhoneScreen() throws Exception {
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Backend.await(() -> !UserPrefs.getInstance().getUid(screen).isEmpty());
        screen.setScreenVisibility(1);
        type(R.id.reg_email_textfield, "new@mail.example");
        click(R.id.reg_email_continue_button);
        Backend.await(() -> screen.screenState == 3);
        type(R.id.reg_password_pass_textfield, "abcd");
        click(R.id.reg_password_login_button);
        Backend.await(() -> screen.screenState == 5);
        // Index 1 is the second register request; index 0 is the quiet one made on opening.
        assertEquals("new@mail.example", server.requests("/users/register").get(1).json().getString("userName"));
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the work posted by the click before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void awaitToast(String text) throws InterruptedException {
        // Polls until the latest toast shows exactly this text.
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
