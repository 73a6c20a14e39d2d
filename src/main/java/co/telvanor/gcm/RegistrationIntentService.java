/*
 * Obtains a GCM registration token for a sender id passed in the intent, reports it to the backend
 * and subscribes it to the topics in TOPICS. onHandleIntent gets the token, then calls
 * sendTokenToServer and subscribeToTopics in that order. It records in default shared preferences
 * whether those steps finished without throwing, and sends a local registrationComplete broadcast
 * either way. The token is stored in UserPrefs only after the server answers with status ok, so a
 * refused or failed update is sent again the next time the same token comes through.
 */
package co.telvanor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.telvanor.network.ResponseCallback;
import co.telvanor.network.RequestSender;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.utils.DebugLog;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    /**
     * Each entry is subscribed as /topics/ followed by its name.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The name labels the IntentService's worker thread.
        super("RegIntentService");
    }

    private void sendTokenToServer(final String token) {

        // A token equal to the stored one is not sent again. The stored one is written only after
        // an ok reply from the server.
        if (UserPrefs.getInstance().getGcmToken(this).equals(token)) {
            DebugLog.log("We already have this token (and sent to server already)");
            return;
        }

        final String UID = UserPrefs.getInstance().getUid(this);
        // Without a user id nothing is sent and the token is not stored, so it is sent on a later
        // call once the id exists.
        if ((UID != null) && (!UID.equals(""))) {
            JSONObject req = new JSONObject();
            try {
                req.put("userID", UID);
                req.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestSender.sendRequest("https://test.remindo.example/users/updatetoken", req, this, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    // Any status other than ok, including a missing one, leaves the stored token
                    // unchanged.
                    if (!"ok".equals(response.optString("status"))) {
                        DebugLog.log("Server refused the token: " + response);
                        return;
                    }
                    DebugLog.log("update token Success");
                    UserPrefs.getInstance().setGcmToken(RegistrationIntentService.this, token);
                }

                @Override
                public void onError(Exception exception) {
                    DebugLog.log("Error updating user token");
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            });
        }
        }


    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token The GCM registration token.
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        String SenderId="";
        Bundle extras = intent.getExtras();
        if (extras!=null) {
            SenderId = extras.getString("SENDER_ID");
        }

        Log.d("CM","Registering to GCM with senderID: "+SenderId);

        // An empty sender id skips registration and the completion broadcast.
        if (!SenderId.equals("")) {
            try {
                Log.i("RegIntentService","GCM Trying to register");
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(SenderId,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i("RegIntentService", "GCM Registration Token received");

                sendTokenToServer(token);


                // Subscribe to topic channels
                subscribeToTopics(token);

                // Remember whether the token was sent to the server.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } catch (Exception e) {
                // An exception from getting the token, sending it or subscribing lands here and
                // clears the flag.
                Log.d("RegIntentService", "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            }
            // Notify UI that registration has completed.
            Intent registrationComplete = new Intent("registrationComplete");
            // The broadcast carries no result; the outcome is kept only in the sentTokenToServer
            // preference.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }
}
