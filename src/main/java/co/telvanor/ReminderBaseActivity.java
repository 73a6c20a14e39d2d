/*
 * Shows one reminder on screen and acts on it: it snoozes, completes, reschedules, edits, plays
 * its audio and opens its image, and it runs the accept flow for a reminder shared by another
 * user. readIntentExtras must run before setupViews. It fills the reminder field from the store by
 * id, or creates a new one, and overlays non-empty extras on it. setupViews then binds the views
 * and, for a share, swaps the dialer for the share buttons. Every handler works on that same
 * reminder field, and the share handlers also use sharedSetDate. pushReminderToServer uploads
 * media and posts the reminder from a background thread, registering the user first when no id is
 * stored.
 */
package co.telvanor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.Views.ReminderButtonsDialerView;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.framgents.PlayingFragment;
import co.telvanor.magic.MagicMessage;
import co.telvanor.network.RequestSender;
import co.telvanor.network.ResponseCallback;
import co.telvanor.utils.DebugLog;
import co.telvanor.utils.S3Uploader;
import co.telvanor.utils.SoundUtils;
import co.telvanor.utils.UserInfo;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.audio.AudioRecorderPlayer;
import com.quatezo.android.utils.PhoneUtils;
import com.quatezo.android.ui.SlideButton;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderBaseActivity extends ClickMeBaseActivity {
    static int defaultSoundLength = 7;
    /**
     * Static, so it is shared by every instance. When it is set, onCreate asks it to load its
     * contact and reminder once this screen's own setup is done.
     */
    static ReminderActivity childActivity = null;
    public static String sharedText;
    
    /**
     * setupViews binds this field and dialerView to the same view id, so after setup both refer to
     * one view.
     */
    protected ReminderButtonsDialerView buttonsDialerView;
    
    /**
     * Filled by readIntentExtras. It stays null only when a stored id is not found, and setupViews
     * then finishes the screen. Most methods below dereference it without a check, so they must
     * not run before it is set.
     */
    ReminderDbManager.Reminder reminder = null;
    ImageView audioIndicator;
    ImageView cameraIndicator;
    ReminderButtonsDialerView dialerView = null;
    ImageView importantIndicator;
    ImageView recordDisplayImage = null;
    
    /**
     * Copied into the reminder's notified flag by setupViews.
     */
    boolean isScheduled = false;
    /**
     * Read from the "is_sent_from_share" extra. When it is true, the reminder is marked shared but
     * not yet accepted, and the share buttons replace the dialer.
     */
    boolean isSentFromShare = false;
    /**
     * Set to true just before the default snooze in onBackPressed and startEditing.
     */
    boolean isUpdating = false;
    boolean isSaved = false;
    
    /**
     * Holds the share's set time as a string of epoch milliseconds. It drives the past check, the
     * shown date, the notification id and the saved date. It can be null when the extra is absent,
     * so each use checks for null and empty first.
     */
    String sharedSetDate = "";
    String sharedOrigDate = "";
    
    /**
     * Passed on unchanged to the time-selection screen by startEditing.
     */
    protected boolean isFromLogScreen = false;
    
    /**
     * There is one fragment per activity. setupPlayingFragment adds it at most once, and the
     * playback methods update its state.
     */
    final PlayingFragment playingFragment = new PlayingFragment();
    
    /**
     * Same as the three-argument form with scheduled set to false.
     */
    public static Intent getViewIntent(Context context, ReminderDbManager.Reminder reminder) {
        return getViewIntent(context, reminder, false);
    }
    
    /**
     * The reminder must not be null. The extra keys must match the ones readIntentExtras reads:
     * "is_scheduled", "reminder_id" and "free_text".
     */
    public static Intent getViewIntent(Context context, ReminderDbManager.Reminder reminder, boolean scheduled) {
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClass(context, ReminderActivity.class);
        
        intent.putExtra("is_scheduled", scheduled);
        intent.putExtra("reminder_id", reminder.getReminderId());
        intent.putExtra("free_text", reminder.getFreeText());
        
        return intent;
    }
    
    /**
     * Builds the intent for the share-accept screen. Its keys are read back by readIntentExtras
     * and setupViews. shouldSaveReminder makes setupViews save the reminder at once.
     * dismissReminder makes it finish right after that.
     */
    public static Intent getShareIntent(Context context, String freeText,
            String localImageUrl, String localSoundUrl, boolean ignoredFlag, String shareOriginUser,
            String shareSetDate, String shareSetOrigDate, String shareOriginUserName,
            String shareMsgType, boolean shouldSaveReminder, long reminderId, boolean dismissReminder,
            boolean isSentFromShare) {
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClass(context, ShareAcceptActivity.class);
        
        intent.putExtra("free_text", freeText);
        intent.putExtra("local_image_url", localImageUrl);
        intent.putExtra("local_sound_url", localSoundUrl);

        
        intent.putExtra("share_origin_user", shareOriginUser);
        intent.putExtra("share_set_date", shareSetDate);
        intent.putExtra("share_set_orig_date", shareSetOrigDate);
        intent.putExtra("share_origin_user_name", shareOriginUserName);
        intent.putExtra("share_should_save_reminder", shouldSaveReminder);
        intent.putExtra("reminder_id", reminderId);
        intent.putExtra("share_msg_type", shareMsgType);
        intent.putExtra("dismiss_reminder", dismissReminder);
        
        intent.putExtra("is_sent_from_share", isSentFromShare);
        
        return intent;
    }
    
    /**
     * Sets the reminder's date to reminderDate, stores it and refreshes the status notification. A
     * type of 0 or less keeps the reminder's current type, and setupViews always passes 0. An
     * archived reminder is un-archived first, and that is logged as an update.
     */
    private void saveSharedReminder(long reminderDate,int type) {
        
        DebugLog.log("NIR saveSharedReminder");
        
        if (reminder.isArchived()) {
            AnalyticsHandler.getInstance().logEvent("reminder_updated", "", null);
            reminder.setArchived(false);
        }
        
        reminder.setDate(new Date(reminderDate));
        if (type > 0) {
            reminder.setType(type);
        }
        
        // Only a date already in the past is moved. Type 1 adds one day, type 2 adds seven days
        // and type 3 adds one calendar month, and other types leave the date as it is. Only one
        // step is added. So a daily reminder set two days back ends one day in the past.
        if (reminder.getDate().before(new Date())) {
            Date dateObj;
            Calendar calObj = Calendar.getInstance();
            calObj.setTime(new Date(reminderDate));
            switch (reminder.getType()) {
                case 1:
                    calObj.add(Calendar.DAY_OF_MONTH, 1);
                    dateObj = calObj.getTime();
                    reminder.setDate(dateObj);
                    break;
                case 2:
                    calObj.add(Calendar.DAY_OF_MONTH, 7);
                    dateObj = calObj.getTime();
                    reminder.setDate(dateObj);
                    break;
                case 3:
                    calObj.add(Calendar.MONTH, 1);
                    dateObj = calObj.getTime();
                    reminder.setDate(dateObj);
                    break;
                default:
                    break;
            }
        }
        
        // This clears the contact fields and fills them again from the reminder's own number, so
        // the display name and photo match the contacts on this device.
        setContactFromNumber(reminder.getPhoneNumber());
        
        HashMap<String, String> eventDetails = new HashMap<String, String>();
        String withContact = reminder.hasPhoneNumber() ? "YES" : "NO";
        eventDetails.put("has_Contact", withContact);

        String withAudio = (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) ? "YES" : "NO";
        eventDetails.put("has_Audio", withAudio);

        String withImage = (reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0) ? "YES" : "NO";
        eventDetails.put("has_Image", withImage);

        String withText = (reminder.getFreeText() != null && reminder.getFreeText().length() > 0) ? "YES" : "NO";
        eventDetails.put("has_Text", withText);

        // Integer division by 60,000 turns epoch milliseconds into whole minutes. For example,
        // 150,000 ms becomes "2 min".
        long eventRemTimeInMins = reminderDate / (60 * 1000);
        eventDetails.put("time", String.valueOf(eventRemTimeInMins) + " min");

        AnalyticsHandler.getInstance().logEvent("event_schedule" , null, eventDetails);
        
        // The analytics event is logged before the reminder is stored, so it is sent even if the
        // insert fails.
        insertReminder(reminder);
        
        updateStatusNotification();
    }
    
    /**
     * Cancels the notification posted under the reminder's id. The int cast keeps only the low 32
     * bits of the long id.
     */
    void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel((int) reminder.getReminderId());
    }
    
    /**
     * Hook for subclasses to set their layout. setupViews calls it before any findViewById, so
     * with this empty version every lookup there returns null.
     */
    protected void setContentViewLocal() {
    }
    
    /**
     * Only hides indicators and never shows them again. It runs only once the reminder and the
     * camera indicator exist. Null and empty URLs count the same.
     */
    protected void hideEmptyIndicators () {
        if (reminder != null && cameraIndicator != null) {
            if (reminder.getImageUrl() == null || reminder.getImageUrl().length() == 0) {
                cameraIndicator.setVisibility(View.INVISIBLE);
            }
            
            if (reminder.getVoiceUrl() == null || reminder.getVoiceUrl().length() == 0 ) {
                audioIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Order matters here: readIntentExtras sets the reminder that setupViews and the snooze need.
     * The snooze runs only when a reminder was found. The window flag turns the screen on when
     * this screen appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        readIntentExtras();
        setupViews();
        if (reminder != null) {
            // The reminder is snoozed with the default delay as soon as it is shown, so closing
            // the screen without acting leaves it due again later.
            snoozeWithDefault(reminder, false);
        }
        if (childActivity != null) {
            childActivity.loadContactAndReminder();
        } else {
            DebugLog.log("childReminderActivity = Null");
        }
    }
    
    /**
     * A "reminder_id" of 0, or no id at all, creates a new blank reminder. Any other id is looked
     * up in the store. Each text extra overrides the matching reminder field only when it is
     * non-null and non-empty.
     */
    public void readIntentExtras() {
        
        Intent intent = getIntent();
        long id = intent.getLongExtra("reminder_id", 0);
        isScheduled = intent.getBooleanExtra("is_scheduled", false);
        isSentFromShare = intent.getBooleanExtra("is_sent_from_share", false);
        String freeText = intent.getStringExtra("free_text");
        String localImageURL = intent.getStringExtra("local_image_url");
        String localSoundURL = intent.getStringExtra("local_sound_url");
        String origUserPhoneNum = intent.getStringExtra("share_origin_user");
        String origUserUserName = intent.getStringExtra("share_origin_user_name");
        String origMsgType = intent.getStringExtra("share_msg_type");

        sharedSetDate = intent.getStringExtra("share_set_date");
        sharedOrigDate = intent.getStringExtra("share_set_orig_date");
        isFromLogScreen = intent.getBooleanExtra("is_from_log_screen", false);

        DebugLog.log("Reminder ID = " + id);
        if (id != 0) {
            reminder = reminderStore.getReminder(id);
        } else {
            reminder = new ReminderDbManager.Reminder();
        }
        // A stored reminder that is gone leaves reminder null, and setupViews finishes the screen.
        if (reminder == null) {
            return;
        }
        
        //has free text
        if (freeText != null && !freeText.equals("")) {
            Log.d("CM", "Got Free text: " + freeText);
            reminder.setFreeText(freeText);
        }
        
        //has image
        if (localImageURL != null && !localImageURL.equals("")) {
            Log.d("CM", "Got localImageURL: " + localImageURL);
            reminder.setImageUrl(localImageURL);
        }
        
        // has audio
        if (localSoundURL != null && !localSoundURL.equals("")){
            Log.d("CM", "Got localSoundURL: " + localSoundURL);
            reminder.setVoiceUrl(localSoundURL);
        }
        
        //has contact
        if (origUserPhoneNum != null && !origUserPhoneNum.equals("")) {
            Log.d("CM", "Got origUserPhoneNum: " + origUserPhoneNum);
            reminder.setPhoneNumber(origUserPhoneNum);
        }
        
        if (origUserUserName != null && !origUserUserName.equals("")) {
            Log.d("CM", "Got origUserUserName: " + origUserUserName);
            reminder.setDisplayName(origUserUserName);
        }
        
        // A missing or non-numeric "share_msg_type" leaves shareType at 0. For example, "2" gives
        // 2 and "x" gives 0.
        int shareType = 0;
        if (origMsgType != null) {
            try {
                shareType = Integer.parseInt(origMsgType);
            } catch (Exception e) {
                DebugLog.log("Problem parsing msg TYPE");
                e.printStackTrace();
            }
        }
        
        // Only a reminder with type 0 takes the shared type, so a stored repeating reminder keeps
        // its own schedule.
        if (reminder.getType() ==0 ) {
            reminder.setType(shareType);
        }
        
        DebugLog.log("mIsSentFromShare = " + isSentFromShare);
        if (isSentFromShare) {
            reminder.setShared(true);
            reminder.setSharedAccepted(false);
        }
    }
    
    /**
     * Reads two extras here rather than in readIntentExtras, so a new intent must also go through
     * this method. A null reminder makes the screen finish without binding anything.
     */
    public void setupViews() {
        
        boolean saveReminder = getIntent().getBooleanExtra("share_should_save_reminder", false);
        boolean dismiss = getIntent().getBooleanExtra("dismiss_reminder", false);
        
        // finish() does not return early, so the log line after it still runs.
        if (reminder == null) {
            finish();
            Log.e("ClickMeBaseActivity", "Reminder is null.");
        } else {
            // The notified flag takes the scheduled extra every time, so a view-only open clears
            // it.
            reminder.setNotified(isScheduled);
            
            setContentViewLocal();
            
            // Views that the subclass layout lacks come back null, so each optional view is
            // checked before use.
            ImageView shared_imageview = (ImageView) findViewById(R.id.shared_sign);
            if (shared_imageview != null) {
                if (reminder.isShared() && reminder.isSharedAccepted()) {
                    shared_imageview.setVisibility(View.VISIBLE);
                } else {
                    shared_imageview.setVisibility(View.GONE);
                }
            }
            
            importantIndicator = (ImageView) findViewById(R.id.is_important_indicator);
            if (importantIndicator != null) {
                if (reminder.isImportant()) {
                    importantIndicator.setVisibility(View.VISIBLE);
                } else {
                    importantIndicator.setVisibility(View.GONE);
                }
            }
            
            dialerView = (ReminderButtonsDialerView) findViewById(R.id.buttons_dialer_view);
            
            buttonsDialerView = (ReminderButtonsDialerView) findViewById(R.id.buttons_dialer_view);
            
            audioIndicator = (ImageView) findViewById(R.id.audio_indicator);
            cameraIndicator = (ImageView) findViewById(R.id.camera_indicator);
            recordDisplayImage = (ImageView) findViewById(R.id.record_display_image);
            
            // With no display name and no phone number, there is no one to call or message. The
            // dialer's zones are then replaced with three zones, ids 101, 100 and 105, and the
            // call and message labels are hidden.
            if (reminder != null && (reminder.getDisplayName() == null || reminder.getDisplayName().length() == 0)
                    && (reminder.getPhoneNumber() == null || reminder.getPhoneNumber().length() == 0)
                    && buttonsDialerView != null) {
                buttonsDialerView.clearZones();
                
                Drawable drawable = getResources().getDrawable(
                        R.drawable.two_btns_pressed);
                
                if (buttonsDialerView.getCenterHighlightedDrawable() != drawable) {
                    
                    buttonsDialerView.setCenterHighlightedDrawable(getResources().getDrawable(R.drawable.all_3_btns_pressed));
                }
                buttonsDialerView.setCenterUnclickedDrawable(getResources().getDrawable(R.drawable.all_3_btns_regular));
                
                buttonsDialerView.addZone(new SlideButton.SlideZone(101L, 0.0f, 0.5f, 0.3f, 0.25f));
                buttonsDialerView.addZone(new SlideButton.SlideZone(100L, 0.7f, 0.5f, 0.25f, 0.25f));
                buttonsDialerView.addZone(new SlideButton.SlideZone(105L, 0.4f, 0f, 0.2f, 0.25f));
                // the words of the Call and Message zones go with them
                findViewById(R.id.dialer_call_label).setVisibility(View.GONE);
                findViewById(R.id.dialer_message_label).setVisibility(View.GONE);
            }
            
            hideEmptyIndicators();
            
            // For a share, the past check uses the shared set time, not the reminder's stored
            // date. A to-do reminder is never marked past.
            if (isSentFromShare) {
                if (sharedSetDate != null && !sharedSetDate.equals("")) {
                    if (Long.parseLong(sharedSetDate) < System.currentTimeMillis() && !reminder.isTodo()) {
                        reminder.setSetToPast(true);
                    } else {
                        reminder.setSetToPast(false);
                    }
                }
                
                setupShareButtons();
                showSharedTimeDate();
                
                // Saving needs a numeric share_set_date. An empty or missing one makes
                // Long.parseLong throw here.
                if (saveReminder) {
                    saveSharedReminder(Long.parseLong(sharedSetDate), 0);
                }
            }
            
            // The dismiss check comes last, so a save asked for in the same intent has already
            // happened.
            if (dismiss) {
                finish();
            }
        }
    }
    
    /**
     * Hides the dialer and shows the share buttons, then wires each of the five buttons to its
     * handler. The accept button is hidden when the reminder is set in the past, which leaves only
     * delete, edit, call and message. The layout must contain every one of these ids, because none
     * of the lookups is checked for null.
     */
    public void setupShareButtons() {
        LinearLayout share_btns_layout = (LinearLayout) findViewById(R.id.share_buttons_layout);
        ReminderButtonsDialerView dialer = (ReminderButtonsDialerView) findViewById(R.id.buttons_dialer_view);
        share_btns_layout.setVisibility(View.VISIBLE);
        dialer.setVisibility(View.GONE);
        
        LinearLayout ok_layout = (LinearLayout) findViewById(R.id.button_shr_ok_layout);
        if (reminder.isSetToPast()) {
            ok_layout.setVisibility(View.GONE);
        } else {
            ok_layout.setVisibility(View.VISIBLE);
        }
        
        ImageButton ackBtn = (ImageButton) findViewById(R.id.button_shr_ok);
        ackBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onShareOkClicked();
            }
        });
        
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.button_shr_delete);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onShareCancelClicked();
            }
        });
        
        ImageButton editBtn = (ImageButton) findViewById(R.id.button_shr_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onShareEditClicked();
            }
        });
        
        ImageButton callBtn = (ImageButton) findViewById(R.id.button_shr_call);
        callBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onShareCallClicked();
            }
        });
        
        ImageButton messageButton = (ImageButton) findViewById(R.id.button_shr_msg);
        messageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onShareMessageClicked();
            }
        });
    }
    
    /**
     * Shows the shared time as month/day and a 12-hour time with an AM/PM marker. The date is
     * replaced by "Today" when its month and day match the current ones. The "passed" string is
     * added for a past reminder. For a to-do, the time is hidden and the sign text is changed.
     */
    public void showSharedTimeDate() {
        if (sharedSetDate != null && !sharedSetDate.equals("")) {
            Log.d("CM", "Got reminderDate: " + sharedSetDate + " So setting reminder!");
            long reminderDateL = Long.parseLong(sharedSetDate);
            
            java.sql.Date sqldate = new java.sql.Date(reminderDateL);
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
            SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
            
            String eventDate = formatter.format(sqldate);
            java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
            if (eventDate.equals(new SimpleDateFormat("MM/dd").format(now))) {
                eventDate = "Today";
            }
            
            TextView timeDate = (TextView) findViewById(R.id.shared_time_date_text);
            if (reminder.isSetToPast()) {
                timeDate.setText(eventDate + " at " + timeFormatter.format(sqldate)
                        + " " + getResources().getString(R.string.passed));
            } else {
                timeDate.setText(eventDate + " at " + timeFormatter.format(sqldate));
            }
            timeDate.setVisibility(View.VISIBLE);
            
            TextView sharedSign = (TextView) findViewById(R.id.share_has_shared_text);
            sharedSign.setVisibility(View.VISIBLE);
            
            if (reminder.isTodo()) {
                sharedSign.setText(R.string.has_shared_todo_message);
                timeDate.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Accepting cancels the share notification, marks the reminder accepted and saves it. Without
     * a set date, nothing is saved and the screen just closes.
     */
    public void onShareOkClicked() {
        AnalyticsHandler.getInstance().logEvent("share_popup_ok", null, null);
        
        if (sharedSetDate != null && !sharedSetDate.equals("")) {
            
            // the share notification id is the last four digits of the shared date
            String notID = sharedSetDate.substring(sharedSetDate.length() - 4);
            // For example, a set date ending in "5678" gives notification id 5678. A string
            // shorter than four characters makes substring throw.
            int notificationId = Integer.parseInt(notID);
            cancelNotificationById(notificationId);
            
            reminder.setSharedAccepted(true);
            saveReminder(reminder, true);
        }
        
        super.finish();
    }
    
    /**
     * Declining completes the reminder, which also stops its audio, then cancels the share
     * notification when a set date exists. The screen closes either way.
     */
    public void onShareCancelClicked() {
        AnalyticsHandler.getInstance().logEvent("share_popup_cancel", null, null);
        
        completeReminder(reminder);
        
        if (sharedSetDate != null && !sharedSetDate.equals("")) {
            
            String notID = sharedSetDate.substring((sharedSetDate.length() - 4));
            int notificationId = Integer.parseInt(notID);
            cancelNotificationById(notificationId);
        }
        
        super.finish();
    }

    /**
     * Editing turns the share into an ordinary reminder by clearing both shared flags before
     * saving, then opens the time editor. Without a set date it does nothing, and the screen stays
     * open.
     */
    public void onShareEditClicked() {
        AnalyticsHandler.getInstance().logEvent("share_popup_edit", null, null);
        
        if (sharedSetDate != null && !sharedSetDate.equals("")) {
            
            String notID = sharedSetDate.substring(sharedSetDate.length() - 4);
            int notificationId = Integer.parseInt(notID);
            cancelNotificationById(notificationId);
            
            reminder.setShared(false);
            reminder.setSharedAccepted(false);
            
            saveReminder(reminder,false);
            startEditing();
        }
    }
    
    /**
     * Cancels the share notification when there is a set date, then starts a call to the
     * reminder's number and closes.
     */
    public void onShareCallClicked() {
        AnalyticsHandler.getInstance().logEvent("share_popup_call", null, null);
        
        if (sharedSetDate != null && ! sharedSetDate.equals("")) {
            
            String notID = sharedSetDate.substring(sharedSetDate.length() - 4);
            int notificationId = Integer.parseInt(notID);
            cancelNotificationById(notificationId);
        }
        
        callPhone(reminder.getPhoneNumber());
        
        super.finish();
    }
    
    /**
     * Like onShareCallClicked, but it opens a message to the reminder's number instead of a call.
     */
    public void onShareMessageClicked() {
        AnalyticsHandler.getInstance().logEvent("share_popup_message", null, null);
        
        if (sharedSetDate != null && !sharedSetDate.equals("")) {
            
            String notID = sharedSetDate.substring(sharedSetDate.length() - 4);
            int notificationId = Integer.parseInt(notID);
            cancelNotificationById(notificationId);
        }
        
        sendMessage(reminder.getPhoneNumber());
        
        super.finish();
    }


    /**
     * Returning true makes the inflated menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reminder, menu);
        return true;
    }
    
    /**
     * A repeating reminder (type above 0) is rescheduled, not completed. A one-off reminder loses
     * its notification and audio. It is marked completed the first time, and completed again if it
     * already was. In both cases the sound service is stopped and the screen closes.
     */
    public void onCancelClick() {
        if (reminder.getType() > 0) {
            rescheduleReminder(reminder);
        } else {
            cancelNotification();
            stopAudio();
            
            if (!reminder.isCompleted()) {
                markCompleted(reminder, true);
            } else {
                completeReminder(reminder);
            }
        }
        
        stopService(new Intent(this, SoundUtils.class));
        super.finish();
    }
    
    /**
     * setIntent must come before readIntentExtras, because that method reads getIntent(). A magic
     * reminder is switched to type 0 and saved before the extras replace the reminder object.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        DebugLog.log("ReminderActivity (Base) onNewIntent text: "
                + intent.getStringExtra("free_text"));
        
        if (reminder.isMagic()) {
            reminder.setType(0);
            saveReminder(reminder, false);
        }
        
        readIntentExtras();
        setupViews();
    }
    
    /**
     * Leaving with back snoozes the reminder with the default delay, as the first showing in
     * onCreate did.
     */
    @Override
    public void onBackPressed() {
        isUpdating = true;
        snoozeWithDefault(reminder, false);
        super.onBackPressed();
    }
    
    
    /**
     * Toggles playback based on the player's current state.
     */
    public void onAudioIndicatorClick(View v) {
        if (!audioRecorderPlayer.isPlaying()) {
            playAudio();
        } else {
            stopAudio();
        }
    }
    
    public void onCameraIndicatorClick(View v) {
        openImage(reminder.getImageUrl());
    }
    
    /**
     * Closes without completing or snoozing: the notification is cancelled and the audio and sound
     * service are stopped.
     */
    public void dismissAndFinish() {
        cancelNotification();
        stopAudio();
        stopService(new Intent(this, SoundUtils.class));
        
        super.finish();
    }
    
    /**
     * The reminder is snoozed and its notification cancelled before the editor opens, so it stays
     * scheduled if the edit is abandoned. The edit flag and the log-screen flag go with the
     * reminder id. The sound service is stopped and this screen finishes.
     */
    public void startEditing() {
        Log.d("CM", "onUpdateClicked");
        isUpdating = true;
        snoozeWithDefault(reminder, false);
        cancelNotification();
        Intent timeSelectionIntent = ReminderTimeSelectionActivity.createIntentWithReminderId(this, reminder.getReminderId());
        timeSelectionIntent.putExtra("isInEditMode", true);
        if (isFromLogScreen) {
            timeSelectionIntent.putExtra("is_from_log_screen", true);
        } else {
            timeSelectionIntent.putExtra("is_from_log_screen", false);
        }

        super.startActivity(timeSelectionIntent);

        stopService(new Intent(this, SoundUtils.class));
        super.finish();
    }
    
    /**
     * Plays the voice URL when there is one, or else the recording stored under the reminder's id.
     * It does nothing while audio is already playing.
     */
    public void playAudio() {
        if (!audioRecorderPlayer.isPlaying()) {
            if (reminder.getVoiceUrl() != null && !reminder.getVoiceUrl().equals("")) {
                audioRecorderPlayer.startPlaying(reminder.getVoiceUrl());
            } else {
                audioRecorderPlayer.playReminder(reminder.getReminderId());
            }
            
            playingFragment.startProgressTimer();
            // The fragment gets false while audio plays and true when it stops, as in
            // onPauseRequested and onPlaybackComplete. Keep these in step.
            playingFragment.setPlaying(false);
        }
    }
    
    /**
     * Stops only when something is playing, so it can be called at any time.
     */
    public void stopAudio() {
        if (audioRecorderPlayer.isPlaying()) {
            audioRecorderPlayer.stopPlaying();
        }
    }
    
    /**
     * The arguments are set only while the fragment is not yet added. After that, a changed voice
     * URL is not passed to it. The listener is replaced on every call. A failed add is logged and
     * the listener is still set.
     */
    protected void setupPlayingFragment() {
        Bundle args = new Bundle();
        args.putString("audio_source", reminder.getVoiceUrl());
        

        if (!playingFragment.isAdded()) {
            try {
                playingFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.playing_fragment_container, playingFragment);
                fragmentTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("CM", "Could not add PlayingFragment");
            }
        }

        playingFragment.setListener(new PlayingFragment.OnPlaybackControlListener() {
            @Override
            public void onPlayRequested() {
                if (playingFragment != null) {
                }
                playAudio();
            }
            
            @Override
            public void onPauseRequested() {
                // Pausing stops the player outright, so a later play request starts from the
                // beginning.
                audioRecorderPlayer.stopPlaying();
                
                playingFragment.stopProgressTimer();
                playingFragment.setPlaying(true);
            }
        });
    }
    
    /**
     * Registers with an empty user name and password plus the push token. The callbacks show
     * toasts and write user prefs, so they use this activity as context. On "ok", the returned id
     * is stored and the registration-needed flag is cleared. Any other status shows an error
     * toast, with its own message for error 107.
     */
    public void registerUser() {
        
        DebugLog.log("Register");
        
        final UserInfo clientUser = new UserInfo();
        
        clientUser.setUserName("");
        clientUser.setPassword("");
        clientUser.setPushToken(UserPrefs.getInstance().getGcmToken(this));
        
        RequestSender.sendRequest("https://backend.example/users/register",
                clientUser.buildRequestJson(getApplicationContext()), getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onError(Exception exception) {
                        Log.d("CM", "User registration error");
                        Toast.makeText(ReminderBaseActivity.this, "Registration error, Try again",
                                Toast.LENGTH_LONG).show();
                    }
                    
                    @Override
                    public void onResponse(JSONObject response) {
                        DebugLog.log("User registered: " + response.toString());
                        
                        try {
                            if (response.getString("status").equals("ok")) {
                                
                                UserPrefs.getInstance().setUid(ReminderBaseActivity.this, response.getString("userId"));
                                UserPrefs.getInstance().clearUserRegNeeded(ReminderBaseActivity.this);
                                
                            } else {
                                if (response.getInt("error") == 107) { // This user
                                                                       // already
                                                                       // exists
                                    Toast.makeText(ReminderBaseActivity.this, "Username already exists",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ReminderBaseActivity.this, "Registration error, Try again",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ReminderBaseActivity.this, "Registration error, Try again",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The user's id, for a background thread: without one the user is registered, and the answer,
     * which comes on the main thread, is waited for (up to a minute; "" if none came). One
     * registration at a time.
     */
    String awaitUid() {
        // The lock is on the class, not the instance, so two screens cannot start two
        // registrations at once.
        synchronized (ReminderBaseActivity.class) {
            String uid = UserPrefs.getInstance().getUid(getApplicationContext());
            try {
                // An id shorter than two characters counts as none. The loop checks again every
                // 100 ms, 600 times.
                if (uid.length() < 2) {
                    registerUser();
                    for (int i = 0; i < 600 && (uid = UserPrefs.getInstance().getUid(getApplicationContext())).length() < 2; i++) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns whatever id was read last.
                Thread.currentThread().interrupt();
            }
            return uid;
        }
    }

    /**
     * Opens the magic composer on the reminder's text, image, voice and importance, under the keys
     * it reads, in place of this screen.
     */
    void openMagicComposer() {
        // The composer reads these keys, which differ from the ones getViewIntent writes.
        Intent intent = new Intent(this, ReminderMagicSelectionActivity.class);
        intent.putExtra("imageUrl", reminder.getImageUrl());
        intent.putExtra("freeText", reminder.getFreeText());
        intent.putExtra("voiceUrl", reminder.getVoiceUrl());
        intent.putExtra("important", reminder.isImportant());
        startActivity(intent);
        finish();
    }

    /**
     * Stops the audio before the superclass completes the reminder, so sound does not go on after
     * the reminder is closed.
     */
    @Override
    protected void completeReminder(ReminderDbManager.Reminder reminder) {
        stopAudio();
        super.completeReminder(reminder);
    }
    
    /**
     * Runs all its work on a new thread, because awaitUid may block for up to a minute. The
     * caller's MagicMessage is changed in place: its local media paths become remote URLs. The
     * push is sent only when the reminder has a phone number.
     */
    public void pushReminderToServer(final ReminderDbManager.Reminder reminder, final MagicMessage magicMessage) {
        
        Thread s = new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("Push started  Started!");
                AnalyticsHandler.getInstance().logEvent("reminder_share_sent", null, null);

                // collect the user id, registering first when there is none
                String uid = awaitUid();
                
                String jstr = "";
                ObjectMapper mapper = new ObjectMapper();
                
                // One generated name serves as the folder for both files, so the image and the
                // sound of a message sit side by side under the user's id.
                String fileName = S3Uploader.generateUniqueFileName();
                
                if (magicMessage.imagePath != null && magicMessage.imagePath.length() > 0) {
                    DebugLog.log("sending the url: " + magicMessage.imagePath);
                    // The remote URL is built without waiting for the upload, so the message can
                    // refer to a file that is still queued.
                    S3Uploader.uploadOrQueue(magicMessage.imagePath, "image.jpg", uid, fileName, ReminderBaseActivity.this);
                    String url = "https://s3-eu-west-1.amazonaws.com/example-user-uploads/" + uid + "/" + fileName + "/image.jpg";
                    magicMessage.imagePath = url;
                }
                
                if (magicMessage.audioPath != null && magicMessage.audioPath.length() > 0) {
                    DebugLog.log("sending the sound url: " + magicMessage.audioPath);
                    S3Uploader.uploadOrQueue(magicMessage.audioPath, "sound.3gp", uid, fileName, ReminderBaseActivity.this);
                    String url = "https://s3-eu-west-1.amazonaws.com/example-user-uploads/" + uid + "/" + fileName + "/sound.3gp";
                    magicMessage.audioPath = url;
                }
                
                try {
                    // If Jackson cannot serialize the message, jstr stays empty and an empty
                    // message is still pushed.
                    jstr = mapper.writeValueAsString(magicMessage);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                
                if (reminder.getPhoneNumber() != null) {
                    JSONObject sendJson = new JSONObject();
                    try {
                        sendJson.put("destPhone", reminder.getPhoneNumber());
                        Log.d("CM", "the free text is: " + reminder.getFreeText());
                        sendJson.put("msgToShare", jstr);
                        if (reminder.getOriginalCreationDate() != null) {
                            sendJson.put("reminderOrigDate", reminder.getOriginalCreationDate());
                        }
                        sendJson.put("msgtype", "chatMessage");
                        
                        //if its a todo, let the other side know.
                        sendJson.put("isTodo", reminder.isTodo());
                        sendJson.put("isImportant", reminder.isImportant());
                        sendJson.put("isPast", reminder.isSetToPast());
                        sendJson.put("reminderID", reminder.getReminderId());
                        sendJson.put("taskState", reminder.getMagicTaskState());
                        // The magic flags, the id and the uid are added only when the store
                        // reports magic as active.
                        if (reminderStore.isMagicActive()) {
                            sendJson.put("isMagic", reminder.isMagic());
                            sendJson.put("isMagicApprovalNeeded", reminder.isMagicApprovalNeeded());
                            sendJson.put("isMagicPaymentNeeded", reminder.isMagicPaymentNeeded());
                            sendJson.put("reminderId", reminder.getReminderId());
                            if (reminderStore.isMagicAdmin()) {
                                sendJson.put("userID", reminder.getMagicUserId());
                            } else {
                                sendJson.put("userID", "Admin");
                            }
                            if (uid != null) {
                                sendJson.put("uid", uid);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // The server's reply is only logged, and nothing here retries a failed push.
                    RequestSender.sendRequest("https://backend.example/reminder/pushmessage", sendJson,
                            getApplicationContext(), new ResponseCallback() {
                                @Override
                                public void onError(Exception exception) {
                                    Log.d("CM", "User code confirm error");
                                }
                                
                                @Override
                                public void onResponse(JSONObject response) {
                                    
                                    Log.d("CM", "pushMessage" + response.toString());
                                }
                            });
                }
            }
        });
        s.start();

    }

    /**
     * Resets the fragment to its stopped state once playback ends, as onPauseRequested does.
     */
    @Override
    public void onPlaybackComplete(AudioRecorderPlayer manager) {
        super.onPlaybackComplete(manager);

        if (playingFragment != null) {
            playingFragment.setPlaying(true);
            playingFragment.stopProgressTimer();
        }
    }
    
    /**
     * Used by the share handlers, whose notification ids come from the shared date, not from the
     * reminder id.
     */
    public void cancelNotificationById(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
    
    /**
     * Clears the number, photo URI and display name first, so a null or empty number leaves the
     * reminder with no contact and returns false. Otherwise it keeps the number and looks it up in
     * the contacts. It takes the contact's name and photo when a name is found, or else uses the
     * number itself as the display name, and returns true.
     */
    protected boolean setContactFromNumber(String phoneNumber) {
        boolean result = false;
        reminder.setPhoneNumber(null);
        reminder.setUri(null);
        reminder.setDisplayName(null);
        
        if (phoneNumber != null && phoneNumber.length() > 0) {
            reminder.setPhoneNumber(phoneNumber);
            
            PhoneUtils.Contact contact = lookupContact(phoneNumber, false);
            if (contact != null && contact.name != null && contact.name.length() > 0) {
                reminder.setDisplayName(contact.name);
                if (contact.photoUri != null) {
                    reminder.setUri(contact.photoUri);
                }
            } else {
                reminder.setDisplayName(phoneNumber);
            }
            result = true;
        }
        return result;
    }
}
