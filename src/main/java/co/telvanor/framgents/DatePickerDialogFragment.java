/*
 * Shows a date picker that starts on today and blocks earlier days, with daily, weekly and monthly
 * repeat buttons and a Done button, and reports day, month, year and a repeat code to a listener.
 * onCreateDialog applies the theme, builds the window and calls setupViews, and each later tap
 * goes to onClick, which reads the picker's current date first. Daily reports at once and
 * dismisses, weekly and monthly toggle rescheduleType and their icons, and Done reports whatever
 * code is current. The listener must be set before Daily or Done is tapped, because it is called
 * without a null check.
 */
package co.telvanor.framgents;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import co.telvanor.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements View.OnClickListener {

    private DatePicker datePicker;

    private ImageButton dailyButton;
    private ImageButton weeklyButton;
    private ImageButton monthlyButton;
    private Button doneButton;
    /**
     * Keeps the repeat code across taps within one dialog; it starts at 0 and only onClick changes
     * it.
     */
    private int rescheduleType = 0;// no reschedule

    OnRescheduleListener listener;

    /**
     * When attached to a picker, shows the picked year, zero-based month and day as a short toast.
     */
    DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int day) {
            Toast.makeText(getActivity(),"year: " + year +" monthOfYear : "+monthOfYear + " day : "+day  , Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Set theme
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheam);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.date_picker_dialog_fragment);
        setupViews(dialog);
        return dialog;
    }

    private void setupViews(Dialog dialog) {

        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);

        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);

        datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        // The minimum sits one second before now, so no earlier day can be picked.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);


        // Sets the picker to today's year, zero-based month and day, all taken from the same
        // Calendar.
        datePicker.updateDate(year, month, day);


        doneButton = (Button) dialog.findViewById(R.id.bt_done);
        doneButton.setOnClickListener(this);

        dailyButton = (ImageButton) dialog.findViewById(R.id.daily_reschedule_button);
        weeklyButton = (ImageButton) dialog.findViewById(R.id.weekly_reschedule_button);
        monthlyButton = (ImageButton) dialog.findViewById(R.id.monthly_reschedule_button);

        dailyButton.setOnClickListener(this);
        weeklyButton.setOnClickListener(this);
        monthlyButton.setOnClickListener(this);

    }

    public void setListener(OnRescheduleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The date is read on every tap, including the toggles, although only Daily and Done pass
        // it on.
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        // reschedule types: 0 none, 1 daily, 2 weekly, 3 monthly
        switch (view.getId()) {
            case R.id.daily_reschedule_button:
                rescheduleType = 1;
                // Daily does not toggle: it reports code 1 at once and closes, leaving the weekly
                // and monthly icons as they are.
                listener.onRescheduled(this, day, month, year, rescheduleType);
                dismiss();
                break;
            case R.id.weekly_reschedule_button:
                // Weekly and monthly exclude each other: an active monthly icon goes back to its
                // outline before weekly toggles. For example, with type 3, tapping weekly gives
                // type 2 with weekly filled and monthly outlined, and tapping weekly again gives
                // 0.
                if (  rescheduleType == 3 )
                    monthlyButton.setImageDrawable(getResources().getDrawable(R.drawable.monthly_purple));

                if(  rescheduleType == 2 ){
                    rescheduleType = 0;
                    weeklyButton.setImageDrawable(getResources().getDrawable(R.drawable.weekly_purple));
                }else{
                    rescheduleType = 2;
                    weeklyButton.setImageDrawable(getResources().getDrawable(R.drawable.weekly_filled));
                }
                break;
            case R.id.monthly_reschedule_button:
                // The same exclusion the other way round: an active weekly loses its filled icon,
                // then monthly toggles between 3 and 0.
                if (rescheduleType == 2)
                weeklyButton.setImageDrawable(getResources().getDrawable(R.drawable.weekly_purple));

                if(  rescheduleType == 3 ){
                    rescheduleType = 0;
                    monthlyButton.setImageDrawable(getResources().getDrawable(R.drawable.monthly_purple));
                }
                else {
                    rescheduleType = 3;
                    monthlyButton.setImageDrawable(getResources().getDrawable(R.drawable.monthly_filled));
                }

                break;
            case R.id.bt_done:
                // Reports the current code, so Done with nothing toggled sends 0.
                listener.onRescheduled(this, day, month, year, rescheduleType);
                dismiss();
                break;
        }
    }

    public interface OnRescheduleListener {
        /**
         * month is zero-based, as read from DatePicker.getMonth.
         */
        void onRescheduled(DatePickerDialogFragment fragment, int day, int month, int year, int rescheduleType);
    }
}
