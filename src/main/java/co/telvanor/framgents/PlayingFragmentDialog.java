/*
 * Shows a dialog with play and delete controls, elapsed time, total length and a progress bar for
 * a recording whose length is supplied from outside. setDuration must be called before the dialog
 * is built for the length text to show that value. startProgressTimer then sets the bar maximum
 * and posts elapsed time every 500 ms to the UI thread until stopProgressTimer or onDestroy runs.
 * Play taps, delete taps and a cancelled dialog are forwarded to the listener.
 */
package co.telvanor.framgents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.telvanor.R;

import com.quatezo.android.ui.TimeFormatter;

import java.util.Timer;
import java.util.TimerTask;

public class PlayingFragmentDialog extends DialogFragment {

    /**
     * Forwards play taps; the dialog stays open.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener!=null){
                listener.onPlayRequested();
            }
        }
    };


    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener!=null){
                listener.onDeleteRequested();
                // Dismisses only when a listener is set; without one the tap has no effect.
                dismiss();
            }
        }
    };

    OnPlayingDialogListener listener;
    long startTime;

    public interface OnPlayingDialogListener {
        void onPlayRequested();
        void onDeleteRequested();
        void onDismissed();
    }

    boolean playing;

    TimerTask progressTask;
    Timer timer = new Timer();
    TextView timerText;
    TextView lengthText;
    ProgressBar progressBar;
    ImageView imageView;
    /**
     * Set by setDuration; drives both the length text and the progress bar maximum.
     */
    int durationMs;

    public void setDuration(int duration) {
        this.durationMs = duration;
    }


    public void setListener(OnPlayingDialogListener listener) {
        this.listener = listener;
    }

    public void startProgressTimer() {

        // Elapsed time is measured from this instant using the wall clock.
        startTime = System.currentTimeMillis();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(durationMs);
                lengthText.setText(String.format(TimeFormatter.formatDuration(durationMs)));
            }
        });

        // Runs on the timer thread and posts the view update to the UI thread, skipping it while
        // getActivity() returns null.
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // For example, 2000 ms after the start the text shows 2000 ms
                            // formatted and the bar sits at 2000 out of durationMs.
                            long time = System.currentTimeMillis() - startTime;
                            timerText.setText(String.format(TimeFormatter.formatDuration((int) time)));
                            progressBar.setProgress((int) time);
                        }
                    });
                }
            }
        };

        // First update immediately, then every 500 ms.
        timer.schedule(progressTask, 0, 500);
    }

    public void stopProgressTimer(){
        if(progressTask!=null) {
            progressTask.cancel();
            progressTask = null;
        }
    }


    /**
     * onCancel runs for back presses and outside touches, not for dismiss(), so a delete does not
     * also send onDismissed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        playing = false;

        View layout = getActivity().getLayoutInflater().inflate(R.layout.main_playing_fragment_layout, null);
        timerText = (TextView) layout.findViewById(R.id.playing_timer_textview);
        lengthText = (TextView) layout.findViewById(R.id.playing_length_textview);
        progressBar = (ProgressBar) layout.findViewById(R.id.playing_timer_progressbar);
        imageView = (ImageView) layout.findViewById(R.id.play_imageview);
        imageView.setOnClickListener(playClickListener);
        layout.findViewById(R.id.play_textview).setOnClickListener(playClickListener);

        layout.findViewById(R.id.play_delete_imageview).setOnClickListener(deleteClickListener);
        layout.findViewById(R.id.play_delete_textview).setOnClickListener(deleteClickListener);


        lengthText.setText(TimeFormatter.formatDuration(durationMs));

        // Wraps the inflated layout in an AlertDialog instead of using the default dialog.
        AlertDialog alert =  new AlertDialog.Builder(getActivity()).setView(layout).create();

        // The no-title feature is requested before the dialog is shown, while that is still
        // allowed.
        alert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background leaves only the layout's own drawing visible.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return alert;
    }

    @Override
    public void onDestroy() {
        // Stops any running progress updates before the fragment goes away.
        stopProgressTimer();
        super.onDestroy();
    }
}
