/*
 * Holds the reminder being composed, read from the reminder_id extra or newly made, along with the
 * pending image, recording and contact number. populateReminder attaches those to it. setupViews
 * sets the layout, then the initTimeOptions hook fills timeOptions and wires long presses to a
 * slider that records a custom offset. A time button click, a task click or a finished share then
 * runs the same path: saveDraft, populate, set the dates, save, update the notification, finish.
 * Sharing that needs phone verification parks the reminder id in preferences, and
 * shareWaitingReminder finishes the share when the screen is opened again with should_share.
 */
package co.telvanor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import co.telvanor.framgents.TimeSliderFragment;
import co.telvanor.magic.MagicMessage;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.UserPrefs;

import com.quatezo.android.audio.AudioRecorderPlayer;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

/**
 * Base of the screens that compose a reminder and pick its time: the main screen, the magic
 * composer and the end-call and screenshot popups. The reminder being composed is a new one, or
 * the stored one named by the reminder_id extra. A time button schedules it at now plus the
 * button's offset; a long press opens a slider over the button's min..max range, and the value
 * chosen there replaces the offset.
 */
public class ReminderSchedulingBaseActivity extends ReminderBaseActivity
        implements TimeSliderFragment.OnSliderChangeListener {

    /**
     * A time button's default offset from now, with the range its long-press slider covers. All
     * values are in milliseconds.
     */
    public static class TimeOptions {
        /**
         * offsetMillis is used when the slider was never moved on the button; min and max only go
         * to the slider's setRange, e.g. 600,000 ms by default with a range of 300,000 to
         * 1,800,000.
         */
        long offsetMillis;
        long minMillis;
        long maxMillis;

        public TimeOptions(long offsetMillis, long minMillis, long maxMillis) {
            this.offsetMillis = offsetMillis;
            this.minMillis = minMillis;
            this.maxMillis = maxMillis;
        }

        public long getOffsetMillis() {
            return offsetMillis;
        }
    }

    /**
     * Keyed by the view id of each time button.
     */
    Hashtable<Integer, TimeOptions> timeOptions = new Hashtable<Integer, TimeOptions>();

    /**
     * Empty until a number is known: the stored reminder's phone, the lastCallPn extra or a picked
     * contact; populateReminder passes it to setContactFromNumber each time.
     */
    String callerId = "";
    /**
     * A pending image; populateReminder attaches it and sets this back to null, so it is attached
     * once.
     */
    File imageFile = null;
    /**
     * Set by captureImage and read when the camera result comes back.
     */
    File cameraFile = null;
    /**
     * Read only at scheduling time: when true, scheduleReminder shares before it saves.
     */
    boolean shareEnabled = false;

    /**
     * These codes tell results apart in onActivityResult; subclasses add their own codes, which
     * must not reuse these.
     */
    int contactRequestCode = 101;
    int cameraRequestCode = 102;
    int galleryRequestCode = 103;

    TimeSliderFragment timeSlider = null;
    /**
     * The button whose slider is open, or 0; sliderOffset is the value last chosen on it.
     */
    int sliderButtonId = 0;
    /**
     * Only used when the clicked button is sliderButtonId; any other button uses its own default.
     */
    long sliderOffset = 0;

    @Override
    public void readIntentExtras() {
        // A missing extra reads as 0, which always means a new reminder.
        long id = getIntent().getLongExtra("reminder_id", 0);
        isFromLogScreen = getIntent().getBooleanExtra("is_from_log_screen", false);
        // An id that is not found in the store also falls back to a new reminder.
        reminder = id != 0 ? reminderStore.getReminder(id) : null;
        if (reminder == null) {
            reminder = new Reminder();
        } else if (reminder.getPhoneNumber() != null) {
            // A stored reminder without a phone leaves callerId empty.
            callerId = reminder.getPhoneNumber();
        }
    }

    /**
     * Replaces the reminder card's setup: the content view is set, then the hook fills timeOptions.
     */
    @Override
    public void setupViews() {
        // Order matters: the hook looks up views, so the layout must be set first.
        initViews();
        initTimeOptions();
    }

    protected void initViews() {
        setContentView(R.layout.activity_reminder_time_selection);
    }

    /**
     * Runs after initViews; subclasses fill timeOptions here and call setLongClickListeners.
     */
    protected void initTimeOptions() {
    }

    void setLongClickListeners() {
        // Buttons missing from the current layout are skipped rather than failing.
        for (final int buttonId : timeOptions.keySet()) {
            View button = findViewById(buttonId);
            if (button == null) {
                continue;
            }
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTimeSlider(buttonId);
                    // Returning true consumes the long press, so the button's click does not also
                    // fire and schedule at once.
                    return true;
                }
            });
        }
    }

    /**
     * The slider lies over the screen's content until a time button is pressed.
     */
    void showTimeSlider(int buttonId) {
        // Called only with keys of timeOptions, so option is found.
        TimeOptions option = timeOptions.get(buttonId);
        // Any open slider is removed first, and the offset resets to the new button's default, so
        // a value chosen on another button is dropped.
        hideTimeSlider();
        sliderButtonId = buttonId;
        sliderOffset = option.getOffsetMillis();
        timeSlider = new TimeSliderFragment();
        timeSlider.setListener(this);
        timeSlider.setRange(option.minMillis, option.maxMillis);
        // Added over the root content view, so it covers the screen without being part of the
        // layout.
        getFragmentManager().beginTransaction().add(android.R.id.content, timeSlider).commit();
    }

    void hideTimeSlider() {
        if (timeSlider != null) {
            getFragmentManager().beginTransaction().remove(timeSlider).commit();
            timeSlider = null;
        }
    }

    @Override
    public void onSliderValueChanged(TimeSliderFragment fragment, int value) {
        // The slider reports an int of milliseconds, which reaches about 24.8 days; the largest
        // range used, 9 days, is 777,600,000 ms and fits.
        sliderOffset = value;
        onSelectionChanged(sliderButtonId);
    }

    /**
     * The button with this id now stands for sliderOffset; its label shows the new time.
     */
    public void onSelectionChanged(int id) {
        View button = findViewById(id);
        // A button that is not a TextView keeps its label.
        if (button instanceof TextView) {
            ((TextView) button).setText(formatButtonLabel(sliderOffset, true));
        }
    }

    /**
     * onClick of the time buttons.
     */
    public void onCustomClick(View view) {
        TimeOptions option = timeOptions.get(view.getId());
        // Views that have no entry in timeOptions are ignored.
        if (option == null) {
            return;
        }
        // For example, after the slider moves button1x1 from 10 to 20 minutes, clicking button1x1
        // schedules at now plus 1,200,000 ms, while clicking any other button uses its own
        // default.
        long offset = view.getId() == sliderButtonId ? sliderOffset : option.getOffsetMillis();
        hideTimeSlider();
        // At 9:00 with an offset of 1,800,000 ms, the reminder is due at 9:30.
        scheduleReminder(System.currentTimeMillis() + offset);
    }

    /**
     * Saves the reminder for the given time: stored, its alarm set, synced, shared when sharing is
     * on. The screen then closes.
     */
    void scheduleReminder(long timeMillis) {
        // The view's text goes into the reminder first, then the media and contact are attached,
        // so all of it is saved together.
        saveDraft();
        populateOwnReminder();
        Date date = new Date(timeMillis);
        reminder.setDate(date);
        // The creation date is set to the scheduled time as well.
        reminder.setOriginalCreationDate(date);
        reminder.setTodo(false);
        reminder.setSetToPast(false);
        // shared first, so the reminder is stored as shared
        if (shareEnabled) {
            // When verification is needed, shareReminder returns without setting shared, so the
            // save below stores it unshared and sharing happens later.
            shareReminder(timeMillis);
        }
        saveReminder(reminder, true);
        updateStatusNotification();
        finish();
    }

    /**
     * Sends the reminder to its contact. An unverified phone goes through the verification first,
     * which opens the main screen again with should_share: the reminder, saved meanwhile, is shared
     * then. A magic request goes to the service and needs none.
     */
    void shareReminder(long timeMillis) {
        // Magic requests skip the verification check entirely.
        if (!reminder.isMagic() && UserPrefs.getInstance().isSmsAuthNeeded(this)) {
            // The id parked here is read back by shareWaitingReminder once the main screen is
            // opened with should_share.
            getSharedPreferences("clickme", MODE_PRIVATE).edit()
                    .putLong("share_after_verification", reminder.getReminderId()).commit();
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("isOnlyAuthentication", true);
            startActivity(intent);
            return;
        }
        reminder.setShared(true);
        // The pushed message has type 1 and carries the image, voice, text and the scheduled time.
        pushReminderToServer(reminder, new MagicMessage(false, reminder.getImageUrl(),
                reminder.getVoiceUrl(), reminder.getFreeText(), 1, new Date(timeMillis)));
    }

    /**
     * Opened with should_share, the phone is verified: the reminder that waited for it is shared,
     * and the screen closes.
     */
    void shareWaitingReminder() {
        SharedPreferences prefs = getSharedPreferences("clickme", MODE_PRIVATE);
        // A missing key reads as 0; the share goes on only when a stored reminder comes back.
        Reminder waiting = reminderStore.getReminder(prefs.getLong("share_after_verification", 0));
        if (waiting != null) {
            // Removed before sharing, so a second should_share intent does not share the same
            // reminder again.
            prefs.edit().remove("share_after_verification").commit();
            reminder = waiting;
            // shareReminder checks verification again; if it is still needed, the id is parked
            // again and registration opens once more.
            shareReminder(waiting.getDate().getTime());
            // Saved again so the shared flag just set is stored.
            saveReminder(reminder, false);
            finish();
        }
    }

    /**
     * A task has no time: it is saved as due now and shown in the task list.
     */
    public void onTodoClick(View v) {
        saveDraft();
        populateOwnReminder();
        reminder.setTodo(true);
        reminder.setSetToPast(true);
        reminder.setDate(new Date());
        saveReminder(reminder, true);
        updateStatusNotification();
        finish();
    }

    public void onDaySelectionButtonClick(View v) {
    }

    public void onSelectContactClick(View v) {
        // The picker returns a phone row, which onActivityResult reads under contactRequestCode.
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI), contactRequestCode);
    }

    /**
     * Hands the draft to the magic composer, under the keys it reads.
     */
    public void onMagicClick(View v) {
        saveDraft();
        // Uses populateReminder, not populateOwnReminder, so the shared-accepted flag is left as
        // it is.
        populateReminder();
        openMagicComposer();
    }

    /**
     * The main screen's tutorial is not shown again.
     */
    public void markTutorialShown() {
        SharedPreferences.Editor editor = getSharedPreferences("clickme", MODE_PRIVATE).edit();
        // Subclasses read this key with a default of true, so the tutorial shows until this runs.
        editor.putBoolean("isNeedToShowTutorial", false);
        editor.commit();
    }

    public void onCountChanged(int count) {
    }

    void refreshView() {
    }

    /**
     * Moves what the views hold into the reminder.
     */
    void saveDraft() {
    }

    /**
     * Attaches the picked image, the finished recording and the contact to the reminder.
     */
    void populateReminder() {
        if (imageFile != null) {
            reminder.setImageUrl(imageFile.getAbsolutePath());
            imageFile = null;
        }
        // The recording is moved to the reminder's audio path and the flag is cleared, so a later
        // populate does not move or attach it again.
        if (audioRecorderPlayer.isWasRecording()) {
            String path = AudioRecorderPlayer.getReminderAudioPath(this, reminder.getReminderId());
            new File(audioRecorderPlayer.getPath()).renameTo(new File(path));
            audioRecorderPlayer.clearWasRecording();
            reminder.setVoiceUrl(path);
        }
        setContactFromNumber(callerId);
        // Ends in refreshView, so the views show what was just attached.
        onReminderChanged();
    }

    /**
     * What the user saves here is their own, not a share waiting for an answer; a contact given
     * only by its number (the after-call popup) is completed from it.
     */
    void populateOwnReminder() {
        populateReminder();
        reminder.setSharedAccepted(true);
        // The reminder's own phone, e.g. one set by the after-call popup, is looked up after
        // callerId was used above.
        setContactFromNumber(reminder.getPhoneNumber());
    }

    void onReminderChanged() {
        refreshView();
    }

    /**
     * A recording still running is finished and handed on.
     */
    void checkRecording() {
        // Only a recording still running is stopped; otherwise nothing is attached here.
        if (audioRecorderPlayer.isRecording()) {
            audioRecorderPlayer.stopRecording();
            onRecordingStopped();
        }
    }

    protected void onRecordingStopped() {
        populateReminder();
    }

    /**
     * The first tap records into the reminder's own audio file, the second stops and attaches it.
     */
    public void onAddAudioClick(View v) {
        if (audioRecorderPlayer.isRecording()) {
            audioRecorderPlayer.stopRecording();
            onRecordingStopped();
        } else {
            // Recording goes straight to the reminder's own audio path, keyed by its id.
            audioRecorderPlayer.startRecording(AudioRecorderPlayer.getReminderAudioPath(this, reminder.getReminderId()));
        }
    }

    @Override
    public void onAudioIndicatorClick(View v) {
        if (audioRecorderPlayer.isPlaying()) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    protected void startPlaying() {
        // A null or empty voice url plays nothing.
        if (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) {
            audioRecorderPlayer.startPlaying(reminder.getVoiceUrl());
        }
    }

    protected void stopPlaying() {
        if (audioRecorderPlayer.isPlaying()) {
            audioRecorderPlayer.stopPlaying();
        }
    }

    /**
     * This screen has no playing fragment; the views are brought up to date instead.
     */
    @Override
    public void onPlaybackComplete(AudioRecorderPlayer manager) {
        refreshView();
    }

    void deleteAudioFile() {
        if (reminder.getVoiceUrl() != null) {
            // The url is cleared even when there was no file, and the result of delete is not
            // checked.
            new File(reminder.getVoiceUrl()).delete();
        }
        reminder.setVoiceUrl(null);
        audioRecorderPlayer.clearWasRecording();
    }

    void setImageFile(File file) {
        imageFile = file;
        // The image is attached right away rather than held until scheduling.
        populateReminder();
    }

    void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryRequestCode);
    }

    /**
     * The camera writes into cameraFile; the result is handled under cameraRequestCode.
     */
    void captureImage() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The current time in milliseconds goes into the name, so each capture gets its own file.
        cameraFile = new File(dir, "reminder_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * A picked contact comes back as a phone row; its number is handed on as the caller_id extra
     * and becomes the reminder's contact.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results without data are ignored; super handles its own codes first.
        if (requestCode == contactRequestCode && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                // An empty cursor changes nothing, and the cursor is closed in both cases.
                if (cursor.moveToFirst()) {
                    // Column 0 is NUMBER, the only column in the projection.
                    callerId = cursor.getString(0);
                    data.putExtra("caller_id", callerId);
                    populateReminder();
                }
                cursor.close();
            }
        }
    }
}
