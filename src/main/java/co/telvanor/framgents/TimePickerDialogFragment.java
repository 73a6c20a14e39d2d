/*
 * Shows a title-less time picker whose recurrence icon reflects an int passed in the arguments,
 * and hands the chosen hour and minute to a listener. onCreateDialog reads the arguments before
 * building the dialog and binding views, so recurrenceType is set before bindViews uses it. The
 * done button is the only control handled. It calls the listener and closes the dialog, so
 * setListener must be called before the user can press it.
 */
package co.telvanor.framgents;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TimePicker;

import co.telvanor.R;

public class TimePickerDialogFragment extends DialogFragment implements View.OnClickListener {


    private Button doneButton;
    private TimePicker timePicker;
    private ImageButton recurrenceButton;
    /**
     * Argument key read by onCreateDialog. A caller stores the recurrence type under it with
     * putInt.
     */
    private String recurrenceTagKey = "IS_RECURRENCE_TAG";
    /**
     * 0 hides the recurrence icon, and 1 to 3 show the daily, weekly or monthly icon. Other values
     * leave the button as the layout defines it. The value stays 0 when no arguments are given.
     */
    private int recurrenceType;

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialogFragment dialog, int hour, int minute);
    }

    OnTimeSetListener listener;


    /**
     * set listener
     *
     * @param listener onTimeSet listener
     */
    public void setListener(OnTimeSetListener listener) {
        this.listener = listener;
    }


    /**
     * bind all necessary views
     * @param dialog resolved dialog
     */
    private void bindViews(Dialog dialog) {
        doneButton = (Button) dialog.findViewById(R.id.bt_done);
        doneButton.setOnClickListener(this);
        timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // Follows the device's 12 or 24 hour setting.
        if (DateFormat.is24HourFormat(getActivity())) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }
        recurrenceButton = (ImageButton) dialog.findViewById(R.id.daily_reschedule_button);
        // On API 19 and below, the hollow variant of the button is used instead of the default
        // one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            recurrenceButton = (ImageButton) dialog.findViewById(R.id.daily_reschedule_button_hollow);
        } else {
            recurrenceButton = (ImageButton) dialog.findViewById(R.id.daily_reschedule_button);
        }
        switch(recurrenceType){
            case 0:
                recurrenceButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                recurrenceButton.setVisibility(View.VISIBLE);
                recurrenceButton.setImageDrawable(getResources().getDrawable(R.drawable.daily_filled));
                break;
            case 2:
                recurrenceButton.setVisibility(View.VISIBLE);
                recurrenceButton.setImageDrawable(getResources().getDrawable(R.drawable.weekly_filled));
                break;
            case 3:
                recurrenceButton.setVisibility(View.VISIBLE);
                recurrenceButton.setImageDrawable(getResources().getDrawable(R.drawable.monthly_filled));
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_done:
                // getCurrentHour returns 0 to 23 in either display mode, so a 2 PM pick in 12 hour
                // view arrives as 14.
                listener.onTimeSet(this, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                dismiss();
                break;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super.onCreateDialog so the created dialog uses it.
        setStyle(STYLE_NORMAL, R.style.DialogTheam);
        Bundle bundle = getArguments();
        if(bundle!=null){
          recurrenceType = bundle.getInt(recurrenceTagKey);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before setContentView, as the window rejects it
        // once content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.time_picker_dialog_fragment);
        bindViews(dialog);
        return dialog;
    }
}
