/*
 * Shows a dialog with a calendar and a grid of hour buttons, and hands the chosen day at the
 * chosen whole hour to a listener. onCreateDialog builds the window and calls setupViews, which
 * wires the calendar and fills timeButtons and buttonHours from timeButtonIds. A later hour tap
 * reads the calendar's date, sets the hour, reports the result through listener and dismisses. A
 * listener must be set with setListener before any hour button is tapped, because onClick calls it
 * without a null check.
 */
package co.telvanor.framgents;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.Toast;

import co.telvanor.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class DateAndTimePickerFragment extends DialogFragment implements View.OnClickListener{
    private CalendarView calendarView;
    /**
     * Array order decides the hour: the id at index i maps to hour i+1, so button1x1 gives 1 and
     * button1x2, at index 6, gives 7.
     */
    final int[] timeButtonIds = {
            R.id.button1x1,R.id.button2x1,R.id.button3x1,R.id.button4x1,R.id.button5x1,R.id.button6x1,
            R.id.button1x2,R.id.button2x2,R.id.button3x2,R.id.button4x2,R.id.button5x2,R.id.button6x2,
            R.id.button1x3,R.id.button2x3,R.id.button3x3,R.id.button4x3,R.id.button5x3,R.id.button6x3,
            R.id.button1x4,R.id.button2x4,R.id.button3x4,R.id.button4x4,R.id.button5x4,R.id.button6x4,
    };
    Button []timeButtons;
    /**
     * Keyed by view id and filled in setupViews; onClick unboxes the looked-up value, so a clicked
     * view whose id was never put here would throw a NullPointerException.
     */
    Hashtable <Integer, Integer> buttonHours = new Hashtable<Integer, Integer>();

    /**
     * Can read timeButtonIds because that field is declared above it, and field initialisers run
     * in declaration order.
     */
    final int buttonCount=timeButtonIds.length;
    OnDateTimeSelectedListener listener;

    public void setListener(OnDateTimeSelectedListener listener) {
        this.listener = listener;
    }

    private void setupViews(Dialog dialog) {
        //Setting click listeners
        calendarView = (CalendarView) dialog.findViewById(R.id.calender_view);
        calendarView.setOnClickListener(this);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.set(Calendar.YEAR,year);
                // CalendarView passes a zero-based month, which matches Calendar.MONTH, so it is
                // stored unchanged.
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCalendar.set(Calendar.MINUTE, 0);
                currentCalendar.set(Calendar.SECOND, 0);
                currentCalendar.set(Calendar.MILLISECOND, 0);
                // A day before today makes the calendar jump back to today and shows a message.
                // The selected day keeps the current time of day, so it is compared with the start
                // of today: today itself is never past.
                if( selectedCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()){
                    calendarView.setDate(Calendar.getInstance().getTimeInMillis());
                    Toast.makeText(getActivity() , R.string.date_selection_message,Toast.LENGTH_LONG).show();
                }

            }
        });

        Calendar toDate = Calendar.getInstance();
        toDate.add(toDate.HOUR,-1);

        // Starts the calendar on today, so an hour tapped without touching the calendar returns
        // today at that hour.
        calendarView.setDate(Calendar.getInstance().getTimeInMillis());
        timeButtons = new Button[buttonCount];
        for(int i=0;i<buttonCount;i++){
            timeButtons[i]=(Button)dialog.findViewById(timeButtonIds[i]);
            timeButtons[i].setOnClickListener(this);
            // The 24 ids get hours 1 to 24; a value of 24 set as HOUR_OF_DAY on a lenient Calendar
            // rolls over to 00:00 on the following day.
            buttonHours.put(timeButtonIds[i],i+1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.calender_view:
                Date date = new Date();

                break;

            default:

                // Every id other than the calendar's reaches this branch, and the hour for the
                // tapped button is looked up here.
                int hour = buttonHours.get(view.getId());


                //get selected date
                long dateInMillies = calendarView.getDate();
                // getDate holds the picked day plus whatever time of day it carried; the lines
                // below replace that time with the hour and zero minutes, seconds and
                // milliseconds. For example, a date at 14:37:12 with hour 9 becomes 09:00:00 on
                // the same day.
                Date returnDate = new Date(dateInMillies);
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.setTime(returnDate);
                selectedCalendar.set(Calendar.HOUR_OF_DAY,hour);
                selectedCalendar.set(Calendar.MINUTE,0);
                selectedCalendar.set(Calendar.SECOND,0);
                selectedCalendar.set(Calendar.MILLISECOND,0);

                // Updates the same Date object to the composed instant instead of creating another
                // one.
                returnDate.setTime(selectedCalendar.getTimeInMillis());

                listener.onDateTimeSelected(DateAndTimePickerFragment.this,returnDate);

                // The dialog closes only after the listener call returns.
                dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before setContentView adds the layout, because
        // Android rejects feature requests once content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.date_time_picker);
        // setupViews looks its views up in the dialog, so it must come after setContentView.
        setupViews(dialog);

        return dialog;
    }

    /**
     * Receives the fragment itself along with the chosen instant, so one listener can tell several
     * pickers apart.
     */
    public interface OnDateTimeSelectedListener{
        void onDateTimeSelected(DateAndTimePickerFragment fragment, Date date);
    }

}
