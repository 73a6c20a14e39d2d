/*
 * The main screen fills the base's timeOptions with ten buttons, from 10 minutes to 7 days, binds
 * its views, and reads extras from both the launching and the new intents into the reminder.
 * Pickers form a chain: the repeat picker sets the reminder's type and a day in pickedDay, then
 * opens the time picker, and onTimeSet combines the two. The day-and-hour picker and the time
 * buttons schedule directly. Photos from the camera, gallery or screenshot screen pass through
 * ImagePreview or straight to setImageFile. The tutorial pager keeps its page in the store until
 * markTutorialShown resets it.
 */
package co.telvanor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvanor.framgents.AdditionalTutorialFragment;
import co.telvanor.framgents.DateAndTimePickerFragment;
import co.telvanor.framgents.DatePickerDialogFragment;
import co.telvanor.framgents.PhotoSelectionFragment;
import co.telvanor.framgents.TimePickerDialogFragment;
import co.telvanor.framgents.TutorialFregment;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * The main screen: the reminder is composed here (text, contact, photo, voice, important, share)
 * and a time is picked, from a time button, the day and hour picker, the time picker or the
 * repeat picker. It also hosts the tutorial pages.
 */
public class ReminderTimeSelectionActivity extends ReminderSchedulingBaseActivity implements
        DateAndTimePickerFragment.OnDateTimeSelectedListener, DatePickerDialogFragment.OnRescheduleListener,
        TimePickerDialogFragment.OnTimeSetListener, PhotoSelectionFragment.OnPhotoSelectionListener {

    /**
     * Bound in initTimeOptions; readScreenExtras and saveDraft use it, so the views must be set up
     * before either runs.
     */
    public EditText reminderTextView;
    TextView contactNameText;
    ImageView reminderImage;
    TextView countText;
    ViewPager tutorialPager;
    PhotoSelectionFragment photoFragment = null;
    /**
     * True only when the intent asks for it; it keeps the tutorial from opening.
     */
    boolean isInEditMode = false;
    /**
     * The day chosen on the repeat picker; the time picker then sets the time on it. Null means
     * the next occurrence of the picked time.
     */
    Calendar pickedDay = null;
    /**
     * These follow the base's 101 to 103; onActivityResult also handles code 200, so all of them
     * must stay distinct.
     */
    int previewRequestCode = 104;
    int screenshotRequestCode = 105;

    /**
     * An open main screen below is replaced, so an EXIT extra closes the app's screens.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ReminderTimeSelectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createIntentWithReminderId(Context context, long reminderId) {
        Intent intent = createIntent(context);
        intent.putExtra("reminder_id", reminderId);
        return intent;
    }

    public static Intent createIntentWithAttachment(Context context, String attachmentPath) {
        Intent intent = createIntent(context);
        intent.putExtra("attachment_path", attachmentPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readScreenExtras();
        // readScreenExtras finishes on an EXIT extra; returning here skips the keyboard and the
        // tutorial.
        if (isFinishing()) {
            return;
        }
        if (reminderStore.isOpenKeyboardOnLaunch()) {
            reminderTextView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The key defaults to true, so a first launch shows the tutorial until markTutorialShown
        // writes false.
        if (!isInEditMode && getSharedPreferences("clickme", MODE_PRIVATE).getBoolean("isNeedToShowTutorial", true)) {
            showTutorial();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readScreenExtras();
    }

    /**
     * The reminder itself was read by the base (reminder_id); these extras add to it.
     */
    void readScreenExtras() {
        Intent intent = getIntent();
        // EXIT stops here, before any extra changes the reminder.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        isInEditMode = intent.getBooleanExtra("isInEditMode", false);
        // The current toggle is the default, so an intent without should_share leaves sharing as
        // it was.
        shareEnabled = intent.getBooleanExtra("should_share", shareEnabled);
        if (intent.getBooleanExtra("fromStatusBar", false)) {
            AnalyticsHandler.getInstance().logEvent("open_app_from_status_bar", null, null);
        }
        if (intent.getBooleanExtra("isFromNotification", false)) {
            AnalyticsHandler.getInstance().logEvent("edit_from_notification", null, null);
        }
        if (intent.getStringExtra("lastCallPn") != null) {
            // The number of the last call becomes the contact when populateReminder runs below.
            callerId = intent.getStringExtra("lastCallPn");
        }
        if (intent.getStringExtra("attachment_path") != null) {
            reminder.setImageUrl(intent.getStringExtra("attachment_path"));
        }
        // the draft handed back by the magic composer
        if (intent.hasExtra("freeText")) {
            // All four fields are replaced together, so an extra missing from the handed-back
            // draft clears that field to null or false.
            reminder.setFreeText(intent.getStringExtra("freeText"));
            reminder.setImageUrl(intent.getStringExtra("imageUrl"));
            reminder.setVoiceUrl(intent.getStringExtra("voiceUrl"));
            reminder.setImportant(intent.getBooleanExtra("important", false));
        }
        reminderTextView.setText(reminder.getFreeText());
        // Attaches the pending items and refreshes the views before any waiting share runs.
        populateReminder();
        if (intent.getBooleanExtra("should_share", false)) {
            // If a reminder was waiting for verification, it is shared and the screen closes.
            shareWaitingReminder();
        }
    }

    @Override
    protected void initTimeOptions() {
        reminderTextView = (EditText) findViewById(R.id.reminder_text);
        contactNameText = (TextView) findViewById(R.id.contact_name_textview);
        reminderImage = (ImageView) findViewById(R.id.reminder_image);
        audioIndicator = (ImageView) findViewById(R.id.audio_indicator);
        countText = (TextView) findViewById(R.id.reminders_count_textview);
        tutorialPager = (ViewPager) findViewById(R.id.tutorial_pager);

        // A minute is 60,000 ms, an hour 3,600,000 ms and a day 86,400,000 ms.
        long minute = 60000L;
        long hour = 60 * minute;
        long day = 24 * hour;
        // Each entry is default, min, max: button1x1 schedules 10 minutes ahead by default, and
        // its slider covers 5 to 30 minutes.
        timeOptions.put(R.id.button1x1, new TimeOptions(10 * minute, 5 * minute, 30 * minute));
        timeOptions.put(R.id.button2x1, new TimeOptions(30 * minute, 10 * minute, hour));
        timeOptions.put(R.id.button3x1, new TimeOptions(hour, 30 * minute, 90 * minute));
        timeOptions.put(R.id.button4x1, new TimeOptions(2 * hour, hour, 4 * hour));
        timeOptions.put(R.id.button1x2, new TimeOptions(3 * hour, 2 * hour, 8 * hour));
        timeOptions.put(R.id.button2x2, new TimeOptions(6 * hour, 4 * hour, 15 * hour));
        timeOptions.put(R.id.button3x2, new TimeOptions(12 * hour, 8 * hour, day));
        timeOptions.put(R.id.button4x2, new TimeOptions(day, 15 * hour, 2 * day));
        // The minimum here is 2 days plus 1 ms, 172,800,001 ms.
        timeOptions.put(R.id.button2x3, new TimeOptions(3 * day, 2 * day + 1, 4 * day));
        timeOptions.put(R.id.button3x3, new TimeOptions(7 * day, 5 * day, 9 * day));
        for (int buttonId : timeOptions.keySet()) {
            ((TextView) findViewById(buttonId)).setText(
                    formatButtonLabel(timeOptions.get(buttonId).getOffsetMillis(), false));
        }
        // Runs after the table is filled, since it only wires buttons that have an entry.
        setLongClickListeners();
    }

    @Override
    void refreshView() {
        String name = reminder.getDisplayName();
        String number = reminder.getPhoneNumber();
        // the contact's name, and its number below it when the name is not the number itself
        contactNameText.setText(number != null && !number.equals(name) ? name + "\n" + number : name);
        // Hidden when there is no name, e.g. a reminder with no contact.
        contactNameText.setVisibility(name != null && name.length() > 0 ? View.VISIBLE : View.GONE);
        String imageUrl = reminder.getImageUrl();
        if (imageUrl != null && imageUrl.length() > 0) {
            // The image is loaded scaled to 200 by 200.
            ImageUtils.setScaledImageFromFile(reminderImage, new File(imageUrl), 200, 200);
            reminderImage.setVisibility(View.VISIBLE);
        } else {
            reminderImage.setVisibility(View.GONE);
        }
        String voiceUrl = reminder.getVoiceUrl();
        audioIndicator.setVisibility(voiceUrl != null && voiceUrl.length() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.important_button).setSelected(reminder.isImportant());
        // Reflects the share toggle for this screen, not the reminder's stored shared flag.
        findViewById(R.id.share_button).setSelected(shareEnabled);
    }

    @Override
    void saveDraft() {
        String text = reminderTextView.getText().toString();
        // Empty text is stored as null rather than as an empty string.
        reminder.setFreeText(text.length() > 0 ? text : null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so returning from another screen updates the count.
        onCountChanged(reminderStore.countDueToday());
        showRateDialog();
        showShareDialog();
    }

    @Override
    public void onCountChanged(int count) {
        countText.setText(String.valueOf(count));
        // The badge is hidden at 0.
        countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The button with the open slider is marked; the others are plain.
     */
    @Override
    public void onSelectionChanged(int id) {
        super.onSelectionChanged(id);
        for (int buttonId : timeOptions.keySet()) {
            // Every button is restyled, so only the one with id is bold and selected.
            styleButton(findViewById(buttonId), buttonId == id);
        }
    }

    public void styleButton(View button, boolean selected) {
        button.setSelected(selected);
        if (button instanceof TextView) {
            ((TextView) button).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void onImportantClick(View v) {
        // The flag is flipped on the reminder at once; it is saved only when the reminder is
        // scheduled.
        reminder.setImportant(!reminder.isImportant());
        refreshView();
    }

    public void onShareClick(View v) {
        shareEnabled = !shareEnabled;
        refreshView();
    }

    public void onLogClick(View v) {
        startActivity(RemindersLogActivity.newIntent(this));
    }

    @Override
    public void onDaySelectionButtonClick(View v) {
        DateAndTimePickerFragment picker = new DateAndTimePickerFragment();
        picker.setListener(this);
        picker.show(getFragmentManager(), "date_time_picker");
    }

    @Override
    public void onDateTimeSelected(DateAndTimePickerFragment fragment, Date date) {
        // The picker's date is used as it is, with no offset.
        scheduleReminder(date.getTime());
    }

    public void onTimePickerClick(View v) {
        // Clears a day left over from the repeat picker, so the picked time means its next
        // occurrence.
        pickedDay = null;
        showTimePicker();
    }

    public void onRecurrenceClick(View v) {
        DatePickerDialogFragment picker = new DatePickerDialogFragment();
        picker.setListener(this);
        picker.show(getFragmentManager(), "date_picker");
    }

    @Override
    public void onRescheduled(DatePickerDialogFragment fragment, int day, int month, int year, int rescheduleType) {
        // The repeat type becomes the reminder's type, which showTimePicker passes on as
        // IS_RECURRENCE_TAG.
        reminder.setType(rescheduleType);
        pickedDay = Calendar.getInstance();
        // The hour and minute set here come from now; onTimeSet overwrites them.
        pickedDay.set(year, month, day);
        showTimePicker();
    }

    void showTimePicker() {
        TimePickerDialogFragment picker = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("IS_RECURRENCE_TAG", reminder.getType());
        picker.setArguments(args);
        picker.setListener(this);
        picker.show(getFragmentManager(), "time_picker");
    }

    @Override
    public void onTimeSet(TimePickerDialogFragment dialog, int hour, int minute) {
        // At 18:00 with no day picked, 09:30 is already past today, so the reminder is set for
        // 09:30 tomorrow; with a picked day, a past time is kept as it is.
        Calendar time = pickedDay != null ? pickedDay : Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so the reminder falls exactly on the minute.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (pickedDay == null && time.getTimeInMillis() < System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        scheduleReminder(time.getTimeInMillis());
    }

    public void onAddPhotoClick(View v) {
        // The same button opens the photo choice and, when tapped again, closes it.
        if (photoFragment == null) {
            photoFragment = new PhotoSelectionFragment();
            photoFragment.setListener(this);
            getFragmentManager().beginTransaction().add(R.id.take_aphoto_framelayout, photoFragment).commit();
        } else {
            closePhotoSelection();
        }
    }

    void closePhotoSelection() {
        if (photoFragment != null) {
            getFragmentManager().beginTransaction().remove(photoFragment).commit();
            photoFragment = null;
        }
    }

    @Override
    public void onPhotoSelected(String path) {
        // The choice is closed before the preview opens, so returning does not show it again.
        closePhotoSelection();
        previewImage(path);
    }

    /**
     * A picked or captured picture is attached once ImagePreview approves it.
     */
    void previewImage(String path) {
        Intent intent = new Intent(this, ImagePreview.class);
        intent.putExtra("IMAGE_PATH", path);
        startActivityForResult(intent, previewRequestCode);
    }

    public void onAddScreenshotClick(View v) {
        startActivityForResult(new Intent(this, ScreenshotSelectionActivity.class), screenshotRequestCode);
    }

    @Override
    public void onCameraRequested() {
        closePhotoSelection();
        captureImage();
    }

    @Override
    public void onLibraryRequested() {
        closePhotoSelection();
        pickImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results of every kind stop here; the contact result was already handled by
        // super.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == cameraRequestCode) {
            // cameraFile was set by captureImage; it is cleared once handed on.
            previewImage(cameraFile.getAbsolutePath());
            cameraFile = null;
        } else if (requestCode == galleryRequestCode && data != null && data.getData() != null) {
            Uri selectedImage = data.getData();
            // The DATA column gives the file path; a row without a path is skipped.
            Cursor cursor = getContentResolver().query(selectedImage,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    previewImage(cursor.getString(0));
                }
                cursor.close();
            }
        } else if (requestCode == previewRequestCode && data.getBooleanExtra("APPROVE", false)) {
            setImageFile(new File(data.getStringExtra("IMAGE_PATH")));
        } else if (requestCode == screenshotRequestCode) {
            setImageFile(new File(data.getStringExtra(ScreenshotSelectionActivity.screenshotPathExtra)));
        } else if (requestCode == 200 && data != null && data.getBooleanExtra("OPEN_TUTORIAL", false)) {
            // A result carrying OPEN_TUTORIAL runs the basics pages.
            showTutorial(true);
        }
    }

    void showTutorial() {
        showTutorial(false);
    }

    /**
     * Pages -1 and 1 to 12 (to 11 outside Israel), as TutorialFregment numbers them; the last page
     * shown is kept, so the tutorial goes on from there. Run again from Settings, the basics are
     * shown instead: the six pages of AdditionalTutorialFragment.
     */
    void showTutorial(final boolean basics) {
        // Israel is detected from the network country code "il".
        boolean isInIsrael = "il".equals(((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .getNetworkCountryIso());
        // Outside the basics, positions 0 to 12 in Israel map to pages -1 and 1 to 12; elsewhere,
        // positions 0 to 11 map to -1 and 1 to 11.
        final int pageCount = basics ? 6 : isInIsrael ? 13 : 12;
        tutorialPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (basics) {
                    return AdditionalTutorialFragment.newInstance(position);
                }
                // Position 0 maps to page -1; every other position keeps its number.
                return TutorialFregment.newInstance(position == 0 ? -1 : position);
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });
        tutorialPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored on every change, so the tutorial resumes on this page the next time it
                // opens.
                reminderStore.setCurrentTutorialPage(position);
            }
        });
        // The stored page is a long, cast here; the basics always start at their first page.
        tutorialPager.setCurrentItem(basics ? 0 : (int) reminderStore.getCurrentTutorialPage());
        tutorialPager.setVisibility(View.VISIBLE);
    }

    public void onContinueTutorialClick(View v) {
        // Moves one page ahead; the pager does not go past its last page.
        tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
    }

    public void onFinishTutorialClick(View v) {
        markTutorialShown();
    }

    @Override
    public void markTutorialShown() {
        super.markTutorialShown();
        // Reset to 0, so a later run of the tutorial starts from the beginning.
        reminderStore.setCurrentTutorialPage(0);
        tutorialPager.setVisibility(View.GONE);
    }
}
