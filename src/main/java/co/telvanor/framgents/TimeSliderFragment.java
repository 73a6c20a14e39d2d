/*
 * Lets the user pick a value between two millisecond bounds with a SeekBar and labels both ends
 * with formatted durations. The bar runs from 0 to maxMillis - minMillis, and each move reports
 * minMillis plus the progress to the listener. setRange may be called before or after the view
 * exists. updateLabels skips widgets not yet bound, and onCreateView calls it again once they are.
 */
package co.telvanor.framgents;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import co.telvanor.ClickMeBaseActivity;
import co.telvanor.R;

public class TimeSliderFragment extends Fragment {


    long minMillis = 0;
    long maxMillis = 0;

    public void setRange(long minMillis, long maxMillis){
        this.minMillis = minMillis;
        this.maxMillis = maxMillis;
        updateLabels();
    }

    public interface OnSliderChangeListener{
        public void onSliderValueChanged(TimeSliderFragment fragment, int value);
    }

    OnSliderChangeListener listener;

    public void setListener(OnSliderChangeListener listener) {
        this.listener = listener;
    }

    void updateLabels() {

        // The span becomes the bar's maximum and the thumb starts at its middle. With bounds 60000
        // and 180000, the maximum is 120000 and the progress 60000, which maps to the value
        // 120000.
        long diff = maxMillis - minMillis;

    if (seekBar != null) {
        seekBar.setMax((int) diff);
        seekBar.setProgress((int)diff/2);
    }
    if (maxTimeText!=null && minTimeText!=null) {

        StringBuffer number = new StringBuffer();
        StringBuffer units = new StringBuffer();

        ((ClickMeBaseActivity) getActivity()).formatDuration(maxMillis, number, units);
        maxTimeText.setText(number.toString());
        maxUnitsText.setText(units.toString());

        ((ClickMeBaseActivity) getActivity()).formatDuration(minMillis, number, units);
        minTimeText.setText(number.toString());
        minUnitsText.setText(units.toString());

    }
    }

    SeekBar seekBar;
    TextView minTimeText;
    TextView maxTimeText;
    TextView minUnitsText;
    TextView maxUnitsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.custom_time_selection_slider_layout, container, false);

        seekBar = (SeekBar) v.findViewById(R.id.time_seekBar);
        maxTimeText = (TextView) v.findViewById(R.id.time_max_textview);
        minTimeText = (TextView) v.findViewById(R.id.time_min_textview);
        maxUnitsText = (TextView) v.findViewById(R.id.time_max_units_textview);
        minUnitsText = (TextView) v.findViewById(R.id.time_min_units_textview);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                if (listener == null) return;

                // Turns the progress back into a value in the set range; the sum is cast to int.
                listener.onSliderValueChanged(TimeSliderFragment.this, (int) minMillis + i);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateLabels();

        return v;
    }


}
