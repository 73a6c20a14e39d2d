/*
 * Shows a borderless dialog that plays or stops one audio file and closes on the cancel image. The
 * file comes from the static audioSource, which all instances share, so setAudioSource must be
 * called before the dialog is shown. onCreateDialog creates the AudioRecorderPlayer, passes the
 * source to a PlayingFragment under audio_source and wires the views. onDestroy stops any playback
 * still running.
 */
package co.telvanor.magic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import co.telvanor.R;
import co.telvanor.framgents.PlayingFragment;

import com.quatezo.android.audio.AudioRecorderPlayer;

public class MagicApproveAudioFragment extends DialogFragment {


PlayingFragment playingFragment=new PlayingFragment();
    AudioRecorderPlayer player;
    /**
     * Static, so the last value set applies to every later dialog until it is changed.
     */
    private static String audioSource;

    /**
     * The file the next dialog plays.
     */
    public static void setAudioSource(String source) {
        audioSource = source;
    }



    /**
     * bind views of the layout
     *
     * @param v root view
     */
    private void setupViews(View v) {
        View.OnClickListener play = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both play views share this toggle: a click while playing stops playback, and
                // otherwise starts audioSource.
                if (player.isPlaying()) {
                    player.stopPlaying();
                } else {
                    player.startPlaying(audioSource);
                }
            }
        };
        v.findViewById(R.id.play_imageview).setOnClickListener(play);
        v.findViewById(R.id.play_textview).setOnClickListener(play);
        v.findViewById(R.id.cancel_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * The voice stops with the dialog.
     */
    @Override
    public void onDestroy() {
        if (player.isPlaying()) {
            player.stopPlaying();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_magic_approve_audio, container, false);
        Bundle args = new Bundle();
        setupViews(rootView);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View v=getActivity().getLayoutInflater().inflate(R.layout.fragment_magic_approve_audio, null);
        // The player must exist before setupViews, since the play toggle and onDestroy call it.
        player = new AudioRecorderPlayer(getActivity());
        Bundle args = new Bundle();
        args.putString("audio_source",audioSource);
        playingFragment.setArguments(args);
        setupViews(v);

        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return d;
    }
}
