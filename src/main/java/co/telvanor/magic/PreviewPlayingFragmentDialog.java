/*
 * Shows a borderless preview dialog for a recording, with playback progress, an editable text
 * field and confirm, text-only, cancel and delete actions reported to a PreviewActionListener. The
 * caller sets duration, initialText and the listener before showing the dialog. Playback itself is
 * left to the listener's onPlay, while the caller drives the progress display through
 * startProgress and stopProgress. A single Timer, owned by the dialog and cancelled in onDestroy,
 * ticks every 500 ms and writes elapsed time to the views on the UI thread.
 */
package co.telvanor.magic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.telvanor.R;
import com.quatezo.android.ui.TimeFormatter;

import java.util.Timer;
import java.util.TimerTask;

public class PreviewPlayingFragmentDialog extends DialogFragment implements View.OnClickListener {


    TextView timerText;
    TextView lengthText;
    ImageView playImage;
    ProgressBar progressBar;

    boolean isPlaying;
    int duration;
    EditText inputText;
    /**
     * Set before the dialog is created; onCreateDialog copies it into the text field.
     */
    public String initialText;
    TimerTask progressTask;
    /**
     * Wall-clock milliseconds at the last startProgress call; each tick measures elapsed time from
     * it.
     */
    long start;
    ImageButton cancelButton;
    ImageButton textOnlyButton;
    ImageButton okButton;

    public interface PreviewActionListener {
        public void onPlay();

        public void onConfirm(String text);
        public void onTextOnly();
        public void onDelete();
        public void onCancelled();

    }

    PreviewActionListener listener;

    public void setListener(PreviewActionListener listener) {
        this.listener = listener;
    }

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener!=null)
                listener.onPlay();
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delete reports to the listener and then closes. Without a listener the click does
            // nothing, and the dialog stays open.
            if (listener!=null) {
                listener.onDelete();
                dismiss();
            }
        }
    };

    /**
     * One Timer per dialog, cancelled in onDestroy. Its tasks run on the timer thread, so views
     * are touched only through runOnUiThread.
     */
    Timer timer = new Timer();

    public void startProgress() {

        // Duration and elapsed time are both taken as milliseconds, since the bar's maximum is
        // duration and its progress is the elapsed time. With duration 10000, a tick at 2500 ms
        // fills a quarter of the bar.
        start = System.currentTimeMillis();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(duration);
                lengthText.setText(String.format(TimeFormatter.formatDuration(duration)));
            }
        });
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // The activity may already be gone when a tick fires, in which case the tick is
                // dropped.
                if (getActivity()==null) return;;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long elapsed = System.currentTimeMillis() - start;
                        timerText.setText(String.format(TimeFormatter.formatDuration((int) elapsed)));
                        progressBar.setProgress((int) elapsed);
                    }
                });
            }
        };
        // The first tick runs at once, then one every 500 ms until stopProgress cancels the task.
        // After onDestroy the timer is cancelled and can no longer schedule tasks.
        timer.schedule(progressTask, 0, 500);
    }


    /**
     * Must be set before onCreateDialog for the length label to show it, and before startProgress
     * for the bar's maximum.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void stopProgress() {
        if (progressTask != null) {
            // Only the task is cancelled, which keeps the timer alive so startProgress can be
            // called again.
            progressTask.cancel();
            progressTask = null;
        }
    }

     @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example by back or an outside touch. The cancel
        // button goes through onClick and dismiss instead, so it does not reach here.
        if (listener!=null) listener.onCancelled();

    }

    @Override
    public void onDestroy() {
        // Stops the ticks so no view is updated after destruction, and ends the timer's thread.
        stopProgress();
        timer.cancel();
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // The text is read before the switch so confirm gets what the user typed.
        String input = inputText.getText().toString();
        switch (view.getId()){
            case R.id.ok_image_view:
                listener.onConfirm(input);
                break;
            case R.id.text_only_button_view:
                listener.onTextOnly();
                break;
            // The cancel button lands here, with no callback before the dismiss below.
            default:
                break;
        }
        // Every button handled here closes the dialog, after its callback if it has one.
        dismiss();

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        isPlaying = false;

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_magic_approve_audio, null);
        timerText = (TextView) v.findViewById(R.id.playing_timer_textview);
        lengthText = (TextView) v.findViewById(R.id.playing_length_textview);
        progressBar = (ProgressBar) v.findViewById(R.id.playing_timer_progressbar);
        playImage = (ImageView) v.findViewById(R.id.play_imageview);
        playImage.setOnClickListener(playClickListener);
        v.findViewById(R.id.play_textview).setOnClickListener(playClickListener);
        v.findViewById(R.id.play_delete_imageview).setOnClickListener(deleteClickListener);
        v.findViewById(R.id.play_delete_textview).setOnClickListener(deleteClickListener);
        inputText =(EditText) v.findViewById(R.id.input_text_edit_text);
        inputText.setText(initialText);
        cancelButton = (ImageButton)v.findViewById(R.id.cancel_image_view);
        cancelButton.setOnClickListener(this);
        textOnlyButton = (ImageButton)v.findViewById(R.id.text_only_button_view);
        textOnlyButton.setOnClickListener(this);
        okButton = (ImageButton) v.findViewById(R.id.ok_image_view);
        okButton.setOnClickListener(this);

        lengthText.setText(TimeFormatter.formatDuration(duration));
        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
        // The title feature is removed before the window gets content, as requestFeature requires.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return d;
    }
}
