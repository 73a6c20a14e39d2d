/*
 * Collects written feedback together with a star rating and sends it through an email intent, or
 * goes back to the rating dialog. onCreateView reads the optional "APP_RATE" argument before
 * setupViews, so the bar can start at the rating passed from RateAppFragmentDialog. Send builds
 * the subject, recipient and body, starts an ACTION_SEND activity, sets the never-rate flag and
 * dismisses.
 */
package co.telvanor.framgents;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import co.telvanor.R;
import co.telvanor.reminders.ReminderDbManager;

public class SendFeedBackFragmentDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Boxed so it stays null when no arguments were passed; the email body then reads "Rating =
     * null".
     */
    Float rating;
    Button backButton;
    Button sendButton;
    private RatingBar ratingBar;
    private EditText feedbackText;
    private ReminderDbManager appPrefs;


    private void setupViews(View view) {

        backButton = (Button) view.findViewById(R.id.bt_back);
        sendButton = (Button) view.findViewById(R.id.bt_send);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        ratingBar = (RatingBar) view.findViewById(R.id.rating);


        // Only ratings above 1 are copied to the bar; 0 or 1 leave it at its layout value.
        if (rating != null && rating > 1) {
            ratingBar.setRating(rating);
        }

        feedbackText = (EditText) view.findViewById(R.id.feedback_text_box);

        appPrefs = new ReminderDbManager(getActivity());


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.bt_back:
                // Back opens a fresh RateAppFragmentDialog whose rating starts at 0, not the
                // earlier instance.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                RateAppFragmentDialog rateAppFragmentDialog = new RateAppFragmentDialog();
                rateAppFragmentDialog.show(ft, "dialog");
                dismiss();
                break;

            case R.id.bt_send:

                // Stays empty if the package lookup fails, which leaves the subject ending in a
                // space.
                String versionName = "";

                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // setType clears the data set just before it, so the intent goes out as text/plain
                // carrying only the extras.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ReminderApp FeedBack " + versionName);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@app-feedback.example"});
                // The body holds the rating passed in, not the bar's current value, so changes
                // made on the bar are not sent.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Rating = " + rating + " " + feedbackText.getText());
                startActivity(emailIntent);
                // After sending, the never-rate flag is set.
                appPrefs.setNeverRateIndicator(true);
                dismiss();
                break;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.send_app_feedback_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle arguments = getArguments();
        // Read before setupViews so the bar can be filled from it.
        if (arguments != null)
            rating = arguments.getFloat("APP_RATE");

        setupViews(layout);
        return layout;
    }
}
