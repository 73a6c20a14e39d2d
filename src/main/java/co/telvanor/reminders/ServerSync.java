/*
 * Turns reminder changes and a scanned QR code into JSON bodies and posts each to its own path
 * under SERVER_URL through send. Every body carries the user id from UserPrefs. Add and update
 * send the same full set of reminder fields, while delete sends only the ids. Replies are not
 * read: a success only stamps the app's sync time, and a failure is only logged.
 */
package co.telvanor.reminders;

import android.content.Context;

import co.telvanor.ClickmeApp;
import co.telvanor.network.RequestDatabase;
import co.telvanor.network.RequestSender;
import co.telvanor.network.ResponseCallback;
import co.telvanor.utils.DebugLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server's copy of the user's reminders. Every call returns at once: RequestSender posts
 * in the background, or stores the request while offline and resends it later.
 */
public class ServerSync {

    /**
     * Each call appends a path such as reminder/add to this base, so the trailing slash must stay.
     */
    static final String SERVER_URL = "https://backend.example/";

    public void addReminder(ReminderDbManager.Reminder reminder, Context context) {
        // Add and update differ only in path; the server gets every field each time.
        send("reminder/add", toJson(reminder, context), context);
    }

    public void updateReminder(ReminderDbManager.Reminder reminder, Context context) {
        send("reminder/update", toJson(reminder, context), context);
    }

    public void deleteReminder(ReminderDbManager.Reminder reminder, Context context) {
        // A delete carries only the user id and the reminder id.
        JSONObject body = new JSONObject();
        try {
            body.put("userId", UserPrefs.getInstance().getUid(context));
            body.put("reminderId", reminder.getReminderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("reminder/delete", body, context);
    }

    /**
     * Links this user to the account or device whose QR code was scanned.
     */
    public void uploadQrCode(String scannedText, Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", UserPrefs.getInstance().getUid(context));
            body.put("qrCode", scannedText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("users/qrcode", body, context);
    }

    /**
     * True while requests made offline wait to be resent.
     */
    public static boolean isSyncNeeded(Context context) {
        // The stored requests are read on every call, so the answer follows the current offline
        // queue.
        return !new RequestDatabase(context).getPendingRequests().isEmpty();
    }

    private static JSONObject toJson(ReminderDbManager.Reminder reminder, Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", UserPrefs.getInstance().getUid(context));
            body.put("reminderId", reminder.getReminderId());
            // Dates go as ms since the epoch. time() sends 0 for a missing date, so an unset
            // original creation date arrives as 0.
            body.put("date", time(reminder.getDate()));
            body.put("originalCreationDate", time(reminder.getOriginalCreationDate()));
            body.put("phoneNumber", reminder.getPhoneNumber());
            body.put("displayName", reminder.getDisplayName());
            body.put("text", reminder.getFreeText());
            body.put("type", reminder.getType());
            body.put("completed", reminder.isCompleted());
            body.put("isTodo", reminder.isTodo());
            body.put("isImportant", reminder.isImportant());
            body.put("isMagic", reminder.isMagic());
        } catch (JSONException e) {
            // A failed put is only printed; the body sent holds whatever fields were added before
            // it.
            e.printStackTrace();
        }
        return body;
    }

    private static long time(Date date) {
        return date != null ? date.getTime() : 0;
    }

    private static void send(final String path, JSONObject body, Context context) {
        // path is final so that the anonymous callback can use it in its log line.
        RequestSender.sendRequest(SERVER_URL + path, body, context, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a successful reply moves the sync time, to the moment the reply arrived.
                ClickmeApp.setSyncTimestamp(System.currentTimeMillis());
            }

            @Override
            public void onError(Exception e) {
                // Failures are logged with the path only; nothing here retries.
                DebugLog.log("Sync " + path + " failed");
            }
        });
    }
}
