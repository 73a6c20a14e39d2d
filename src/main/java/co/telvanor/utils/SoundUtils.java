/*
 * IntentService that plays a reminder sound chosen by a numeric id through one static MediaPlayer.
 * Start requests go to onStartCommand, which picks the id (9 for important requests, otherwise the
 * stored sound_id preference) and calls playSound directly. playSound does nothing unless the
 * ringer is in normal mode; it then plays a raw resource for ids 0 to 9, the default notification
 * ringtone for 10, or a recorded file in the app's audio directory for 11. The shared player is
 * created in onCreate and released in onDestroy.
 */
package co.telvanor.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import co.telvanor.R;

import java.io.File;
import java.io.IOException;

/**
 * Class to play audio based on alarm id.
 */

public class SoundUtils extends IntentService
{
    /**
     * Shared by every call, so a new sound resets and replaces whatever is playing; the
     * raw-resource branch relies on onCreate having created it.
     */
    public static MediaPlayer player;

    // Must create a default constructor
    public SoundUtils()
    {
        // Used to name the worker thread, important only for debugging.
        super(SoundUtils.class.getName());
    }

    public static void playSound(Context aContext, int anAlarmId)
    {
        AudioManager audio = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);

        // Check to see if the sound is enabled
        if(audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {

            // Set standard sound
            int soundId = 0;

            if (anAlarmId == 0)
            {
                soundId = R.raw.opt0;
            }
            else if (anAlarmId == 1)
            {
                soundId = R.raw.opt1;
            }
            else if (anAlarmId == 2)
            {
                soundId = R.raw.opt2;
            }
            else if (anAlarmId == 3)
            {
                soundId = R.raw.opt3;
            }
            else if (anAlarmId == 4)
            {
                soundId = R.raw.opt4;
            }
            else if (anAlarmId == 5)
            {
                soundId = R.raw.opt5;
            }
            else if (anAlarmId == 6)
            {
                soundId = R.raw.opt6;
            }
            else if (anAlarmId == 7)
            {
                soundId = R.raw.opt7;
            }
            else if (anAlarmId == 8)
            {
                soundId = R.raw.opt8;
            }
            else if (anAlarmId == 9)
            {
                soundId = R.raw.opt9;
            }
            else if (anAlarmId == 10)
            {
                try
                {
                    // Set sound to play default notification
                    Uri myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // The ringtone plays on its own, independent of the shared MediaPlayer; any
                    // failure, such as having no default notification sound, is only printed.
                    Ringtone ringtone = RingtoneManager.getRingtone(aContext.getApplicationContext(), myUri);
                    ringtone.play();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (anAlarmId == 11)
            {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Opens the app's private "audio" directory, creating it if needed, where the
                // recorded file is expected.
                String path = aContext.getDir("audio", 0).getAbsolutePath();
                String filename = "clickme_reminder_audio_file.3gp";
                String audioFullPath = path + "/" + filename;
                File file = new File(audioFullPath);

                if (audioFullPath != null)
                {
                    if (player == null)
                    {
                        player = new MediaPlayer();
                    }

                    if (player != null)
                    {
                        // reset puts a reused player back in the idle state so setDataSource can
                        // be called again.
                        player.reset();
                    }

                    try
                    {
                        player.setDataSource(audioFullPath);
                        player.prepare();
                        player.start();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Play the raw resource of the standard sounds
            if (anAlarmId < 10)
            {
                // A negative id also reaches this branch with soundId 0, so opening the resource
                // throws and the exception reaches the caller's catch.
                AssetFileDescriptor descriptor = aContext.getResources().openRawResourceFd(soundId);
                player.reset();

                try
                {

                    // Raw resources are packed inside the app package, so the player is given the
                    // descriptor plus its start offset and declared length instead of a path.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getDeclaredLength());
                    player.prepare();
                    player.start();
                    descriptor.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                    public void onCompletion(MediaPlayer mp)
                    {
                    }

                });
            }

        }

    }

    @Override
    public void onCreate() {
        // Runs before the first onStartCommand, so the player exists by the time playSound first
        // uses it in this service.
        player = new MediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            Bundle extras = intent.getExtras();
            // Defaults to sound 1 when the intent has no extras.
            int item_id = 1;

            if (extras != null)
            {
                item_id = extras.getInt("SOUND");
            }

            playSound(this, item_id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            DebugLog.log("Problem sounding the alarm");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            int item_id = 1;
            // On a sticky restart the intent can be null; getExtras then throws, the catch logs
            // it, and nothing plays.
            Bundle extras = intent.getExtras();

            if (extras != null)
            {
                // When extras are present this value is always overwritten below: Important=true
                // gives 9, otherwise the sound_id preference, which defaults to 0; without extras
                // the id stays 1.
                item_id = extras.getInt("SOUND");

                if (!extras.getBoolean("Important"))
                {
                    SharedPreferences prefs = getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
                    item_id = (int) prefs.getLong("co.telvanor.settings.sound_id", 0);
                }
                else
                {
                    item_id = 9;
                }
            }

            playSound(this, item_id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            DebugLog.log("Problem sounding the alarm");
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stops playback if it is still running, then releases the shared player's native
        // resources.
        if (player != null) 
        {
            if(player.isPlaying())
            {
                player.stop();
            }

            player.release();
        }		

    } 		

}
