/*
 * Runs sign-up, sign-in and phone verification in one activity with eight RelativeLayout screens,
 * switched by setScreenVisibility. That method hides all of the screens, shows the one for the
 * given state and wires that screen's buttons. Button handlers copy field text into the shared
 * username and password fields and then call registerUser, loginUser, checkUsername or
 * restorePassword. Each of these shows the shared progress dialog, posts a JSON body through
 * RequestSender and, in its callback, hides the dialog and moves to another screen or shows a
 * toast. A successful register or login stores the returned userId in UserPrefs and opens the
 * phone screen, whose number and PIN go to a PhoneVerification instance. Skipping verification
 * writes a next-verification time to UserPrefs and then either finishes or opens
 * ReminderTimeSelectionActivity, depending on shouldShare.
 */
package co.telvanor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.Views.PhoneVerification;
import co.telvanor.network.RequestSender;
import co.telvanor.network.ResponseCallback;
import co.telvanor.utils.DebugLog;
import co.telvanor.utils.UserInfo;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ClickMeBaseActivity
{
    // 0 - main screen
    // 1 - enter email
    // 2 - forgot password
    // 3 - type your password
    // 4 - sign-in and type password
    // 5 - enter phone number

    // 6 - enter PIN number
    // 7 - verifying

    public int screenState = 0;
    /**
     * Shared by showProgressDialog and showVerifyingDialog, each of which replaces it with a new
     * dialog; hideProgressDialog dismisses whichever dialog it refers to at that moment.
     */
    public ProgressDialog progressDialog = null;

    public String username = "";
    /**
     * Sent as typed, without lowercasing, by registerUser and loginUser; the screens accept it
     * only at four or more characters, but the skip link and onCreate send it empty.
     */
    public String password = "";
    public String facebookId = "";
    /**
     * Created in setupMainScreen when the Facebook button is wired, and fed every activity result
     * in onActivityResult so that button's login can report back.
     */
    CallbackManager callbackManager = null;

    /**
     * The layout that setScreenVisibility last made visible; it keeps its old value when a state
     * outside 0 to 7 is passed.
     */
    public RelativeLayout currentLayout = null;
    /**
     * Assigned only in openSmsComposer and reused by verifyPin, so the PIN is confirmed on the
     * same instance that sent the number.
     */
    public PhoneVerification verificationView = null;

    /**
     * Built in onCreate from the default sign-in settings plus the email scope.
     */
    public GoogleSignInOptions signInOptions = null;
    public GoogleApiClient googleApiClient = null;
    /**
     * Copied from the isOnlyAuthentication intent extra in onCreate; when true, skipping
     * verification just finishes, otherwise it continues to ReminderTimeSelectionActivity, which
     * also receives it as the should_share extra.
     */
    public boolean shouldShare = false;
    /**
     * Set from the isFromPopup extra; it only changes the label of the skip button on the phone
     * screen.
     */
    public boolean fromPopup = false;

    /**
     * True when GET_ACCOUNTS is granted to this process or its caller; findAccountEmail reads
     * device accounts only in that case.
     */
    private boolean hasAccountsPermission()
    {
        return checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the server account from the lowercased username, the password and the GCM token kept
     * in UserPrefs, with UserInfo building the request body. On status "ok" it stores the returned
     * userId, clears the registration-needed flag and shows the phone screen (5). Every failure
     * returns to the email screen (1) with a toast: a network error, a JSON error, error 107 or
     * any other code. When username and password are empty, as from onCreate or the skip link, the
     * same request goes out with empty values.
     */
    public void registerUser()
    {
        DebugLog.log("Register. The username: " + username.toLowerCase() + " and facebookId: " + facebookId);

        UserInfo user = new UserInfo();
        user.setUserName(username.toLowerCase());
        user.setPassword(password);
        user.setPushToken(co.telvanor.reminders.UserPrefs.getInstance().getGcmToken(this));
        JSONObject json = user.buildRequestJson(getApplicationContext());

        // The dialog is shown before sending, and every callback branch hides it first, so input
        // is blocked for one round trip.
        showProgressDialog();
        RequestSender.sendRequest("https://test.service.example/users/register", json, getApplicationContext(), new ResponseCallback()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d("CM", "User registration error");
                hideProgressDialog();
                setScreenVisibility(1);
                Toast.makeText(RegisterActivity.this, "Registration error, Try again",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                DebugLog.log("User registered: " + jsonObject.toString());
                hideProgressDialog();
                try {

                    // getString and getInt throw JSONException when the key is missing, which
                    // lands in the catch below, so a response without "status" counts as a failed
                    // registration.
                    if (jsonObject.getString("status").equals("ok")) {
                        co.telvanor.reminders.UserPrefs.getInstance()
                                .setUid(RegisterActivity.this, jsonObject.getString("userId"));
                        co.telvanor.reminders.UserPrefs.getInstance().clearUserRegNeeded(RegisterActivity.this);
                        setScreenVisibility(5);
                    } else {
                        int error = jsonObject.getInt("error");
                        switch (error) {
                            // Error 107 means the lowercased name is taken, so the user goes back
                            // to the email screen to choose another.
                            case 107:
                                setScreenVisibility(1);
                                Toast.makeText(RegisterActivity.this, "Username already exists",
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                setScreenVisibility(1);
                                Toast.makeText(RegisterActivity.this, "Registration error, Try again",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setScreenVisibility(1);
                    Toast.makeText(RegisterActivity.this, "Registration error, Try again",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Signs in with the lowercased username and the password under the keys userName and password.
     * A network error returns to the sign-in screen (4). A rejected or unreadable response only
     * shows a toast and keeps the current screen, and error 105 is worded as wrong credentials.
     */
    public void loginUser()
    {
        DebugLog.log("Login. The username: " + username.toLowerCase());

        JSONObject json = new JSONObject();
        // The catch only satisfies the checked JSONException; with literal keys and String values
        // these put calls have nothing to reject.
        try {
            json.put("userName", username.toLowerCase());
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgressDialog();
        RequestSender.sendRequest("https://test.service.example/users/login", json, getApplicationContext(), new ResponseCallback()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d("CM", "User registration error");
                hideProgressDialog();
                setScreenVisibility(4);
                Toast.makeText(RegisterActivity.this, "Login error, Try again",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                DebugLog.log("User registered: " + jsonObject.toString());
                hideProgressDialog();
                try {

                    // Success is handled exactly as in registerUser: the userId is saved, the
                    // registration flag cleared and the phone screen shown.
                    if (jsonObject.getString("status").equals("ok")) {
                        co.telvanor.reminders.UserPrefs.getInstance()
                                .setUid(RegisterActivity.this, jsonObject.getString("userId"));
                        co.telvanor.reminders.UserPrefs.getInstance().clearUserRegNeeded(RegisterActivity.this);
                        setScreenVisibility(5);
                    } else {
                        int error = jsonObject.getInt("error");
                        switch (error) {
                            case 105:
                                Toast.makeText(RegisterActivity.this, "Username or password incorrect",
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(RegisterActivity.this, "Login error, Try again",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterActivity.this, "Login error, Try again",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public String findAccountEmail()
    {
        String account = "";
        if (hasAccountsPermission()) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account acc : accounts) {
                if (emailPattern.matcher(acc.name).matches()) {
                    // account stays "" until the first email-like name, so only that first one is
                    // kept as the fallback.
                    if (account.equals("")) {
                        account = acc.name;
                    }
                    // indexOf > 0 requires "@gmail" after at least one character, and each later
                    // such name overwrites an earlier one.
                    if (acc.name.indexOf("@gmail") > 0) {
                        account = acc.name;
                    }
                }
            }
        }
        return account;
    }

    /**
     * Asks the server for a password reset for the lowercased username, sent under the userName
     * key. On "ok" it toasts "Email sent" and returns to the sign-in screen (4). Every failure
     * shows a toast and stays on the forgot-password screen, and error 105 is worded as wrong
     * credentials.
     */
    public void restorePassword()
    {
        DebugLog.log("Login. The username: " + username.toLowerCase());

        JSONObject json = new JSONObject();
        try {
            json.put("userName", username.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgressDialog();
        RequestSender.sendRequest("https://test.service.example/users/retreivepassword", json, getApplicationContext(), new ResponseCallback()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d("CM", "User registration error");
                hideProgressDialog();
                Toast.makeText(RegisterActivity.this, "Error restoring your password.",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                DebugLog.log("User registered: " + jsonObject.toString());
                hideProgressDialog();
                try {

                    if (jsonObject.getString("status").equals("ok")) {
                        Toast.makeText(RegisterActivity.this, "Email sent",
                                Toast.LENGTH_LONG).show();
                        setScreenVisibility(4);
                    } else {
                        int error = jsonObject.getInt("error");
                        switch (error) {
                            case 105:
                                Toast.makeText(RegisterActivity.this, "Username or password incorrect",
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(RegisterActivity.this, "Error restoring your password.",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterActivity.this, "Error restoring your password.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Checks with the server whether the lowercased email may be used, sent under the key
     * "username" rather than "userName" as in login. On "ok" it moves to the password screen (3),
     * where registerUser is eventually called. Every other outcome shows the same "already exist"
     * toast and stays on the email screen: a network error, a parse error or any error code.
     */
    public void checkUsername()
    {
        DebugLog.log("Login. The username: " + username.toLowerCase());

        JSONObject json = new JSONObject();
        try {
            json.put("username", username.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgressDialog();
        RequestSender.sendRequest("https://test.service.example/users/usercheck", json, getApplicationContext(), new ResponseCallback()
        {
            @Override
            public void onError(final Exception e)
            {
                Log.d("CM", "User registration error");
                hideProgressDialog();
                Toast.makeText(RegisterActivity.this, "Username already exist",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject)
            {
                DebugLog.log("User registered: " + jsonObject.toString());
                hideProgressDialog();
                try {

                    // Only this branch advances the flow; the email screen stays up in all other
                    // cases.
                    if (jsonObject.getString("status").equals("ok")) {
                        setScreenVisibility(3);
                    } else {
                        int error = jsonObject.getInt("error");
                        switch (error) {
                            case 109:
                                Toast.makeText(RegisterActivity.this, "Username already exist",
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(RegisterActivity.this, "Username already exist",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterActivity.this, "Username already exist",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Creates a new dialog on every call and stores it in progressDialog, which is what
     * hideProgressDialog later dismisses.
     */
    public void showProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
    }

    public void hideProgressDialog()
    {
        // The null check covers a hide that comes before any dialog was ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Uses the same field as showProgressDialog, so the verifying dialog is closed by the same
     * hideProgressDialog, which openReminderTimeSelection calls.
     */
    public void showVerifyingDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying, Please wait...");
        progressDialog.show();
    }

    /**
     * Leaves the flow for ReminderTimeSelectionActivity, closing any open progress dialog first
     * and passing shouldShare along. The finish call afterwards removes this activity, so back
     * does not return to it.
     */
    public void openReminderTimeSelection()
    {
        DebugLog.log("NIR verified 1 isFromSharePressed = " + shouldShare);
        hideProgressDialog();

        Intent openMainActivity = new Intent(this, ReminderTimeSelectionActivity.class);
        openMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both branches put the extra, so the target always receives should_share as either true
        // or false.
        if (shouldShare) {
            openMainActivity.putExtra("should_share", true);
        } else {
            openMainActivity.putExtra("should_share", false);
        }

        startActivity(openMainActivity);
        DebugLog.log("NIR verified 2");
        finish();
    }

    /**
     * Offers three ways out of phone verification. The positive button only closes the dialog and
     * leaves the phone screen up. The negative button stores a verification time of 0 and clears
     * the first-verification flag. The neutral button postpones verification. After the negative
     * or neutral choice the activity finishes when shouldShare is set and otherwise opens reminder
     * time selection.
     */
    public void showSkipDialog()
    {
        errorDialog = new AlertDialog.Builder(this).create();
        errorDialog.setTitle(getResources().getString(R.string.skip_phrase_title));
        errorDialog.setMessage(getResources().getString(R.string.skip_phrase));
        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.skip_verify), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.skip_never), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores 0 instead of a future timestamp like the not-now path, and clears the
                // same first-verification flag.
                co.telvanor.reminders.UserPrefs.getInstance().setVerificationTime(RegisterActivity.this, 0);
                co.telvanor.reminders.UserPrefs.getInstance().clearSmsFirstVerificationNeeded(RegisterActivity.this);

                if (shouldShare) {
                    finish();
                } else {
                    openReminderTimeSelection();
                }
            }
        });

        errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.skip_not_now), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // 1000 * 60 * 60 * 24 * 14 is 1,209,600,000 ms, which still fits in an int before
                // being widened to long.
                long timeToAdd = 1000 * 60 * 60 * 24 * 14; // for 14 days
                // The first deferral from this dialog gets 14 days and flips the first-time flag,
                // so every later deferral gets the longer delay.
                if (co.telvanor.reminders.UserPrefs.getInstance().isVerificationPopupFirstTime(RegisterActivity.this)) {
                    co.telvanor.reminders.UserPrefs.getInstance()
                            .setVerificationPopupFirstTime(RegisterActivity.this, false);
                } else {
                    // 1000L * 60 * 60 * 24 * 30 * 3 is 7,776,000,000 ms, above the int maximum of
                    // 2,147,483,647, so the long literal keeps the product from overflowing.
                    timeToAdd = 1000L * 60 * 60 * 24 * 30 * 3; // for 90 days
                }

                // The stored value is an absolute wall-clock time in milliseconds: now plus the
                // chosen delay.
                co.telvanor.reminders.UserPrefs.getInstance()
                        .setVerificationTime(RegisterActivity.this, System.currentTimeMillis() + timeToAdd);
                co.telvanor.reminders.UserPrefs.getInstance().clearSmsFirstVerificationNeeded(RegisterActivity.this);

                if (shouldShare) {
                    finish();
                } else {
                    openReminderTimeSelection();
                }
            }
        });
        errorDialog.show();
    }

    /**
     * Hides the soft keyboard whenever focus leaves the given field, so it does not stay open over
     * the next screen.
     */
    public void setupKeyboardDismiss(EditText field)
    {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

    }

    /**
     * Records the state for onKeyDown, hides all eight screen layouts, then shows only the one for
     * the given state and calls its setup method to bind its buttons. Setup runs on every visit,
     * but setOnClickListener replaces the previous listener, so handlers do not pile up. State 7,
     * the verifying screen, has no setup because it has no buttons.
     */
    public void setScreenVisibility(int screenState)
    {
        this.screenState = screenState;

        DebugLog.log("setScreenVisibility 1");

        // Make all invisible
        findViewById(R.id.reg_main).setVisibility(View.GONE);
        findViewById(R.id.reg_email).setVisibility(View.GONE);
        findViewById(R.id.reg_forgot_pass).setVisibility(View.GONE);
        findViewById(R.id.reg_password).setVisibility(View.GONE);
        findViewById(R.id.reg_signin).setVisibility(View.GONE);
        findViewById(R.id.reg_verify_phone).setVisibility(View.GONE);
        findViewById(R.id.reg_verify_pin).setVisibility(View.GONE);
        findViewById(R.id.reg_verify_verifying).setVisibility(View.GONE);

        DebugLog.log("setScreenVisibility 2");

        // then make a single one visible and setup buttons
        switch (screenState) {
            case 0:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_main);
                setupMainScreen();
                break;

            case 1:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_email);
                setupEmailScreen();
                break;

            case 2:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_forgot_pass);
                setupForgotScreen();
                break;

            case 3:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_password);
                setupPasswordScreen();
                break;

            case 4:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_signin);
                setupSigninScreen();
                break;

            case 5:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_verify_phone);
                setupPhoneScreen();
                break;

            case 6:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_verify_pin);
                setupPinScreen();
                break;

            case 7:
                currentLayout = (RelativeLayout) findViewById(R.id.reg_verify_verifying);
                break;
        }

        DebugLog.log("setScreenVisibility 3");
        // For a state outside 0 to 7 no case matches, and the layout shown last time is made
        // visible again.
        currentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the verifying dialog and starts phone verification through a new PhoneVerification.
     * The static registerActivity field is set before sendPhoneNumber, so it already refers to
     * this activity when the number is sent.
     */
    public void openSmsComposer(String phone)
    {
        showVerifyingDialog();

        verificationView = new PhoneVerification(this);
        PhoneVerification.registerActivity = this;
        verificationView.sendPhoneNumber(phone);
    }

    /**
     * Relies on verificationView from openSmsComposer, so a PIN can only be checked after a number
     * was sent from this activity instance.
     */
    public void verifyPin(String pin)
    {
        showVerifyingDialog();
        verificationView.confirmCode(pin);
    }

    public boolean isValidEmail(String email)
    {
        return email.indexOf(".") >= 0 && email.indexOf("@") >= 0;
    }

    /**
     * The view's window token selects the window whose keyboard is closed; flag 0 adds no extra
     * conditions.
     */
    public void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Forwards every result to callbackManager so the Facebook login started from the main screen
     * can deliver its outcome to the callback registered there.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the verification flags from UserPrefs only for logging, builds the Google sign-in
     * options, inflates the layout and reads the intent extras. If no userId of at least two
     * characters is stored, it registers an account with empty credentials. Either way it shows
     * the phone screen at once.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean isAuthenticationNeeded = co.telvanor.reminders.UserPrefs.getInstance().isSmsAuthNeeded(this);
        boolean isUserRegistrationNeeded = co.telvanor.reminders.UserPrefs.getInstance().isUserRegNeeded(this);
        boolean isFirstVerificationNeeded = co.telvanor.reminders.UserPrefs.getInstance()
                .isSmsFirstVerificationNeeded(this);

        DebugLog.log("NIR RegisterActivity onCreate isUIDExists = " + !co.telvanor.reminders.UserPrefs.getInstance()
                .getUid(this)
                .equals("") + " isAuthenticationNeeded = " + isAuthenticationNeeded + " isUserRegistrationNeeded = "
                + isUserRegistrationNeeded + " isFirstVerificationNeeded = " + isFirstVerificationNeeded);

        long timeToVerify = co.telvanor.reminders.UserPrefs.getInstance().getVerificationTime(this);
        DebugLog.log("NIR RegisterActivity timeToVerify = " + timeToVerify);
        DebugLog.log("NIR timeToVerify diff  = " + (timeToVerify - System.currentTimeMillis()));

        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        // The layout must be set before setScreenVisibility, because that method looks up every
        // screen with findViewById.
        setContentView(R.layout.activity_register);

        username = findAccountEmail();
        Intent intent = getIntent();
        boolean isOnlyAuthentication = intent.getBooleanExtra("isOnlyAuthentication", false);
        fromPopup = intent.getBooleanExtra("isFromPopup", false);
        DebugLog.log("isOnlyAuthentication=" + isOnlyAuthentication);

        // Both credentials are emptied here, so the registerUser call below sends empty values and
        // the email screen starts blank.
        username = "";
        password = "";

        String uid = co.telvanor.reminders.UserPrefs.getInstance().getUid(this);
        // A null or short uid such as "" or "x" means no server account yet. registerUser is
        // asynchronous: its callback later shows screen 5 again or switches to screen 1.
        if (uid == null || uid.length() < 2) {
            // User was not created. create now
            registerUser();
        }

        // The phone screen appears immediately, while any registration request is still pending
        // under the progress dialog.
        setScreenVisibility(5);
        // Assigned after the screen is set up; the skip handlers read shouldShare only when
        // clicked, so they see this value.
        shouldShare = isOnlyAuthentication;
    }

    /**
     * Handles only the first back event of a key repeat. The main, email and phone screens finish
     * the activity. The forgot, password and sign-in screens return to the email screen. The PIN
     * screen returns to the phone screen, and the verifying screen swallows the key. Anything not
     * handled goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            switch (screenState) {
                case 0:
                    finish();
                    handled = true;
                    break;

                case 1:
                    finish();
                    handled = true;
                    break;

                case 2:
                    setScreenVisibility(1);
                    handled = true;
                    break;

                case 3:
                    setScreenVisibility(1);
                    handled = true;
                    break;

                case 4:
                    setScreenVisibility(1);
                    handled = true;
                    break;

                case 5:
                    finish();
                    handled = true;
                    break;

                case 6:
                    setScreenVisibility(5);
                    handled = true;
                    break;

                // The key is consumed with no action, so back cannot interrupt verification.
                case 7:
                    // don't allow anything
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // Side screens ===============================================================================
    public void setupMainScreen()
    {
        // The sign-in link opens screen 4, while the email and Google icons below both lead to the
        // email screen (1).
        TextView loginButton = ((TextView) findViewById(R.id.reg_email_signin_me_button));
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(4);
            }
        });

        ImageView emailButton = ((ImageView) findViewById(R.id.reg_main_social_email));
        emailButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(1);
            }
        });

        ImageView googleButton = ((ImageView) findViewById(R.id.reg_main_social_google));
        googleButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(1);
            }
        });

        // The Facebook LoginButton is restyled to the social icon with its own drawables removed,
        // and it requests only the user_friends read permission.
        LoginButton button = (LoginButton) findViewById(R.id.reg_main_social_facebook);
        button.setBackgroundResource(R.drawable.social_icon_facebook);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setReadPermissions("user_friends");

        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        // Each outcome is only logged; nothing from the login result is stored.
        button.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onCancel()
            {
                DebugLog.log("This is a facebook login cancel");
            }

            @Override
            public void onError(FacebookException e)
            {
                DebugLog.log("This is a facebook login error");
                e.printStackTrace();
            }

            @Override
            public void onSuccess(LoginResult loginResult)
            {
                DebugLog.log("This is a facebook login success");
            }
        });
    }

    /**
     * Prefills the field from username, and on continue requires isValidEmail before calling
     * checkUsername. The skip link clears both credentials and registers an account without them.
     */
    public void setupEmailScreen()
    {
        final EditText emailField = (EditText) findViewById(R.id.reg_email_textfield);
        emailField.setText(username);

        setupKeyboardDismiss(emailField);
        Button loginButton = (Button) findViewById(R.id.reg_email_continue_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("registration_email_entered", null, null);

                // Concatenating with "" turns the Editable into a String and never yields null.
                username = "" + emailField.getText();
                if (isValidEmail(username) == true) {
                    checkUsername();
                } else {
                    Toast.makeText(RegisterActivity.this, "Please enter a valid email",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView signupButton = (TextView) findViewById(R.id.reg_email_signin_sign_button);
        signupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(4);
            }
        });

        TextView skipButton = (TextView) findViewById(R.id.reg_email_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("registration_skipped", null, null);

                username = "";
                password = "";
                registerUser();
            }
        });
    }

    /**
     * Masks the password field and on login accepts four or more characters, so "abcd" passes and
     * "abc" does not. It then calls registerUser with the username kept from the email screen.
     */
    public void setupPasswordScreen()
    {
        final EditText passwordField = (EditText) findViewById(R.id.reg_password_pass_textfield);
        setupKeyboardDismiss(passwordField);

        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        Button loginButton = (Button) findViewById(R.id.reg_password_login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("registration_password_entered", null, null);

                password = "" + passwordField.getText();
                if (password.length() >= 4) {
                    registerUser();
                } else {
                    Toast.makeText(RegisterActivity.this, "Password too short",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView signupButton = (TextView) findViewById(R.id.reg_password_signin_button);
        signupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(4);
            }
        });
    }

    /**
     * Checks the email first and the password length second, so an invalid email is reported even
     * when the password is also short; loginUser runs only when both pass.
     */
    public void setupSigninScreen()
    {
        final EditText emailField = (EditText) findViewById(R.id.reg_singin_email_textfield);
        final EditText passwordField = (EditText) findViewById(R.id.reg_singin_password_textfield);

        setupKeyboardDismiss(emailField);
        setupKeyboardDismiss(passwordField);

        // Masking is applied in code with the default typeface, independent of how the layout
        // declares the field.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        Button loginButton = (Button) findViewById(R.id.reg_signin_login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("signin_button_pressed", null, null);

                username = "" + emailField.getText();
                password = "" + passwordField.getText();

                if (isValidEmail(username) == true) {
                    if (password.length() >= 4) {
                        loginUser();
                    } else {
                        Toast.makeText(RegisterActivity.this, "Password too short",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this, "Please enter a valid email",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView signupButton = (TextView) findViewById(R.id.reg_signin_signin_button);
        signupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(1);
            }
        });

        TextView restorePassword = (TextView) findViewById(R.id.text_reg_forgot_pass);
        restorePassword.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button signin pressed");
                setScreenVisibility(2);
            }
        });
    }

    /**
     * Sends whatever is typed as the username for a reset, with no email check, so an empty field
     * still triggers a request.
     */
    public void setupForgotScreen()
    {
        final EditText forgotField = (EditText) findViewById(R.id.reg_forgot_textfield);
        setupKeyboardDismiss(forgotField);

        Button loginButton = (Button) findViewById(R.id.reg_forgot_login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                username = "" + forgotField.getText();
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("forgot_password_button_pressed", null, null);
                restorePassword();
            }
        });
    }

    /**
     * Prefills the number from the static UserInfo.phoneNumber when it is set. Continue accepts at
     * least seven characters of raw text, separators included, so "555-1234" (8 characters) passes
     * and "12345" does not.
     */
    public void setupPhoneScreen()
    {
        final EditText phoneField = (EditText) findViewById(R.id.reg_verify_textfield);
        setupKeyboardDismiss(phoneField);

        if (co.telvanor.utils.UserInfo.phoneNumber != null) {
            phoneField.setText(co.telvanor.utils.UserInfo.phoneNumber);
        }

        Button loginButton = (Button) findViewById(R.id.reg_verify_login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("phone_verification_pressed", null, null);

                // Looks the field up again by id, which yields the same view as phoneField.
                String phoneNumber = ((EditText) findViewById(R.id.reg_verify_textfield)).getText().toString();
                if (phoneNumber.length() >= 7) {
                    openSmsComposer(phoneNumber);
                } else {
                    Toast.makeText(RegisterActivity.this, "Invalid phone number",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        Button skipButton = (Button) findViewById(R.id.reg_verification_skip_in_phone);
        // From a popup the skip button only gets a different label; its handler stays the same.
        if (fromPopup) {
            skipButton.setText(getResources().getString(R.string.verification_skip_second));
        }
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("phone_verification_begining_skipped", null, null);
                DebugLog.log("Button reg_verification_skip_in_phone pressed");
                showSkipDialog();
            }
        });
    }

    /**
     * The resend button returns to the phone screen so a number can be sent again. The verify
     * button passes the typed PIN unchecked to verifyPin.
     */
    public void setupPinScreen()
    {
        final EditText pinField = (EditText) findViewById(R.id.reg_pin_textfield);
        setupKeyboardDismiss(pinField);

        Button resendButton = (Button) findViewById(R.id.reg_verify_resend);
        resendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DebugLog.log("Button continue pressed");
                setScreenVisibility(5);
            }
        });

        Button verifyButton = (Button) findViewById(R.id.reg_verify_submit);
        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("phone_verification_enter_PIN", null, null);
                verifyPin(pinField.getText().toString());
            }
        });

        TextView verifyLater = (TextView) findViewById(R.id.reg_verification_skip);
        verifyLater.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                com.quatezo.android.analytics.AnalyticsHandler.getInstance()
                        .logEvent("phone_verification_skipped", null, null);
                DebugLog.log("Button reg_verification_skip pressed");

                // 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms, just above the int maximum, so
                // the long literal keeps the product from overflowing.
                long timeToAdd = 1000L * 60 * 60 * 24 * 30; // for month
                co.telvanor.reminders.UserPrefs.getInstance()
                        .setVerificationTime(RegisterActivity.this, System.currentTimeMillis() + timeToAdd);
                co.telvanor.reminders.UserPrefs.getInstance().clearSmsFirstVerificationNeeded(RegisterActivity.this);

                // Same exit as in showSkipDialog: finish when only authentication was requested,
                // otherwise continue to reminder time selection.
                if (shouldShare) {
                    finish();
                } else {
                    openReminderTimeSelection();
                }
            }
        });

    }
}
