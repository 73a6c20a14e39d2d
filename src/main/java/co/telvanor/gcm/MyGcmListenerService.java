/*
 * Turns a push message into local data. The JSON in the msgToShare extra becomes a MagicMessage,
 * its image and audio addresses are downloaded to app files and replaced by their paths, and the
 * isMagic extra picks the branch. addToChat appends the message to a stored reminder's chat
 * history and broadcasts a refresh, while openShare starts the share screen and posts a
 * notification. All extras arrive as strings and are parsed here, so a missing or malformed one
 * throws, and onMessageReceived catches everything, logging and dropping the message.
 */
package co.telvanor.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import co.telvanor.R;
import co.telvanor.ReminderBaseActivity;
import co.telvanor.RemindersLogActivity;
import co.telvanor.magic.MagicMessage;
import co.telvanor.magic.MessageJsonParser;
import co.telvanor.magic.MessageList;
import co.telvanor.network.RequestSender;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.utils.DebugLog;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A message pushed by ReminderBaseActivity.pushReminderToServer, on a worker thread: a magic one
 * joins the chat of its reminder, any other is a reminder someone shared, opened on the share
 * screen. The message's image and sound are fetched to files first, as the app reads local paths.
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Any exception from parsing, downloading, the database or an activity start ends in the
        // catch below, and nothing retries the message.
        try {
            MessageJsonParser parser = new MessageJsonParser(this);
            // The body and the image and audio addresses all come from this one JSON extra.
            MagicMessage message = parser.mapper.readValue(data.getString("msgToShare"), MagicMessage.class);
            // Downloads run before the branch, so both the chat and the share screen get local
            // paths; each download blocks this worker thread until it finishes.
            message.imagePath = fetch(message.imagePath);
            message.audioPath = fetch(message.audioPath);
            // Only the exact string "true" counts; a missing or other value takes the share path.
            if ("true".equals(data.getString("isMagic"))) {
                addToChat(parser, message, data);
            } else {
                openShare(message, data);
            }
        } catch (Exception e) {
            // This log line is the only trace of a dropped message.
            DebugLog.log("Pushed message not handled: " + e);
        }
    }

    /**
     * The share screen opens and saves the share as not yet accepted. Its notification, whose id
     * is the last four digits of the date, opens the log, where the share waits too.
     */
    void openShare(MagicMessage message, Bundle data) throws Exception {
        // reminderOrigDate is the shared reminder's date, as Date.toString() writes it
        String date = String.valueOf(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                .parse(data.getString("reminderOrigDate")).getTime());
        // The shared reminder's date fills both date positions. NEW_TASK is required because a
        // service has no task of its own to start an activity in.
        startActivity(ReminderBaseActivity.getShareIntent(this, message.body, message.imagePath, message.audioPath,
                true, data.getString("originPhone"), date, date, "", null, true, 0, false, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The id comes from the last four characters of the millisecond string, so a value ending
        // in 5678 posts id 5678, and a later share whose date ends the same replaces that
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(data.getString("originPhone"))
                .setContentText(message.body)
                .setSmallIcon(R.drawable.icon_192_light)
                .setContentIntent(PendingIntent.getActivity(this, 0, RemindersLogActivity.newIntent(this), 0));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(Integer.parseInt(date.substring(date.length() - 4)), builder.build());
    }

    /**
     * The message, task state and flags are stored with the reminder named by reminderId, as the
     * chat stores them, the reminder is marked new (type 100) and the log and an open chat reload.
     * A request the admin has not seen yet first becomes a magic reminder of the user who sent it,
     * accepted so that its chat opens; elsewhere an unknown one is dropped.
     */
    void addToChat(MessageJsonParser parser, MagicMessage message, Bundle data) {
        ReminderDbManager reminderStore = new ReminderDbManager(this);
        // reminderId must be a decimal number; a missing or malformed one throws
        // NumberFormatException, which onMessageReceived catches.
        long id = Long.parseLong(data.getString("reminderId"));
        ReminderDbManager.Reminder reminder = reminderStore.getReminder(id);
        if (reminder == null) {
            if (!reminderStore.isMagicAdmin()) {
                return;
            }
            // The new reminder takes the server's id, so later messages for the same chat find it
            // with getReminder. It is stored at once and saved again below, with the message.
            reminder = new ReminderDbManager.Reminder(data.getString("originPhone"), 0);
            reminder.setReminderId(id);
            reminder.setMagic(true);
            reminder.setMagicUserId(data.getString("uid"));
            reminder.setFreeText(message.body);
            reminder.setDate(new Date());
            reminder.setSharedAccepted(true);
            reminderStore.addReminder(reminder);
        }
        // The stored history is a JSON list; a null result from the parser starts an empty list.
        List<MagicMessage> messages = parser.parseMessages(reminder.getMagicMessage());
        if (messages == null) {
            messages = new ArrayList<MagicMessage>();
        }
        // The new message goes at the end, so the history keeps the order in which messages
        // arrived.
        messages.add(message);
        MessageList list = new MessageList();
        list.setMessages(messages);
        // The whole history is rewritten as one JSON string on every message.
        reminder.setMagicMessage(parser.toJson(list));
        // A missing or non-numeric taskState throws NumberFormatException, and onMessageReceived
        // drops the message.
        reminder.setMagicTaskState(Integer.parseInt(data.getString("taskState")));
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing flag
        // becomes false.
        reminder.setMagicApprovalNeeded(Boolean.parseBoolean(data.getString("isMagicApprovalNeeded")));
        reminder.setMagicPaymentNeeded(Boolean.parseBoolean(data.getString("isMagicPaymentNeeded")));
        reminder.setType(100);
        reminderStore.saveReminder(reminder);
        // Receivers registered for this action reload. Nothing is broadcast when the method
        // returned early above.
        sendBroadcast(new Intent("co.telvanor.refreshList"));
    }

    /**
     * An uploaded file's address (through the backend setting) becomes a file of the app's own; an
     * empty address stays as it is.
     */
    String fetch(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // The current time in ms prefixes the name, so two downloads made at different times of
        // files with the same last segment do not overwrite each other.
        File file = new File(getFilesDir(), System.currentTimeMillis() + "-" + Uri.parse(url).getLastPathSegment());
        // try-with-resources closes both streams even when reading or writing fails; the
        // IOException still propagates to onMessageReceived.
        try (InputStream in = new URL(RequestSender.address(this, url)).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // getFilesDir is absolute, so the returned path is absolute too.
        return file.getPath();
    }
}
