/*
 * Shows a popup docked at the bottom of the screen with a thumbnail of the screenshot file named
 * by the "attachment_path" extra, plus quick time buttons for a reminder whose image is that file.
 * The same one-second countdown as the end-call popup closes it at zero unless a time option was
 * picked. The popup can also hand the screenshot to the full ReminderTimeSelectionActivity. This
 * class gives ReminderSchedulingBaseActivity the layout, the time options and the image path.
 */
package co.telvanor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.hardware.display.DisplayManagerCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatezo.android.utils.ImageUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen shot popup screen activity.
 */
public class PopupScreenshotActivity extends ReminderSchedulingBaseActivity {

    TextView contactTitleView = null;
    TextView timerView = null;
    ImageView screenshotView;
    Timer countdownTimer = new Timer();
    TimerTask countdownTask = null;
    Button popupButton;
    /**
     * A file path from the launching intent, both shown as the thumbnail and stored as the
     * reminder's image URL.
     */
    String attachmentPath;

    int secondsLeft = 0;

    public static Intent createIntent(Context context, String attachmentPath) {
        Intent aIntent = new Intent();
        aIntent.setClass(context, PopupScreenshotActivity.class);
        aIntent.putExtra("attachment_path", attachmentPath);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return aIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Point displaySize = new Point();
        DisplayManagerCompat.getInstance(this).getDisplay(Display.DEFAULT_DISPLAY).getSize(displaySize);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        super.onCreate(savedInstanceState);

        contactTitleView = (TextView) findViewById(R.id.contact_title_textview);
        timerView = (TextView) findViewById(R.id.timer_textview);
        screenshotView = (ImageView) findViewById(R.id.screenshot_imageview);

        attachmentPath = getIntent().getStringExtra("attachment_path");
        // The image is requested at 200 by 200, smaller than ImagePreview's 700 by 700, and
        // center-cropped to fill the view.
        ImageUtils.setScaledImageFromFile(screenshotView, new File(attachmentPath), 200, 200);
        screenshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // For example, 10000 ms gives 10 seconds; integer division drops any remainder, so 10500
        // ms also gives 10.
        secondsLeft = (int)(reminderStore.getPopupTimer() / 1000);
        popupButton = (Button)findViewById(R.id.popup_background_button);
        popupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startCountdown();
        refreshView();
    }

    @Override
    public void onCustomClick(View view) {
        // Only the task is cancelled, not the Timer, so choosing a time stops the auto-close while
        // the popup stays up.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        super.onCustomClick(view);
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread, so no further ticks call finish() or update timerView.
        countdownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_screenshot_popup);
    }

    @Override
    protected void initTimeOptions() {
        // Values are in milliseconds, the first matching the trailing label; for example, 30 * 60
        // * 1000 = 1,800,000 for thirty minutes.
        timeOptions.put(R.id.button1x1, new TimeOptions(10 * 60 * 1000, 5 * 60 * 1000, 30 * 60 * 1000)); // 10 minutes
        timeOptions.put(R.id.button2x1, new TimeOptions(30 * 60 * 1000, 10 * 60 * 1000, 60 * 60 * 1000)); // 30 minutes
        timeOptions.put(R.id.button3x1, new TimeOptions(60 * 60 * 1000, 30 * 60 * 1000, 90 * 60 * 1000)); // 1 hour
        timeOptions.put(R.id.button4x1, new TimeOptions(2 * 60 * 60 * 1000, 1 * 60 * 60 * 1000, 4 * 60 * 60 * 1000)); // 2 hours
        timeOptions.put(R.id.button5x1, new TimeOptions(2 * 60 * 60 * 1000, 1 * 60 * 60 * 1000, 4 * 60 * 60 * 1000)); // 2 hours


        setLongClickListeners();
    }

    void startCountdown() {
        // Replacing the task keeps two tasks from decrementing secondsLeft together.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks start at once and repeat every second: from 10 the view shows 9
                // immediately and the popup closes on the tick nine seconds later.
                secondsLeft--;
                if (secondsLeft <= 0) {
                    finish();
                }
                else {
                    // timerView may only be changed on the UI thread, not on the Timer's own
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerView.setText(String.valueOf(secondsLeft));
                        }
                    });
                }
            }
        };
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    @Override
    void refreshView() {
        if (contactInfo != null) {
            contactTitleView.setText(contactInfo.name);
        }
        checkRecording();
    }

    @Override
    void saveDraft() {
    }

    @Override
    void populateReminder() {
        // The screenshot path becomes the reminder's image, so a reminder saved from this popup
        // carries the screenshot.
        this.reminder.setImageUrl(attachmentPath);
    }

    public void onMakeCallClick(View v) {
        super.callPhone(callerId);
    }

    public void onDismissClick(View v) {
        finish();
    }

    public void onLunachFullScreenClick(View v) {
        // Unlike the end-call popup, the attachment is passed on and this popup finishes, so the
        // full screen takes its place.
        Intent aIntent = ReminderTimeSelectionActivity.createIntentWithAttachment(this, attachmentPath);
        startActivity(aIntent);
        finish();
    }

    @Override
    public void onSelectionChanged(int id) {
    }

    @Override
    public void markTutorialShown() {
        // marking the showen tutorial value to false
        SharedPreferences sp = getSharedPreferences(
                "clickme", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Uses the same "clickme" key as the end-call popup, so finishing the tutorial here also
        // clears it for that popup.
        spe.putBoolean("isNeedToShowPopUpTutorial", false);
        spe.commit();
    }

}
