/*
 * Shows playback controls for one audio file: a play button, elapsed time, total length and a
 * progress bar. onCreateView reads the file path from the "audio_source" argument, opens it in a
 * MediaPlayer only to learn its duration, and displays that length. Taps are forwarded to the
 * listener, while startProgressTimer and stopProgressTimer are public and called from outside.
 * Once started, a timer task posts elapsed time and progress to the UI thread every 20 ms until
 * stopProgressTimer or onDestroy runs.
 */
package co.telvanor.framgents;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.telvanor.R;

import com.quatezo.android.ui.TimeFormatter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayingFragment extends Fragment {

    /**
     * Branches on the playing flag. When it is false, the icon switches to pause, progress resets
     * and onPlayRequested is sent; when it is true, only onPauseRequested is sent and the icon is
     * left as it is. With no listener, taps do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener!=null){
                if (playing==false) {
                    // setPlaying(false) shows the pause icon, resets progress and sets playing to
                    // true, so the next tap takes the pause branch.
                    setPlaying(false);
                    listener.onPlayRequested();
                }else {
                    listener.onPauseRequested();
                }
            }
        }
    };

    OnPlaybackControlListener listener;
    /**
     * The length shown to the user: durationMs plus 500 ms.
     */
    int totalLength;
    /**
     * Wall-clock start time that the timer task subtracts to get elapsed milliseconds.
     */
    long startTime;

    public interface OnPlaybackControlListener {
        void onPlayRequested();

        void onPauseRequested();
    }

    boolean playing;

    TimerTask progressTask;
    /**
     * One Timer per fragment; each startProgressTimer schedules a new task on it, and onDestroy
     * cancels the Timer for good.
     */
    Timer timer = new Timer();
    TextView timerText;
    TextView lengthText;
    ProgressBar progressBar;
    ImageView playImageView;
    int durationMs;

    /**
     * Touches views, so it must run on the UI thread after onCreateView.
     */
    public void resetProgress() {
        progressBar.setProgress(0);
        timerText.setText(String.format(TimeFormatter.formatDuration(0)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        playing = false;
        View layout = getActivity().getLayoutInflater().inflate(R.layout.main_playing_fragment, null);
        timerText = (TextView) layout.findViewById(R.id.playing_timer_textview);
        lengthText = (TextView) layout.findViewById(R.id.playing_length_textview);
        progressBar = (ProgressBar) layout.findViewById(R.id.playing_timer_progressbar);
        playImageView = (ImageView) layout.findViewById(R.id.play_imageview);
        layout.findViewById(R.id.play_imageview).setOnClickListener(clickListener);
        layout.findViewById(R.id.play_textview).setOnClickListener(clickListener);
        // At this point durationMs still holds its earlier value, which is 0 on a new instance;
        // the text is replaced below after the file is measured.
        lengthText.setText(TimeFormatter.formatDuration(durationMs));

        // getArguments() must not be null here; the path is handed to setDataSource as it is.
        String audioSource = getArguments().getString("audio_source");
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(audioSource);

            // prepare blocks until the file is read, on the thread running onCreateView.
            player.prepare();
            Log.e("PlayingFragment", "Audio Duration " + player.getDuration());
            durationMs = player.getDuration();
        } catch (IOException e) {
            Log.e("", "prepare() failed");
        }
        // This player only measures the file.
        player.release();

        // Adds half a second to the displayed length, so 3000 ms shows as 3500 ms; the progress
        // bar maximum stays at durationMs.
        totalLength = durationMs + 500;
        lengthText.setText(TimeFormatter.formatDuration(totalLength));
        return layout;
    }

    /**
     * Can be called from any thread, because the first view update is posted to the UI thread.
     * Only the newest task is kept in progressTask, so call stopProgressTimer before starting
     * again.
     */
    public void startProgressTimer() {
        startTime = System.currentTimeMillis();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(durationMs);
                lengthText.setText(String.format(TimeFormatter.formatDuration(totalLength)));
            }
        });

        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. The update is skipped while getActivity() returns null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Elapsed milliseconds since the start, cast to int; for example, 1500
                            // ms in, the bar is set to 1500 out of durationMs.
                            long time = System.currentTimeMillis() - startTime;
                            timerText.setText(String.format(TimeFormatter.formatDuration((int) time)));
                            progressBar.setProgress((int) time);
                        }
                    });
                }
            }
        };

        // First run immediately, then every 20 ms.
        timer.schedule(progressTask, 0, 20);
    }

    public void setListener(OnPlaybackControlListener listener) {
        this.listener = listener;
    }

    /**
     * true shows the play icon and clears playing; false shows the pause icon, resets progress and
     * sets playing.
     */
    public void setPlaying(boolean play) {
        //Update the icon
        if (play) {
            playImageView.setImageResource(R.drawable.play_btn);
            playing = false;
        } else {
            playImageView.setImageResource(R.drawable.pause_btn);
            resetProgress();
            playing = true;
        }
    }

    /**
     * Cancelling stops the updates; the Timer's own thread keeps existing until onDestroy.
     */
    public void stopProgressTimer() {
        // The guard makes a second call, or a call before any start, do nothing.
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    @Override
    public void onDestroy() {

        // Stops progress updates and the timer's thread before the superclass call.
        stopProgressTimer();
        timer.cancel();
        super.onDestroy();
    }
}
