/*
 * Wraps one MediaRecorder and one MediaPlayer so an app can record and play reminder audio files
 * one at a time. Both share currentPath, and starting either one stops the other first. The
 * recording, playing and wasRecording flags report state to callers. stopRecording must follow a
 * started recording, and cancelRecording builds on it to delete the file. A PlaybackListener, when
 * set, hears when a playback finishes.
 */
package com.quatezo.android.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecorderPlayer {
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	/**
	 * Static, so every instance shares the current path.
	 */
	private static String currentPath = null;
	private PlaybackListener listener;
	private Context context = null;
	private boolean wasRecording = false;
	private boolean recording = false;
	private boolean playing = false;
	
	public AudioRecorderPlayer(Context ctx) {
		context = ctx;
	}
	
	public static String getReminderAudioPath(Context ctx, long reminderId) {
		// getDir creates the private directory when it does not exist yet.
		File directory = ctx.getDir("audio", Context.MODE_PRIVATE);
		// Reminder id 42 gives clickme_reminder_audio_42.3gp inside the app-private audio
		// directory.
		return directory.getAbsolutePath()+"/clickme_reminder_audio_"+reminderId+".3gp";
	}
    
    public void stopPlaying() {
    	// The player is null when its playback failed to start or completed with a listener set.
    	if(player != null)
    		player.release();
    	player = null;
    	playing = false;
    	Log.d("AudioManager", "Stop playing: "+currentPath);
    }
    
    public void playReminder(long reminderId) {
    	// The path is derived only from the reminder id, so recording and playback of one reminder
    	// use the same file.
    	currentPath = getReminderAudioPath(context, reminderId);
    	startPlaying(currentPath);
    }
    
    public void setPlaybackListener(PlaybackListener p) {
    	listener = p;
    }
    
    public void startPlaying(String path) {
    	// An existing player is resumed and the given path is ignored; a new path plays only after
    	// stopPlaying.
    	if(player != null) {
    		player.start();
    		return;
    	}
    	
    	// Recording stops before playback, so both never run at once.
    	if(recording == true)
    		stopRecording();
    	
    	if(playing == true)
    		stopPlaying();
    	   	
        currentPath = path;
        player = new MediaPlayer();
        try {
            // Only IOException is handled. On it the player is released and set to null, and
            // playing stays false.
            player.setDataSource(currentPath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		    @Override
    		    public void onCompletion(MediaPlayer mp) {
    		    	// playing is cleared only when a listener is set; then the player is released
    		    	// here, so the next startPlaying plays the path it is given.
    		    	if(listener != null) {
    		    		player.release();
    		    		player = null;
    					playing = false;
    		    		listener.onPlaybackComplete(AudioRecorderPlayer.this);
    		    	}
    		    }
    		});
            // prepare is synchronous and blocks the calling thread until the file is ready to
            // play.
            player.prepare();
            player.start();
            playing = true;
            Log.d("AudioManager", "Start playing: "+currentPath);
        } catch (IOException e) {
            Log.e("AudioManager", "prepare() failed");
            player.release();
            player = null;
        }
    }
    
	/**
	 * Records from the microphone into path, as 3GP with AMR narrow band, until stopRecording;
	 * a playback running is stopped first.
	 */
	public void startRecording(String path) {
		if(playing == true)
			stopPlaying();
		
		currentPath = path;
		recorder = new MediaRecorder();
		// MediaRecorder needs the source before the output format, and the format before the
		// encoder and prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(currentPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			recorder.prepare();
			recorder.start();
			recording = true;
			Log.d("AudioManager", "Start Recording: "+currentPath);
		} catch (IOException e) {
			Log.e("AudioManager", "prepare() failed");
			recorder.release();
			// After a failed prepare, recording stays false and recorder is null.
			recorder = null;
		}
	}
	
	public void stopRecording() {
		// stop and release need a recorder that was started, so this is only valid while recording
		// is true.
		recorder.stop();
        recorder.release();
        recorder = null;
        // wasRecording stays true after a finished recording until clearWasRecording.
        wasRecording = recording;
        recording = false;
        
        Log.d("AudioManager", "Stop Recording: "+currentPath);
    }
    
    public void cancelRecording() {
    	// Deletes the file at currentPath, which is the most recent recording or playback path.
    	stopRecording();
    	(new File(currentPath)).delete();
    	clearWasRecording();
    	Log.d("AudioManager", "Recording CANCELED: "+currentPath);
    }
    
    public String getPath() {
    	return currentPath;
    }
    
    public boolean isWasRecording() {
    	return wasRecording;
    }
    
    public boolean isRecording() {
    	return recording;
    }
    
    public boolean isPlaying() {
    	return playing;
    }
    
    /**
     * The duration is in milliseconds, and 0 when no player exists.
     */
    public int getDuration() {
    	return (player == null) ? 0 : player.getDuration();
    }
    
    public void clearWasRecording() {
    	wasRecording = false;
    }
    
    public static interface PlaybackListener {
    	/**
    	 * Called after the player has been released, so getDuration then returns 0.
    	 */
    	public void onPlaybackComplete(AudioRecorderPlayer manager);
    }
}
