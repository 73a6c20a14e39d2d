/*
 * Handles a scheduled alarm for one reminder. It loads the reminder by the id in the intent. If
 * the reminder is neither completed nor magic, it plays a sound, posts a notification and may open
 * the reminder screen. createIntent builds the intent that targets this receiver with that id, and
 * onReceive reads the id back. Important reminders force the ringer to normal and the music stream
 * to full volume before the SoundUtils service is started. The notification has call, edit and
 * done buttons, and call and done are both handled by DoneReminderService.
 */
package co.telvanor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.utils.SoundUtils;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.utils.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ScheduleBroadcastReceiver extends WakefulBroadcastReceiver {

    public static String callerPhoneExtra = "caller_pn";
    /**
     * createIntent stores the reminder id under this key as a long, and onReceive reads it back
     * with 0 as the default.
     */
    public static String reminderIdExtra = "reminder_id";
    public static String logTag = "ScheduleBroadcastReceiver";

    private static Context context;

    /**
     * Builds an explicit intent that names this receiver class, so the broadcast reaches only it,
     * and puts reminderId under reminderIdExtra. It also stores the given context in the static
     * field.
     */
    public static Intent createIntent(Context context, long reminderId){
        ScheduleBroadcastReceiver.context = context;
        Intent intent = new Intent();
        intent.setClass(context, ScheduleBroadcastReceiver.class);
        intent.putExtra(reminderIdExtra, reminderId);
        return intent;
    }

    /**
     * Reads the id, fetches the reminder and, for an open reminder, runs three steps in order:
     * sound, then notification, then the optional popup screen. An intent without the extra gives
     * id 0, and 0 is still looked up.
     */
    @Override
    public void onReceive(Context context, Intent givenIntent) {
        //get the dataset
        ReminderDbManager remindersDbManager = new ReminderDbManager(context);
        //get the reminder Id
        long reminderId = givenIntent.getLongExtra(reminderIdExtra, 0);
        Log.d(logTag, "Schedule Receiver: received mReminder id: " + reminderId);
        //fetch the reminder
        ReminderDbManager.Reminder reminder = remindersDbManager.getReminder(reminderId);
        //Check if notification should be displayed
        if (!reminder.isCompleted() && !reminder.isMagic()){

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The audio manager is only used on the important path, where it reads and changes the
            // ringer mode and the music volume.
            AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );

            // Play the reminder sound unless it is a shared reminder that was not accepted yet
            boolean shouldPlaySound = true;


            if(reminder.isShared() && !reminder.isSharedAccepted()) {
                shouldPlaySound = false;
            }


            if(shouldPlaySound){
                // Important reminders always send 9, and ordinary reminders replace it with the
                // sound id stored in the database manager.
                int soundIndex = 9;
                boolean isImportant = reminder.isImportant();

                // For important reminders, silent and vibrate modes are switched to normal so the
                // sound can be heard. Normal mode is left as it is and only logged.
                if( isImportant ){
                    //change RingerMode
                    switch( audioManager.getRingerMode() )
                    {
                        case AudioManager.RINGER_MODE_NORMAL:
                            Log.i(logTag,"Normal mode");
                            break;
                        case AudioManager.RINGER_MODE_SILENT:
                            //change the ringer mode to Normal
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            Log.i(logTag,"Silent mode");
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            //change the ringer mode to Normal
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            Log.i(logTag,"Vibrate mode");
                            break;
                    }

                    // Flag 0 raises the music stream to its maximum without showing the volume UI.
                    // SoundUtils is then started as a service with the sound index and an
                    // Important flag.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    Intent playSound = new Intent(context,SoundUtils.class);
                    if(playSound != null) {
                        playSound.putExtra("SOUND", soundIndex);
                        playSound.putExtra("Important", true);
                        context.startService(playSound);
                    }
                }else{
                    Intent playSound = new Intent(context,SoundUtils.class);
                    // The stored sound id comes back as a long and is narrowed to int for the
                    // extra.
                    soundIndex = (int) remindersDbManager.getSoundId();
                    if(playSound != null) {
                        playSound.putExtra("SOUND", soundIndex);
                        playSound.putExtra("Important", false);
                        context.startService(playSound);
                    }
                }


            }

        /*Creating Reminder's alert using a Notification*/
            Intent contentIntent = ReminderBaseActivity.getViewIntent(context.getApplicationContext(), reminder);

            // Tapping the notification body opens the reminder view. The request code is the
            // reminder id cast to int, and FLAG_CANCEL_CURRENT replaces an earlier pending intent
            // with that code, so a repeated alarm for the same reminder carries fresh extras.
            PendingIntent contentPendingIntent =
                    PendingIntent.getActivity(context.getApplicationContext(), (int)reminderId, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // The popup setting defaults to true, so when no preference is saved the reminder
            // screen opens directly at the end.
            SharedPreferences sharedPreferences = context.getSharedPreferences("co.telvanor.settings",
                    Context.MODE_PRIVATE);
            boolean showPopup = sharedPreferences.getBoolean("co.telvanor.settings.showpopup",true);

            String notificationText = "";

            // The contact line names the phone number. It falls back to the display name when the
            // number is null or equals the localized unknown-contact string.
            if(reminder.hasPhoneNumber()){
                String phoneNumber = reminder.getPhoneNumber();
                if(phoneNumber == null || phoneNumber.equals(context.getString(R.string.contact_unknown)))
                    phoneNumber = reminder.getDisplayName();
                notificationText = String.format(context.getString(R.string.notification_text_contact), phoneNumber);
            }

            String imageText = "";
            // An attached image adds a line whose text comes entirely from string resources, not
            // from the file.
            if(reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0){
                imageText = String.format(context.getString(R.string.notification_text_image), context.getString(R.string.reminder_type_image_title));
            }

            String freeText = "";

            // freeText is only replaced when it is non-null and non-empty, so it is never null in
            // the checks below.
            if(reminder.getFreeText() != null && reminder.getFreeText().length() > 0){
                freeText = reminder.getFreeText();

            }


            // The body is the contact line, then the image line, then the free text, then the
            // sound label when a voice note exists. For example, free text "Buy milk" with a voice
            // note gives "Buy milk", a newline, and then the sound string.
            String fullBigTextNotification = "";

            if(notificationText.length() > 0)
                fullBigTextNotification = notificationText+"\n";

            if(imageText.length() > 0)
                fullBigTextNotification += imageText+"\n";

            if(freeText .length() > 0 && reminder.getVoiceUrl() == null)
                fullBigTextNotification += freeText;


            // A non-empty voice URL with no free text appends only the sound label, with no
            // newline after it.
            if(reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0 && freeText.length() == 0) {

                fullBigTextNotification += context.getResources().getString(R.string.sound);
            }

            if(reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0 && freeText.length() > 0) {

                fullBigTextNotification += freeText + "\n";
                fullBigTextNotification += context.getResources().getString(R.string.sound);
            }

            // The title is the display name only when a contact line was built. Otherwise it is
            // the app name.
            String notificationTitle = notificationText.length()>0?reminder.getDisplayName():context.getResources().getString(R.string.app_name);


            Bitmap photo;

            // Photo order: an attached image cropped to a square (no photo when its file is gone),
            // then the contact photo scaled to 225x225, then the contact placeholder, and finally
            // the launcher icon when there is no phone number or display name.
            if(reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0){
                photo = ImageUtils.loadBitmap(new File(reminder.getImageUrl()));
                if (photo != null)
                    photo = ImageUtils.cropToSquare(photo);
            }
            else if(reminder.getPhoneNumber() != null & reminder.getDisplayName() != null) {

                // A contact without a photo URI gets the placeholder image.
                PhoneUtils.Contact contact = PhoneUtils.lookupContact(context, reminder.getPhoneNumber(), false);
                if(contact.photoUri != null) {

                    // The try-with-resources block closes the stream. If opening or reading throws
                    // IOException, the placeholder is used instead of the decoded photo.
                    try (InputStream is = context.getContentResolver()
                                .openInputStream(contact.photoUri)) {
                        photo = BitmapFactory.decodeStream(is);

                        photo = ImageUtils.scaleBitmap(photo,
                                225,
                                225);
                    } catch (IOException e) {
                        e.printStackTrace();
                        photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_imageplace_holder);

                    }
                }
                else
                    photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_imageplace_holder);
            }
            else
                photo = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher); // default



            Uri callSenderUri = Uri.parse("tel://" + reminder.getPhoneNumber());

            // Call and done both target DoneReminderService with the reminder id and an Action
            // extra of "Call" or "Done", which tells the service which button was pressed.
            Intent callIntent = new Intent(context , DoneReminderService.class);
            callIntent.putExtra("reminderID", reminderId);
            callIntent.putExtra("Action","Call");
            // Intents that differ only in extras match the same PendingIntent, and the time-based
            // request codes of call and done are often the same millisecond, so their actions
            // differ: otherwise done would send the call's extras.
            callIntent.setAction("co.telvanor.CALL");

            PendingIntent callPendingIntent = PendingIntent.getService(context, (int)System.currentTimeMillis(), callIntent, 0);

            // The reminder's number goes into both the sms: URI and the address extra, and
            // isFromNotification marks where the intent came from.
            Intent messageIntent = new Intent(android.content.Intent.ACTION_VIEW);
            messageIntent.setData(Uri.parse("sms:" + reminder.getPhoneNumber()));
            messageIntent.putExtra( "address", reminder.getPhoneNumber() );
            messageIntent.putExtra("isFromNotification",true);

            PendingIntent messagePendingIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), messageIntent, 0);


            Intent editIntent;
            // The edit button opens time selection for this reminder in edit mode and marks that
            // the request came from the notification.
            editIntent = ReminderTimeSelectionActivity.createIntentWithReminderId(context, reminder.getReminderId());

            editIntent.putExtra("isInEditMode", true);
            editIntent.putExtra("isFromNotification",true);

            PendingIntent editPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), editIntent, 0);

            Intent doneIntent = new Intent(context , DoneReminderService.class);
            doneIntent.putExtra("reminderID", reminderId);
            doneIntent.putExtra("Action","Done");
            doneIntent.setAction("co.telvanor.DONE");

            PendingIntent donePendingIntent =PendingIntent.getService(context, (int) System.currentTimeMillis(), doneIntent, 0);

            //createNotification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(notificationTitle)
                    .setContentText(fullBigTextNotification)
                    .setSmallIcon(R.drawable.icon_192_light)
                    .setLargeIcon(photo)
                    .setContentIntent(contentPendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(fullBigTextNotification));


            // The LED blinks in the given colour, 250 ms on and 250 ms off.
            builder.setLights(1052927,250,250);

            // The call button is added only when the reminder has a phone number. Edit and done
            // are always added, in that order.
            if(reminder.getPhoneNumber()!=null)
                builder.addAction(R.drawable.ic_notification_call, context.getString(R.string.call_from_notification), callPendingIntent);

            builder.addAction(R.drawable.ic_notification_edit, context.getString(R.string.notification_edit),
                    editPendingIntent)
                    .addAction(R.drawable.ic_notification_done, context.getString(R.string.notification_done),
                    donePendingIntent);

            // The accent colour is applied only on API 21 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(context.getResources().getColor(R.color.purple));
            }

            // The pattern starts after a 1 s wait, then vibrates 1 s, pauses 1 s, vibrates 1 s and
            // pauses 1 s.
            if(remindersDbManager.isVibrateNotification())
                builder.setVibrate(new long[]{1000,1000,1000,1000,1000});


            Notification notif = builder.build();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the reminder id cast to int, so a later alarm for the same
            // reminder replaces this notification instead of adding a second one.
            nm.notify((int) reminderId, notif);


            // The reminder screen opens immediately as well, unless the "show popup" setting is
            // off. NEW_TASK is needed because this starts from a receiver context, not an activity.
            Intent showActivityNow = ReminderBaseActivity.getViewIntent(context, reminder, true);
            showActivityNow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (showPopup)
                context.startActivity(showActivityNow);
        }

                // This runs after the branch, so the event is also logged for completed and magic
                // reminders.
                AnalyticsHandler.getInstance().logEvent("reminder_time_now", null, null);

    }
}
