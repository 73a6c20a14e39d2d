/*
 * Builds one page of a tutorial pager, picking the layout from a page index passed in through the
 * argument bundle that newInstance creates. onCreate reads that index back, and onCreateView then
 * inflates the matching screen. For some pages it also links views to the host
 * ReminderTimeSelectionActivity: a record button, a text field copied into the activity's reminder
 * text, and a grid of preset buttons that showPresetTimes labels. Pages 0 and 1 share one layout,
 * and any index outside 0 to 5 gives a null view.
 */
package co.telvanor.framgents;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvanor.R;
import co.telvanor.ReminderSchedulingBaseActivity;
import co.telvanor.ReminderTimeSelectionActivity;

import java.util.Hashtable;
import java.util.Set;

public class AdditionalTutorialFragment extends Fragment {

    /**
     * Chooses which screen onCreateView builds; it is read once from the arguments in onCreate,
     * which runs before onCreateView.
     */
    private int pageIndex;

    /**
     * Maps a button's view id to its preset timing and is filled only for page 4. Iteration order
     * does not matter because each entry finds its own button by id.
     */
    Hashtable<Integer, ReminderSchedulingBaseActivity.TimeOptions> timePresets = new Hashtable<>();

    /**
     * Stores the page under "ARG_PAGE", the same key onCreate reads. Keeping it in the fragment
     * arguments rather than a field lets the index outlive recreation of the fragment.
     */
    public static AdditionalTutorialFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        AdditionalTutorialFragment fragment = new AdditionalTutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pageIndex = args.getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Page 1 inflates the same layout as page 0, so the two screens look identical.
        if (pageIndex == 0) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_6, container, false);
        }  else if (pageIndex == 1) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_6, container, false);

        } else if (pageIndex == 2) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_2, container, false);
            ImageView record = (ImageView)rootView.findViewById(R.id.open_record);
            // The cast throws ClassCastException unless getActivity() is a ReminderTimeSelectionActivity.
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ReminderTimeSelectionActivity) getActivity()).onAddAudioClick(null);
                }
            });
        } else if (pageIndex == 3) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_3, container, false);
            TextView text = (TextView)rootView.findViewById(R.id.text_reminder);
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Copies every edit into reminderTextView, keeping both fields in step.
                @Override
                public void afterTextChanged(Editable s) {
                    ((ReminderTimeSelectionActivity) getActivity()).reminderTextView.setText(s);
                }
            });

        } else if (pageIndex == 4) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_4, container, false);
            // The values are in milliseconds, as the two-hour and two-day bounds in
            // showPresetTimes assume; for example, 600000 is ten minutes and 1800000 is thirty.
            timePresets.put(R.id.button1x1, new ReminderSchedulingBaseActivity.TimeOptions(600000L, 300000L, 1800000L));
            timePresets.put(R.id.button2x1, new ReminderSchedulingBaseActivity.TimeOptions(1800000L, 600000L, 3600000L));
            timePresets.put(R.id.button4x1, new ReminderSchedulingBaseActivity.TimeOptions(7200000L, 3600000L, 14400000L));
            timePresets.put(R.id.button1x2, new ReminderSchedulingBaseActivity.TimeOptions(10800000L, 7200000L, 28800000L));
            timePresets.put(R.id.button2x2, new ReminderSchedulingBaseActivity.TimeOptions(21600000L, 14400000L, 54000000L));
            timePresets.put(R.id.button3x2, new ReminderSchedulingBaseActivity.TimeOptions(43200000L, 28800000L, 86400000L));
            timePresets.put(R.id.button4x2, new ReminderSchedulingBaseActivity.TimeOptions(86400000L, 54000000L, 172800000L));
            timePresets.put(R.id.button2x3, new ReminderSchedulingBaseActivity.TimeOptions(259200000L, 172800001L, 345600000L));
            timePresets.put(R.id.button3x3, new ReminderSchedulingBaseActivity.TimeOptions(604800000L, 432000000L, 777600000L));
            // This must run after the inflate above, because the buttons are looked up inside
            // rootView.
            showPresetTimes(rootView);
        } else if (pageIndex == 5) {
            rootView = inflater.inflate(
                    R.layout.tutorial_screen_5, container, false);
        }
        // Null when pageIndex matches none of the branches.
        return rootView;
    }

    /**
     * Labels each preset button with the activity's formatButtonLabel text for its offset. Ids
     * that resolve to something other than a TextView are left without a label.
     */
    public void showPresetTimes(View rootView) {

        Set<Integer> keys = timePresets.keySet();

        for (int resId : keys) {
            ReminderSchedulingBaseActivity.TimeOptions offsets = timePresets.get(resId);

            long offset = offsets.getOffsetMillis();

            View reminderSettingsButton = rootView.findViewById(resId);
            String remindOffsetText = "";
            if (reminderSettingsButton instanceof TextView) {
                remindOffsetText = ((ReminderTimeSelectionActivity) getActivity()).formatButtonLabel(offset, false);

                // Both bounds are exclusive, so only offsets strictly between 7200000 (two hours)
                // and 172800000 (two days) get the two-line label; exactly two hours takes the
                // plain branch.
                if (offset > 3600000L * 2L && offset < 86400000L * 2L) {
                    // Move the part after the 'H' onto its own, smaller and coloured line
                    int index = remindOffsetText.indexOf('H');
                    // num keeps everything up to and including the 'H', and text skips the 'H' and
                    // the one character after it. If there is no 'H', index is -1, so num is empty
                    // and text drops the first character.
                    String num = remindOffsetText.substring(0, index + 1);
                    String text = remindOffsetText.substring(index + 2);
                    Spannable span = new SpannableString(num + "\n" + text);
                    // The range begins one past num to skip the inserted newline and covers text
                    // exactly; with num "3H" and text "ab" it spans 3 to 5. The true flag makes 15
                    // a dip size.
                    span.setSpan(new AbsoluteSizeSpan(15, true), num.length() + 1, num.length() + 1 + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The colour applies to the same range as the size span, so only the second
                    // line is tinted.
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_button_pressed)), num.length() + 1, num.length() + 1 + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) reminderSettingsButton).setText(span);

                } else {
                    ((TextView) reminderSettingsButton).setText(remindOffsetText);
                }
            }

        }
    }
}
