/*
 * Asks the user to rate the app and schedules when the prompt may return, keeping that state
 * through ReminderDbManager. onCreateView wires the rating bar and three buttons. Submit with 4 or
 * fewer opens SendFeedBackFragmentDialog with the rating and higher ratings open the store page,
 * while Never sets the never-rate flag and Not now only updates the schedule.
 * updateRatePromptState runs from onClick, from the dismiss override and from onStop, so a single
 * close can count more than once.
 */
package co.telvanor.framgents;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import co.telvanor.R;
import co.telvanor.reminders.ReminderDbManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RateAppFragmentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Last value from the rating bar, 0 until the user moves it, so Submit without a rating opens
     * the feedback dialog.
     */
    private float rating;

    private RatingBar ratingBar;

    private Button submitButton;
    private Button notNowButton;
    private Button neverButton;
    /**
     * Created in setupViews; openMarketPage creates its own when it is called before that.
     */
    private ReminderDbManager appPrefs;


    private void setupViews(View view) {
        setupRatingBar(view);

        notNowButton = (Button) view.findViewById(R.id.rate_not_now_button);
        submitButton = (Button) view.findViewById(R.id.rate_submit_button);
        neverButton = (Button) view.findViewById(R.id.rate_never_button);
        notNowButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        neverButton.setOnClickListener(this);

        appPrefs = new ReminderDbManager(getActivity());

    }

    /**
     * Acts only once the stored next date has passed or is zero. Then a counter of 60 or more sets
     * the next date 3 months ahead when isNeverShareIndicator is true and 6 months ahead
     * otherwise, and both branches raise the counter by one. For example, a counter of 59 becomes
     * 60 with no new date, and the next qualifying call sets the date and makes it 61.
     */
    void updateRatePromptState() {

        if (appPrefs.getNextRateDate().getTime() < (new Date()).getTime() || appPrefs.getNextRateDate().getTime() == 0) {


            if (appPrefs.getShareCounter() >= 60) {

                Calendar newDate = Calendar.getInstance();
                newDate.setTime(new Date());

                if (appPrefs.isNeverShareIndicator()) {
                    newDate.add(Calendar.MONTH, 3);
                } else {
                    newDate.add(Calendar.MONTH, 6);
                }

                appPrefs.setNextRateDate(newDate.getTime());
                long tmpshareCount = appPrefs.getShareCounter();
                appPrefs.setShareCounter(++tmpshareCount);

            } else {

                long tmpshareCount = appPrefs.getShareCounter();
                appPrefs.setShareCounter(++tmpshareCount);

            }
        }
    }

    public void openMarketPage(Context context) {
        // The market: link names a fixed package, while the browser fallback below uses the
        // running package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "co.telvanor"));
        boolean jumpToMarketApp = false;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> results = packageManager.queryIntentActivities(intent, 0);
        // Searches the activities that handle the link for the Play Store app and, if found, sends
        // the intent straight to it in a new task.
        for (ResolveInfo result : results) {
            if (result.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                ActivityInfo activity = result.activityInfo;

                ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(componentName);
                context.startActivity(intent);

                jumpToMarketApp = true;
                break;
            }
        }
        // With no store app found, the Play Store web page opens instead.
        if (!jumpToMarketApp) { // Fallback - browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }

        // Lets this method run before setupViews has created the manager.
        if (appPrefs == null) {
            appPrefs = new ReminderDbManager(context);
        }
        // Sets the never-rate flag after opening the page, whichever branch was taken.
        appPrefs.setNeverRateIndicator(true);
    }


    public void setupRatingBar(View view) {
        ratingBar = (RatingBar) view.findViewById(R.id.rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float newRating, boolean fromUser) {
                rating = newRating;
            }
        });
    }

    private void openFeedbackDialog() {

        Bundle arguments = new Bundle();
        arguments.putFloat("APP_RATE", rating);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        SendFeedBackFragmentDialog feedBackFragmentDialog = new SendFeedBackFragmentDialog();
        feedBackFragmentDialog.setArguments(arguments);
        // The rating travels under "APP_RATE", the key that SendFeedBackFragmentDialog reads.
        feedBackFragmentDialog.show(ft, "dialog");

        // Closing this dialog goes through the dismiss override, which also updates the prompt
        // state.
        dismiss();
    }

    /**
     * Every dismissal, from any button, updates the prompt state after the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        updateRatePromptState();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.rate_never_button:
                appPrefs.setNeverRateIndicator(true);
                dismiss();
                break;

            case R.id.rate_not_now_button:
                // Not now updates the state here and again through dismiss, so the counter rises
                // by two when the date has passed.
                updateRatePromptState();
                dismiss();
                break;

            case R.id.rate_submit_button:
                // Only ratings above 4 open the store page; everything else goes to written
                // feedback.
                if (rating <= 4) {
                    openFeedbackDialog();
                } else {
                    openMarketPage(getActivity());
                }
                // Runs the update here, and dismiss runs it again.
                updateRatePromptState();
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.rate_app_fragmant, container, false);
        // The dialog already exists when onCreateView runs; its title is removed before the layout
        // is attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setupViews(layout);
        return layout;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also counts whenever the dialog stops, for example when the app goes to the background.
        updateRatePromptState();
    }
}
