/*
 * Started service that keeps the screenshot watcher running and also shows overdue reminders. On
 * creation it builds a ScreenshotObserver, arms the Alarm chain, reads the launch-on-screenshot
 * setting into the static isEnabled flag that the observer checks, and starts watching. Every
 * start command, including each Alarm tick, re-reads that flag and calls checkReminders.
 * checkReminders loads all reminders and hands each overdue, pending and accepted one to
 * showReminder. showReminder starts a sound through SoundUtils, posts a notification keyed by the
 * reminder id and may open the reminder popup.
 */
package co.telvanor.screenshots;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.telvanor.R;
import co.telvanor.ReminderBaseActivity;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.utils.DebugLog;
import co.telvanor.utils.SoundUtils;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.utils.PhoneUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class ScreenShotServiceTwo extends Service {

    /**
     * Static so that ScreenshotObserver's event callback can read it without a service reference;
     * it is rewritten from the same preference in onCreate and on every start, and defaults to
     * true when the key is unset.
     */
    public static boolean isEnabled = false;
    public ScreenshotObserver observer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("CM", "BLA created. Goood morninig");

        observer = new ScreenshotObserver(this);

        // Start the periodic poll
        Alarm alarm = new Alarm();
        // Arming here starts the 55-second Alarm chain as soon as the service is first created,
        // before any start command arrives.
        alarm.scheduleAlarm(this);

        // Get the enabled/disabled value
        isEnabled = getSharedPreferences("co.telvanor.settings", 0).getBoolean("co.telvanor.settings.isLaunchUponScreenshot", true);

        // Start watching
        observer.startWatching();

        Log.d("CM", "BLA Goood morninig");
    }

    @Override
    public void onDestroy() {
        // The null check makes a second onDestroy do nothing, and the termination event is logged
        // only when an observer was actually closed.
        if(observer != null) {
            observer.close();
            observer = null;
            AnalyticsHandler.getInstance().logEvent("screenshot_service_two_terminated", null, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Get the enabled/disabled value
        isEnabled = getSharedPreferences("co.telvanor.settings", 0).getBoolean("co.telvanor.settings.isLaunchUponScreenshot", true);

        Log.d("CM", "BLA onStartCommand isEnabled = " + isEnabled);

        // Runs on every start, so together with the Alarm chain the reminder scan repeats about
        // every 55 seconds.
        checkReminders(this);

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent, which is harmless because the intent is never
        // read.
        return START_STICKY;
    }

    /**
     * Check to see if there are reminders on the queue
     */
    public void checkReminders(Context aContext)
    {
        // Get the database instance
        try
        {
            ReminderDbManager remindersDbManager = new ReminderDbManager(aContext);

            // The cast selects the SQLiteDatabase overload of getAllReminders.
            List<Reminder> allRemindersList = remindersDbManager.getAllReminders((SQLiteDatabase) null);

            // 30 seconds ago
            long thirtySecondsAgo = System.currentTimeMillis() - 30000;

            for(int i=0; i<allRemindersList.size(); i++)
            {
                // A reminder counts as overdue only if it is not completed, not flagged as set to
                // the past, not a to-do, and dated before the threshold.
                if(!allRemindersList.get(i).isCompleted() &&
                        !allRemindersList.get(i).isSetToPast() &&
                        !allRemindersList.get(i).isTodo() &&
                        allRemindersList.get(i).getDate().getTime() < thirtySecondsAgo)
                {
                    // Unshared reminders always pass; shared ones pass only once accepted.
                    if(!allRemindersList.get(i).isShared() ||
                            (allRemindersList.get(i).isShared() && allRemindersList.get(i).isSharedAccepted()))
                    {
                        showReminder(allRemindersList.get(i));
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception ends the scan for this start, so reminders after the failing one are
            // not shown until the next start.
            e.printStackTrace();
        }
    }

    /**
     * Show the popup of a reminder
     *
     * @param aReminder
     */
    public void showReminder(Reminder aReminder)
    {
        DebugLog.log("FAILSAFE Showing reminder tag: " + aReminder.getFreeText());

        ReminderDbManager pReminderDbManager = new ReminderDbManager(this);

        // Default sound choice; non-important reminders replace it with the stored sound id, and
        // important ones always request sound 9.
        int sound_id = 1;

        // checkReminders already filters out completed reminders, so this guard matters for other
        // callers; for a completed reminder only the analytics event at the end runs.
        if(!aReminder.isCompleted())
        {
            // Notification sound (has to come before the display popup)
            Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // This check gates only the sound; the notification and popup below are built for
            // every non-completed reminder.
            if(!aReminder.isShared() || (aReminder.isShared() && aReminder.isSharedAccepted()))
            {
                if(aReminder.isImportant())
                {
                    // For important reminders, silent and vibrate modes are switched to normal and
                    // the music stream is set to its maximum, so the alert is audible; nothing in
                    // this file restores the previous mode or volume.
                    switch (audio.getRingerMode())
                    {
                        case AudioManager.RINGER_MODE_SILENT:
                            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            DebugLog.log("Silent mode");
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if(true)
                            {
                                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                DebugLog.log("Vibrate mode");
                            }

                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if(true)
                            {
                                DebugLog.log("Normal mode");
                            }
                            break;
                    }

                    // Raise the music stream to its maximum volume
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                    // If important run notification loop
                    Intent soundServiceIntent = new Intent (this, SoundUtils.class);
                    if (soundServiceIntent != null)
                    {
                        // SoundUtils.onStartCommand turns Important=true into sound 9 anyway, so
                        // these two extras agree.
                        soundServiceIntent.putExtra("SOUND", 9);
                        soundServiceIntent.putExtra("Important", true);
                        this.startService(soundServiceIntent);
                    }
                }
                else
                {
                    // Start notification sound
                    sound_id = (int)pReminderDbManager.getSoundId();

                    Intent soundServiceIntent = new Intent (this, SoundUtils.class);
                    if (soundServiceIntent != null)
                    {
                        soundServiceIntent.putExtra("SOUND", sound_id);
                        soundServiceIntent.putExtra("Important", false);
                        this.startService(soundServiceIntent);
                    }
                }
            }

            // Intent that opens the reminder when the notification is tapped
            Intent reminderViewIntent = ReminderBaseActivity.getViewIntent(getApplicationContext(), aReminder);

            // Using the reminder id as the request code keeps one PendingIntent per reminder, and
            // FLAG_CANCEL_CURRENT replaces an earlier one for the same reminder so the new extras
            // apply; the long id is truncated to int.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) aReminder.getReminderId(),
                    reminderViewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            SharedPreferences prefs = getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
            // Defaults to true, so the popup activity opens unless the user has turned it off.
            boolean showPopup = prefs.getBoolean("co.telvanor.settings.showpopup", true);

            String contactInfoForNotification = "";

            if (aReminder.hasPhoneNumber())
            {
                String phoneNumberToDisplayForNotification = aReminder.getPhoneNumber();

                // When the stored number is missing or equals the localized unknown-contact text,
                // the display name is shown instead.
                if(phoneNumberToDisplayForNotification == null || phoneNumberToDisplayForNotification.equals(getString(R.string.contact_unknown)))
                {
                    phoneNumberToDisplayForNotification = aReminder.getDisplayName();
                }

                contactInfoForNotification = String.format(getString(R.string.notification_text_contact), phoneNumberToDisplayForNotification);
            }

            String imageInfoForNotification = "";

            if (aReminder.getImageUrl() != null && aReminder.getImageUrl().length() > 0)
            {
                String imageTitle = getString(R.string.reminder_type_image_title);

                imageInfoForNotification = String.format(getString(R.string.notification_text_image), imageTitle);
            }

            String freeTextInfoForNotification = "";
            if (aReminder.getFreeText() != null && aReminder.getFreeText().length() > 0)
            {
                freeTextInfoForNotification = aReminder.getFreeText();
            }

            String contentText = "";

            // The body is built from a contact line, then the free text and/or a localized sound
            // label: text "Buy milk" with a voice URL gives "Buy milk\n" plus the label, without
            // one just "Buy milk", and voice alone only the label. A voice URL that is empty but
            // not null leaves the free text out, since the first branch needs a null URL and the
            // others a non-empty one.
            if (contactInfoForNotification.length() > 0)
            {
                contentText += contactInfoForNotification + "\n";
            }

            if (freeTextInfoForNotification.length() > 0 && aReminder.getVoiceUrl()==null)
            {
                contentText += freeTextInfoForNotification;
            }

            if (aReminder.getVoiceUrl() != null && aReminder.getVoiceUrl().length() > 0 && freeTextInfoForNotification.length() == 0)
            {
                contentText += getResources().getString(R.string.sound);
            }
            if (aReminder.getVoiceUrl() != null && aReminder.getVoiceUrl().length() > 0 && freeTextInfoForNotification.length() > 0)
            {
                contentText += freeTextInfoForNotification+"\n";
                contentText += getResources().getString(R.string.sound);
            }

            // With a contact line the title is the contact's display name; otherwise it is the app
            // name.
            String title = (contactInfoForNotification.length() > 0) ? aReminder.getDisplayName() : getResources().getString(R.string.app_name);

            Bitmap largeIcon;

            // Large icon order: the reminder's local image cropped square; else the contact photo
            // scaled to 225x225; else a placeholder avatar; else the launcher icon when there is
            // no contact info.
            if (aReminder.getImageUrl() != null && aReminder.getImageUrl().length() > 0)
            {
                File localFile = new File(aReminder.getImageUrl());

                largeIcon = ImageUtils.cropToSquare(ImageUtils.loadBitmap(localFile));
            }
            else
            {
                // Contact info here needs both a phone number and a display name, which is
                // stricter than the hasPhoneNumber check used for the text.
                boolean hasContactInfo = aReminder.getPhoneNumber() != null & aReminder.getDisplayName() != null;

                if (hasContactInfo)
                {
                    PhoneUtils.Contact contact = PhoneUtils.lookupContact(this, aReminder.getPhoneNumber(), false);

                    if (contact.photoUri != null)
                    {
                        try
                        {
                            largeIcon = ImageUtils.scaleBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(contact.photoUri)), 225, 225);
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                            // A photo URI that cannot be opened falls back to the placeholder
                            // avatar.
                            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.user_imageplace_holder);
                        }
                    }
                    else
                    {
                        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.user_imageplace_holder);
                    }

                }
                else
                {
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
            }


            Uri call = Uri.parse("tel://"+ aReminder.getPhoneNumber());
            Intent callIntent = new Intent(Intent.ACTION_CALL, call);
            // Using the current time as the request code gives a distinct PendingIntent on each
            // call.
            PendingIntent pendingCallIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), callIntent, 0);

            // create the notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(title)
                            .setContentText(contentText)
                            .setSmallIcon(R.drawable.icon_192_light)
                            .setLargeIcon(largeIcon)
                            .setContentIntent(pIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

            // The accent color is only applied from Lollipop on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mBuilder.setColor(getResources().getColor(R.color.purple));
            }

            // If enabled vibrate the phone
            if(pReminderDbManager.isVibrateNotification())
            {
                // Vibration patterns start with a delay and then alternate on and off times in ms:
                // wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                long[] pattern = {1000, 1000, 1000, 1000, 1000};

                mBuilder.setVibrate(pattern);
            }

            // LED blinking
            mBuilder.setLights(0x1010ff, 250, 250);

            Notification notification = mBuilder.build();

            NotificationManager mNotificationManager =
                    (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notifying with the reminder id replaces any notification already shown for the same
            // reminder instead of adding another.
            mNotificationManager.notify((int) aReminder.getReminderId(), notification);

            // Open the application
            Intent popupIntent = ReminderBaseActivity.getViewIntent(this, aReminder, true);
            // NEW_TASK is required because the activity is started from a Service context, not an
            // Activity.
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (showPopup)
                startActivity(popupIntent);
        }

        // Logged on every call, even for a completed reminder where nothing is shown.
        AnalyticsHandler.getInstance().logEvent("reminder_time_now", null, null);
    }

}
