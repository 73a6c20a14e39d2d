/*
 * Shows a title-less share prompt with three buttons and decides when the prompt may appear again.
 * Its state lives in a ReminderDbManager created in onCreateView, so bindViews and every click run
 * after it exists. Each way out passes through scheduleNextShare: the share button calls it
 * directly, while the later and never buttons reach it through the overridden dismiss. It pushes
 * the next prompt date forward only when the stored date is past or zero.
 */
package co.telvanor.framgents;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.telvanor.R;
import co.telvanor.reminders.ReminderDbManager;

import java.util.Calendar;
import java.util.Date;

/** Dialog prompting the user to share the app
 *
 */
public class ShareAppFragmentDialog extends DialogFragment implements View.OnClickListener {


    Button laterButton;
    Button neverButton;


    private TextView shareText;
    private ReminderDbManager shareSettings;

    /**
     * bind all views
     * @param view widget views
     */
    private void bindViews(View view){
        laterButton =(Button) view.findViewById(R.id.share_later_button);
        neverButton =(Button) view.findViewById(R.id.share_never_button);
        actionButton =(Button) view.findViewById(R.id.share_action_button);
        actionButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        neverButton.setOnClickListener(this);


        shareText = (TextView) view.findViewById(R.id.initial_shre_text);
        // The string resource is parsed as HTML, so markup in it shows as styled text.
        Spanned shareMessage = Html.fromHtml(getActivity().getString(R.string.share_scrren_text));
        shareText.setText(shareMessage);
    }

    /**
     * schedule next popup screen
     */
    void scheduleNextShare(){

        // A date in the future means a prompt is already scheduled, so repeated calls keep the
        // first date. A stored time of zero counts as never scheduled.
        if(shareSettings.getNextShareDate().getTime()<new Date().getTime()||shareSettings.getNextShareDate().getTime()==0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The wait is 3 months when the never-rate flag is set and 6 months otherwise. Both
            // are calendar months counted from the moment of the call.
            if (shareSettings.isNeverRateIndicator()) {
                cal.add(Calendar.MONTH, 3);
            } else {
                cal.add(Calendar.MONTH, 6);
            }
            shareSettings.setNextShareDate(cal.getTime());
        }
    }


    @Override
    public void dismiss() {
        // Scheduling runs after the dialog closes, so any path that calls dismiss also sets the
        // next prompt date.
        super.dismiss();
        scheduleNextShare();
    }

    Button actionButton;

    /**
     * @see android.view.View.OnClickListener
     */
    @Override
    public void onClick(View v) {
switch (v.getId()){
    case R.id.share_action_button:
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Remindo");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.share_message_short));
        startActivity(Intent.createChooser(shareIntent, "Share Remindo"));
        // The dialog stays open after the chooser is launched. Only the next prompt date is set
        // here.
        scheduleNextShare();
        break;
    case R.id.share_later_button:
// The dismiss below calls scheduleNextShare again, but by then the stored date is in the future,
// so the second call changes nothing.
scheduleNextShare();
        dismiss();
        break;

    case R.id.share_never_button:
        // The flag is written before dismiss, which still schedules a next date through
        // scheduleNextShare.
        shareSettings.setNeverShareIndicator(true);
dismiss();
        break;
}
    }
    /**
     * Create the fragment view
     *
     * @return view
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.share_app_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        shareSettings = new ReminderDbManager(getActivity());
        bindViews(rootView);
        return rootView;
    }

}
