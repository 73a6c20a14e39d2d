/*
 * Sends the user's phone number to the server, then checks the SMS code they enter.
 * sendPhoneNumber posts the number and schedules a switch to the verification screen 12 seconds
 * later. confirmCode posts the code; on success onPhoneVerified clears the stored verification
 * flags and calls cancelPopups, which drops the pending switch and moves the activity on to
 * reminder time selection. The progress dialog, handler, runnable and activity are static, so they
 * are shared by every instance, including those made inside network callbacks. The
 * SMSSentVerificationNeeded flag lives in the "clickme" preferences file.
 */
package co.telvanor.Views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import co.telvanor.RegisterActivity;
import co.telvanor.network.RequestSender;
import co.telvanor.network.ResponseCallback;
import co.telvanor.reminders.UserPrefs;

import com.quatezo.android.analytics.AnalyticsHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerification {

    /**
     * Static so that any instance can dismiss it, including the one built in confirmCode's
     * callback; this class only dismisses it and never creates it.
     */
    static ProgressDialog progressDialog = null;
    static Handler handler = null;
    /**
     * Kept together with handler so that cancelPopups can remove the pending screen switch; the
     * two are always cleared together.
     */
    static Runnable timeoutRunnable;

    /**
     * Assigned from outside. openVerificationScreen uses it without a null check, so it must be
     * set before that runs.
     */
    public static RegisterActivity registerActivity = null;

    Context context;
    String pendingValue = "";

    public PhoneVerification(Context context) {
        this.context = context;
    }

    /**
     * The order matters: the flags are cleared first, then cancelPopups stops the delayed switch
     * and opens reminder time selection.
     */
    public void onPhoneVerified() {
        Toast.makeText(context, "Phone Verified", Toast.LENGTH_LONG).show();
        AnalyticsHandler.getInstance().logEvent("phone_verification_success", null, null);

        setSmsVerificationNeeded(false);
        UserPrefs.getInstance().clearSmsAuthNeeded(context);
        UserPrefs.getInstance().clearSmsFirstVerificationNeeded(context);
        cancelPopups();
    }

    public void openVerificationScreen(Context context) {
        // The screen switch comes only from the static activity; the method does nothing with its
        // context argument.
        registerActivity.hideProgressDialog();
        registerActivity.setScreenVisibility(6);
    }

    public void sendPhoneNumber(String phoneNum) {
        // Show the verification screen after a fixed delay
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
                openVerificationScreen(context);
            }
        };
        // The switch fires 12 s (12000 ms) after this call whatever the server replies, unless
        // cancelPopups removes it first.
        handler.postDelayed(timeoutRunnable, 12000);

        final String userId = UserPrefs.getInstance().getUid(context);
        JSONObject data = new JSONObject();

        try {
            data.put("phoneNum", phoneNum);
            data.put("userId", userId);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }

        RequestSender.sendRequest("https://test.server.example/users/setphone", data, context, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is only logged; the delayed runnable, not this callback, drives what
                // the user sees.
                Log.d("CM", "User set phone: " + response.toString());
            }

            @Override
            public void onError(Exception error) {
                Log.d("CM", "User registration error");
            }
        });

    }

    public void setSmsVerificationNeeded(boolean needed) {
        SharedPreferences prefs = context.getSharedPreferences("clickme", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("SMSSentVerificationNeeded", needed);
        // commit writes to disk synchronously, so the flag is saved before the caller goes on.
        e.commit();
    }

    public void cancelPopups() {
        // Clear progress dialogue if exists
        Log.d("Sam", "Removing all popups");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The handler and runnable are reset only when a runnable is pending.
        if (handler != null) {
            if (timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
                handler = null;
                timeoutRunnable = null;
            }
        }
        // Null when the SMS arrives without the register screen (e.g. in a new process).
        if (registerActivity == null) {
            return;
        }
        // The Thread object serves only as a Runnable for the UI thread and is never started.
        registerActivity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                registerActivity.openReminderTimeSelection();
            }
        }));
    }

    public void confirmCode(String code) {
        Log.d("CM", "Confirming verification code");

        final String userId = UserPrefs.getInstance().getUid(context);
        JSONObject data = new JSONObject();

        try {
            data.put("code", code);
            data.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestSender.sendRequest("https://test.server.example/users/confirm", data, context, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CM", "User confirm: " + response.toString());
                // Defaults to "error", so a reply without a status field counts as a failure.
                String status = "error";
                try {
                    status = response.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // A fresh instance works here because everything it touches is static or in
                // preferences.
                PhoneVerification phoneVerification = new PhoneVerification(context);

                // Any status other than "error" counts as success, for example "ok".
                if (!status.equals("error")) {
                    phoneVerification.onPhoneVerified();
                } else {
                    Toast.makeText(context, "Code verification failed", Toast.LENGTH_LONG).show();
                    phoneVerification.openVerificationScreen(context);
                }
            }

            @Override
            public void onError(Exception error) {
                // On a network error nothing is shown, and the current screen stays as it is.
                Log.d("CM", "User code confirm error");
            }
        });
    }

    public boolean isSmsVerificationNeeded() {
        SharedPreferences prefs = context.getSharedPreferences("clickme", Context.MODE_PRIVATE);
        // Returns false when the flag has never been written.
        return prefs.getBoolean("SMSSentVerificationNeeded", false);
    }

    public void navigateToHome() {
        if (registerActivity != null) {
            // Does nothing if no activity is registered.
            registerActivity.setScreenVisibility(5);
        }
    }
}
