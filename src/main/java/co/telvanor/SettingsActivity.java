/*
 * Runs the settings screen: onCreate reads stored values from a ReminderDbManager into the form
 * controls, then attaches listeners that write each toggle to the "co.telvanor.settings"
 * preferences and, for some toggles, to that same manager object. The calendar, sound, language
 * and messaging spinners store their selected position through save methods such as saveSoundId
 * and are preselected from the matching getters, so their first callback writes the same value
 * back (the sound spinner's first callback only clears skipSoundSelection). The snooze and
 * popup-time fields and the two call-end checkboxes are persisted only by saveSettings, which runs
 * on back press, from the tutorial button and after a QR scan. onActivityResult sends
 * soundRequestCode results down the custom-sound path, which previews the picked audio and copies
 * it into app-private storage, and passes every other result to the barcode parser, whose decoded
 * text is uploaded through ServerSync.
 */
package co.telvanor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ServerSync;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.QRActivity;
import co.telvanor.utils.DebugLog;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Settings screen. Most controls write their value to the "co.telvanor.settings" preferences the
 * moment they change, and many also mirror it into ReminderDbManager. Key prefixes are not
 * uniform, so copy a key verbatim when reading it elsewhere.
 */
public class SettingsActivity extends ClickMeBaseActivity{
	/**
	 * Filled in onCreate from mDb.getSnoozeDefault() and parsed back in saveSettings. Text that is
	 * not a number, including an empty field, leaves the resource default in place.
	 */
	EditText snoozeEditText=null;
	/**
	 * Shows getPopupTimer() divided by 1000, and saveSettings multiplies the typed number by 1000
	 * again. For example, a stored 45000 shows as 45, and typing 45 stores 45000.
	 */
	EditText popupTimeEditText=null;
	Spinner emailAccountsSpinner = null;
	Spinner soundSpinner = null;
	Spinner languageSpinner = null;
	Spinner messagingAppSpinner = null;
	CheckBox vibrateCheckBox, captureScreenshotCheckBox;
	CheckBox showPopupCheckBox;
	CheckBox openKeyboardOnLaunchCheckBox;
	CheckBox popupOnCallEndCheckBox;
	CheckBox popupOnOutgoingCallEndCheckBox; 
	private CheckBox magicActiveCheckBox;
	private CheckBox magicAdminCheckBox;
	CheckBox popupOnAllCallsEndCheckBox;
	CheckBox statusBarCheckBox;
	RadioButton smallIconRadio;
	RadioButton tapRadio;
	Button selectSoundButton;
	/**
	 * Starts true, and onCreate sets it true again before setupSoundSpinner. The first
	 * onItemSelected callback only clears it, so the initial preselection neither plays a preview
	 * nor opens the audio picker. Each later callback acts on the choice.
	 */
	boolean skipSoundSelection = true;
	/**
	 * Shared by playSound and the custom-sound preview in onActivityResult. Either one resets it
	 * before reuse. onPause and onStop stop it only while it is playing.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Request code for the audio chooser, which both the spinner and selectSoundButton launch.
	 * onActivityResult treats every other code, including the invite request 0, as a possible
	 * scanner result.
	 */
	int soundRequestCode = 1;
	String soundNames[];

	/**
	 * The explicit class set here selects SettingsActivity. Using the application context lets a
	 * caller without an activity context build the intent.
	 */
	public static Intent createIntent(Context context) {
	  Intent i = new Intent(Intent.ACTION_VIEW);
	  i.setClass(context.getApplicationContext(), SettingsActivity.class);
	  return i; 
	}

	/**
	 * Opens the picked Uri through the content resolver and copies its bytes into a fixed file in
	 * the app-private "audio" directory. If the open throws, the trace is printed, fis stays null,
	 * and copyStreamToFile catches the resulting failure inside its own try.
	 */
	private void saveSound(Uri soundUri){
		String path=soundUri.getPath();
		 FileInputStream fis = null;
	        try {
	        			fis = (FileInputStream)getContentResolver().openInputStream(soundUri);
	        } catch (FileNotFoundException e) {
	                e.printStackTrace();
	        }

	        
	        // A fixed file name means each new pick overwrites the previous custom sound rather
	        // than adding another file.
	        String AUDIO_FILE = getDir( "audio", MODE_PRIVATE ).getAbsolutePath() + "/clickme_reminder_audio_file.3gp";
	
	        File file = new File(AUDIO_FILE);
	        copyStreamToFile(fis, file);
	}
	/**
	 * Copies in 1024-byte chunks and closes both streams after the last chunk. Any exception is
	 * printed and swallowed, so callers get no signal that the copy failed.
	 */
	private void copyStreamToFile(FileInputStream from, File to) {
	    try {
	        FileOutputStream out = new FileOutputStream(to);
	        byte buf[]=new byte[1024];
	        int len;
	        // read returns -1 at end of stream, which ends the loop.
	        while((len = from.read(buf))>0)
	            out.write(buf,0,len);
	        out.close();
	        from.close();
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Builds the calendar choices with the "none" string at position 0 and the calendars after it,
	 * so each spinner position is one more than its list index. Example: calendars A (id 5) and B
	 * (id 7) with current id 7 give [none, A, B] and a preselected position of 2. Picking position
	 * 2 saves accountsList.get(1).getId(), which is 7, and picking position 0 saves 0L.
	 */
	private void updateAccountSpinner() {
        Log.d("ME", "updateSpinner start");
		// Spinner Drop down elements
		Collection<CalendarManager.CalendarInfo> accounts = calendarManager.getCalendars();

    		// Copied into a List because the selection listener looks calendars up by position,
    		// which a Collection does not support.
    		List<CalendarManager.CalendarInfo> accountsList = new Vector<CalendarManager.CalendarInfo>();
    		accountsList.addAll(accounts);
    		
    		// Spinner Drop down elements
    		String[] categories = new String[accountsList.size() + 1];
    		categories[0] = getString(R.string.accounts_none);
    		
			int cnt = 1;
    		// Stays 0, the "none" entry, when no calendar id equals
    		// CalendarManager.getCalendarId().
    		int accountsIndex = 0;

    		// If reading a calendar throws, the error is only logged and the adapter is still
    		// built from the array as filled so far.
    		try {
				for (CalendarManager.CalendarInfo account : accountsList) {
					categories[cnt] = account.getDisplayName();
	        
					if (account.getId() == CalendarManager.getCalendarId()) {
						accountsIndex = cnt;
					}
					cnt++;
				}
			} catch (Exception e) {
				Log.d("Remindo", "Problem fetching the users accounts");
			}    		
    		// Creating adapter for spinner
    		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);
    		// attaching data adapter to spinner
    		emailAccountsSpinner.setAdapter(dataAdapter);
    		emailAccountsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Position 0 is the "none" row, so only positions 1 and up map to
					// accountsList[pos - 1].
					if (pos >= 1) {
						long accountId = accountsList.get(pos - 1).getId();
						saveCalendarId(accountId);
					}
					else {
						saveCalendarId(0L);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
    		});

    		// The preselection later triggers onItemSelected, which saves the same calendar id
    		// back.
    		emailAccountsSpinner.setSelection(accountsIndex);
    		Log.d("ME", "updateSpinner end");
	}

	private void setupSoundSpinner() {
		// Positions are stored through saveSoundId and read back through getSoundId, and
		// playSound uses the same numbering: 0-9 bundled sounds, 10 the default notification
		// ringtone, 11 the custom sound, 12 plays nothing. Reordering entries changes what stored
		// values mean.
		soundNames = new String[13];
		int i=0;
			soundNames[i++] = getString(R.string.sound0);
		    soundNames[i++] = getString(R.string.sound1);
		    soundNames[i++] = getString(R.string.sound2);
		    soundNames[i++] = getString(R.string.sound3);
		    soundNames[i++] = getString(R.string.sound4);
		    soundNames[i++] = getString(R.string.sound5);
		    soundNames[i++] = getString(R.string.sound6);
		    soundNames[i++] = getString(R.string.sound7);
		    soundNames[i++] = getString(R.string.sound8);
		    soundNames[i++] = getString(R.string.sound9);
		    soundNames[i++] = getString(R.string.sound10);
		    soundNames[i++] = getString(R.string.cuatomized_setting_string);
		    soundNames[i++] = getString(R.string.sound100);
		    
		
		
		ArrayAdapter<String> soundAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, soundNames);
		soundSpinner.setAdapter(soundAdapter);
		soundSpinner.setAdapter(soundAdapter);
		// Position 11 opens an audio/mpeg chooser under soundRequestCode and shows the select
		// button; saveSoundId(11) happens later in onActivityResult. Any other position hides the
		// button, previews through playSound and saves at once. For example, picking 3 plays opt3
		// and stores 3, and picking 12 plays nothing and stores 12.
		soundSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if(pos == 11 && !skipSoundSelection){

					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_GET_CONTENT);
			        intent.setType("audio/mpeg");
			        startActivityForResult(Intent.createChooser(intent, "SELECT SOUND"), soundRequestCode);
			        selectSoundButton.setVisibility(View.VISIBLE);
				}else if(!skipSoundSelection){
					selectSoundButton.setVisibility(View.GONE);
					playSound(getApplicationContext(), pos);
					saveSoundId(pos);
				}else{
					skipSoundSelection = false;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// getSoundId is narrowed to int here. The custom-sound button's visibility is set
		// separately in onCreate, after this method returns.
		soundSpinner.setSelection((int)getSoundId());
	}
	
	/**
	 * Sixteen entries, and the selected position is passed unchanged to saveLanguageIndex.
	 * Reordering them changes what stored indexes mean.
	 */
	private void setupLanguageSpinner() {
		String[] language = new String[]{
				getString(R.string.lang1),
				getString(R.string.lang2),
				getString(R.string.lang3),
				getString(R.string.lang4),
				getString(R.string.lang5),
				getString(R.string.lang6),
				getString(R.string.lang7),
				getString(R.string.lang8),
				getString(R.string.lang9),
				getString(R.string.lang10),
				getString(R.string.lang11),
				getString(R.string.lang12),
				getString(R.string.lang13),
				getString(R.string.lang14),
				getString(R.string.lang15),
				getString(R.string.lang16),};
		
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, language);
		
		languageSpinner.setAdapter(languageAdapter);
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				saveLanguageIndex(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		Log.d("ME", " getCurrentLangId() =  " + getLanguageIndex());
		// Applied from a posted runnable, so it runs after onCreate returns. The listener then
		// writes the same index back through saveLanguageIndex.
		languageSpinner.post(new Runnable() {

		    @Override
		    public void run() {
		        languageSpinner.setSelection((int)getLanguageIndex());
		    }
		});
		Log.d("ME", " after  getCurrentLangId() =  ");
	}
	
/**
 * Position 0 is WhatsApp and 1 the default messaging app. It is stored through saveMessageMode
 * and read through getMessageMode.
 */
private void setupMessagingSpinner() {
		
		// Two entries. Their order fixes the meaning of the stored mode described above.
		String[] messagingApps = new String[]{
				getString(R.string.whatsapp),
				getString(R.string.messaging_default),};
		
		ArrayAdapter<String> messagingAdapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, messagingApps);
		
		messagingAppSpinner.setAdapter(messagingAdapter);
		messagingAppSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				saveMessageMode(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Preselects from getMessageMode(). The resulting callback stores the same mode back.
		messagingAppSpinner.setSelection((int)getMessageMode());
	}
	
	/**
	 * Maps 0-9 to the raw resources opt0 to opt9. Index 10 stops any media-player preview and
	 * plays the default notification ringtone through RingtoneManager. Any other value sets res to
	 * 0. Only indexes below 10 reach MediaPlayer.create, so a res of 0 is never passed to it.
	 */
	public void playSound(Context context,int soundIndex){
		int res;
		
		if(soundIndex == 0 ){
			res = R.raw.opt0;
		}else if(soundIndex == 1 ){
			res = R.raw.opt1;
		}else if(soundIndex == 2){
			res = R.raw.opt2;
		}else if(soundIndex == 3){
			res = R.raw.opt3;
		}else if(soundIndex == 4){
			res = R.raw.opt4;
		}else if(soundIndex == 5){
			res = R.raw.opt5;
		}else if(soundIndex == 6){
			res = R.raw.opt6;
		}else if(soundIndex == 7){
			res = R.raw.opt7;
		}else if(soundIndex == 8){
			res = R.raw.opt8;
		}else if(soundIndex == 9){
			res = R.raw.opt9;
		}else if(soundIndex == 10){
			
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		    // The Ringtone object is not kept in a field, so onPause and onStop cannot stop it. A
		    // failure to look it up or play it is only printed.
		    try {
		        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
		        r.play();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    res = 0;
		}else{
			res = 0;
		}
		
		// Indexes 0-9 are bundled sounds played by the media player
		if(soundIndex < 10){
			// Resetting the old player first stops an earlier preview before a new player replaces
			// the field.
			if(mediaPlayer != null){
				mediaPlayer.reset();
			}
			mediaPlayer = MediaPlayer.create(context, res);
			mediaPlayer.start();
		}
	}

	/**
	 * Starts from resource defaults and overwrites snooze and popup time with the parsed text,
	 * while leaveTriggerMeters is always the resource default. The two call checkboxes are read
	 * again by id; they are the same views as popupOnCallEndCheckBox and
	 * popupOnOutgoingCallEndCheckBox. The all-calls box is not stored, because onCreate derives it
	 * from those two. commit() writes synchronously before the popup timer is set.
	 */
	public void saveSettings(boolean showToast){
		int leaveTriggerMeters = getResources().getInteger(R.integer.default_leave_trigger_meters);
		int snoozeMinutes = getResources().getInteger(R.integer.default_snooze_time_min);
		int popupDismissMinutes = getResources().getInteger(R.integer.default_popup_dismiss_min);
		
		try {
			snoozeMinutes = Integer.parseInt(snoozeEditText.getText().toString());
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		try {
			// Get the dismiss time settings and update the popup timer
			popupDismissMinutes = Integer.parseInt(popupTimeEditText.getText().toString());
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		// Get the phone calls settings.
		CheckBox cb = (CheckBox)this.findViewById(R.id.settings_popup_on_call_end);
		boolean isPopupCallEnd = cb.isChecked();
		
		cb = (CheckBox)this.findViewById(R.id.settings_popup_on_outgoing_call_end);
		boolean isPopupOutgoingCallEnd = cb.isChecked();
		
		SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE); 
		pref.edit()
			.putInt("co.telvanor.settings.leaveTriggerMeters", leaveTriggerMeters)
			.putInt("co.telvanor.settings.snoozeDefault", snoozeMinutes)
			.putBoolean("co.telvanor.settins.isShowPopupUponCallEnd", isPopupCallEnd)
			.putBoolean("co.telvanor.settins.isShowPopupUponOutgoingCallEnd", isPopupOutgoingCallEnd)
			.commit();
		// Stored as the typed number times 1000, matching the division in onCreate. Example: "30"
		// becomes 30000; an unparseable field gives default_popup_dismiss_min times 1000.
		reminderStore.setPopupTimer(popupDismissMinutes * 1000);
		if(showToast){
			Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The sound branch ignores resultCode. A cancelled pick normally arrives with a null intent
	 * and only shows the toast. saveSoundId(11L) runs in both cases, so the spinner's custom
	 * choice is stored even without a new file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		if (requestCode ==  soundRequestCode) {
        	if(intent != null){
            	Uri soundUri = intent.getData();
                // Creates a player when none exists yet, then resets it so a previous data source
                // or preview does not block setDataSource.
                if( mediaPlayer == null ){
    	        	mediaPlayer = new MediaPlayer();
    	        }
    	        if( mediaPlayer != null ){
    	            mediaPlayer.reset();
    	        }
    	        try {
    	            mediaPlayer.setDataSource( this, soundUri );
    	            mediaPlayer.prepare();
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    	        mediaPlayer.start();
        		// The preview starts before the copy, and the copy reopens the Uri through the
        		// content resolver.
        		saveSound(soundUri);	
        	}else{
        		Toast.makeText(this, "No Sound Selected", Toast.LENGTH_SHORT).show();
        	}
        	
          saveSoundId(11L);//note 11 is the idex of custom sound
        }else{
        	// Any request other than the sound pick is handed to IntentIntegrator.parseActivityResult. A null
        	// return falls through to the superclass.
        	IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        
        	// This branch also receives the invite result from request code 0. Only a non-null
        	// parse result stops the call from reaching the superclass.
        	if (scanningResult != null) {
        		// When getContents() is non-null, its string is uploaded, the device vibrates, settings are
        		// saved without a toast and the screen closes.
        		if(scanningResult.getContents() != null){

        			String result_string = scanningResult.getContents(); 
        			Toast.makeText(this, "Syncing info", Toast.LENGTH_SHORT).show();
        			DebugLog.log("syncing test 00");
        			ServerSync serverSync = new ServerSync();
        			serverSync.uploadQrCode(result_string, this);
        			DebugLog.log("syncing test 01");
        			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        			//				 Vibrate for 200 milliseconds
        			v.vibrate(200);
        			DebugLog.log("syncing test 02");
        			// Persists the text fields and call checkboxes without a toast, since finish()
        			// here skips onBackPressed.
        			saveSettings(false);
        			finish();
        		}
        	}else{
        		super.onActivityResult(requestCode, resultCode, intent);
        	}
        }
	}
	/**
	 * The back key is one of the ways saveSettings runs, so text edits reach storage when leaving
	 * this way. The superclass then performs the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		saveSettings(true);
		super.onBackPressed();
	}
	
    /**
     * Listeners are attached only after each control gets its initial state, so those first
     * setChecked calls store nothing. The spinners are set up last, once every view reference is
     * filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ME", "onCreate start");
        // A local instance captured by the vibrate, status-bar and keyboard listeners, which
        // mirror their toggles into it.
        ReminderDbManager mDb = new ReminderDbManager(this);
        setContentView(R.layout.activity_settings);
        
        
        
        // Make sure the virtual keyoboard doesn't open on launch
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must be true before setupSoundSpinner runs so that the spinner's first callback is
        // swallowed.
        skipSoundSelection = true;

        snoozeEditText = (EditText) this.findViewById(R.id.settings_snooze_defualt_edittext);
        popupTimeEditText = (EditText) this.findViewById(R.id.settings_popup_time_edittext);
        emailAccountsSpinner = (Spinner) this.findViewById(R.id.settings_email_accounts_spinner);
        soundSpinner = (Spinner) this.findViewById(R.id.settings_change_sound_spinner);
        languageSpinner = (Spinner) this.findViewById(R.id.settings_language_spinner);
        messagingAppSpinner = (Spinner) this.findViewById(R.id.settings_messaging_application_spinner);
        vibrateCheckBox = (CheckBox) this.findViewById(R.id.settings_checkbox_isvibrate);
        showPopupCheckBox= (CheckBox) super.findViewById(R.id.settings_checkbox_isshowpopup);
        smallIconRadio = (RadioButton) super.findViewById(R.id.settings_checkbox_issmallicon);
        tapRadio= (RadioButton) super.findViewById(R.id.settings_checkbox_isTap);
        openKeyboardOnLaunchCheckBox= (CheckBox) this.findViewById(R.id.settings_open_keyboard_on_launch);
        popupOnCallEndCheckBox= (CheckBox) super.findViewById(R.id.settings_popup_on_call_end);
        popupOnOutgoingCallEndCheckBox= (CheckBox) super.findViewById(R.id.settings_popup_on_outgoing_call_end);
        statusBarCheckBox= (CheckBox) super.findViewById(R.id.settings_statusbar);
        selectSoundButton = (Button) super.findViewById(R.id.settings_select_custom_sound);
        
        
        // init checkBox
        statusBarCheckBox.setChecked(mDb.isShowNotificationMain());
        // These initial states, like the status-bar one just above, are applied before any
        // listener exists, so nothing is written back to preferences or mDb.
        vibrateCheckBox.setChecked(mDb.isVibrateNotification());
        openKeyboardOnLaunchCheckBox.setChecked(mDb.isOpenKeyboardOnLaunch());
        showPopupCheckBox.setChecked(mDb.isShowPopup());
        smallIconRadio.setChecked(mDb.isSmallIcon());
        // The two radios mirror one stored flag. Only smallIconRadio has a listener, so the stored
        // value changes whenever that radio's checked state changes.
        tapRadio.setChecked(!mDb.isSmallIcon());
        
        
        // choose custom sound
        selectSoundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/mpeg");
				startActivityForResult(Intent.createChooser(intent, "SELECT SOUND"), soundRequestCode);
			}
		});
        
        
        // action listener for the checkboxs and radios
        
        showPopupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	 SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE); 
	         	  pref.edit().putBoolean("co.telvanor.settings.showpopup", isChecked).commit();
	         	  // Besides the preference, this sets the static ScreenShotServiceTwo.isEnabled
	         	  // flag, which takes effect without re-reading preferences.
	         	  ScreenShotServiceTwo.isEnabled = isChecked;
            }  
        });  
        
        smallIconRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	 SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE); 
	         	  pref.edit().putBoolean("co.telvanor.settings.smallIcon", isChecked).commit();
            }  
        });  
        
        
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	 
            	 SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE); 
	         	  pref.edit().putBoolean("co.telvanor.settings.message_isVibrateNotification", isChecked).commit();
	         	  // Written to both preferences and mDb, the same object onCreate read the initial
	         	  // state from.
	         	  mDb.setVibrateNotification(isChecked);
            	 
            }  
        });  
        
        statusBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	  
            	  SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE);  
	         	  pref.edit().putBoolean("co.telvanor.settins.isShowNotificationMain", isChecked).commit();
	         	  mDb.setShowNotificationMain(isChecked);
	         	  
	         	  // Unchecking cancels the notification with id 100. Checking calls
	         	  // updateStatusNotification.
	         	  if(!isChecked){
	         		  NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	         		
	     			  notificationManager.cancel(100);
	         		  
	         	  }else{
	         		  updateStatusNotification();
	               }
	         	  
            }  
        });  
        
        openKeyboardOnLaunchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	  SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE);  
	         	  pref.edit().putBoolean("co.telvanor.settins.iOpenKeyboardOnLaunch", isChecked).commit();
	         	  mDb.setOpenKeyboardOnLaunch(isChecked);
            }  
        });  
        
        // Read before any call checkbox listener is attached, so these setChecked calls trigger
        // none of the cascade below.
        boolean isPopupCall = mDb.isShowPopupUponCallEnd();
		boolean isPopupOutgoingCall = mDb.isShowPopupUponOutgoingCallEnd();
		
        popupOnCallEndCheckBox.setChecked(isPopupCall);
        popupOnOutgoingCallEndCheckBox.setChecked(isPopupOutgoingCall);
        
        popupOnAllCallsEndCheckBox = (CheckBox) super.findViewById(R.id.settings_popup_on_all_calls_end);
        
        // The all-calls box starts checked only when both single boxes are true. Otherwise it
        // keeps its layout default.
        if (isPopupCall && isPopupOutgoingCall) {
        	popupOnAllCallsEndCheckBox.setChecked(true);
        }
       
        
        captureScreenshotCheckBox = (CheckBox) super.findViewById(R.id.settings_capture_screenshot_checkbox);
		captureScreenshotCheckBox.setChecked(mDb.isLaunchUponScreenshot());

        captureScreenshotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE);
				pref.edit().putBoolean("co.telvanor.settings.isLaunchUponScreenshot", isChecked).commit();
				// The preference is committed before startScreenShotService receives the new
				// state.
				startScreenShotService(isChecked);
			}
		});
        
        magicActiveCheckBox = (CheckBox) super.findViewById(R.id.settings_checkbox_ismagicactive); 
        magicActiveCheckBox.setChecked(mDb.isMagicActive());
        magicActiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	  
            	  SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE);  
	         	  // Unlike vibrate or status bar, this toggle and the admin one below go only to
	         	  // preferences. mDb supplies just their initial state.
	         	  pref.edit().putBoolean("co.telvanor.settings.isMagicActive", isChecked).commit();
            }  
        });  

        magicAdminCheckBox = (CheckBox) super.findViewById(R.id.settings_checkbox_is_magic_admin);
        magicAdminCheckBox.setChecked(mDb.isMagicAdmin());
        magicAdminCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
            	  
            	  SharedPreferences pref = getSharedPreferences("co.telvanor.settings", MODE_PRIVATE);  
	         	  pref.edit().putBoolean("co.telvanor.settings.isMagicAdmin", isChecked).commit();
            }  
        });  

        // The tag marks a change made by the single call checkboxes, which must not be copied back to them
        popupOnAllCallsEndCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Trace: with all boxes checked, unchecking the incoming box sets the tag to true
        		// and unchecks this box, so this listener skips the copy and clears the tag.
        		// Checking this box by hand sees a null or false tag and checks both single boxes.
        		// Their listeners react only to unchecking, so nothing loops.
        		if (popupOnAllCallsEndCheckBox.getTag() == null || !(Boolean)popupOnAllCallsEndCheckBox.getTag()) {
	        		// Unchecking this box clears both single boxes. Their listeners then find this
	        		// box already unchecked and do nothing.
	        		popupOnCallEndCheckBox.setChecked(isChecked);
	        		popupOnOutgoingCallEndCheckBox.setChecked(isChecked);
        		}
    			// Cleared after every change so that the next change made by hand copies down
    			// again.
    			popupOnAllCallsEndCheckBox.setTag(false);
			}
		});

        popupOnCallEndCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// Only unchecking matters. Checking both single boxes by hand does not re-check
        		// the all-calls box.
        		if (!isChecked && popupOnAllCallsEndCheckBox.isChecked()) {
            		popupOnAllCallsEndCheckBox.setTag(true);
        			popupOnAllCallsEndCheckBox.setChecked(false);
        		}
			}
		});

        popupOnOutgoingCallEndCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if (!isChecked && popupOnAllCallsEndCheckBox.isChecked()) {
            		popupOnAllCallsEndCheckBox.setTag(true);
        			popupOnAllCallsEndCheckBox.setChecked(false);
        		}
			}
		});

        // Runs before the snooze and popup values are read below.
        mDb.loadSettings();
        int snooze_time_min = mDb.getSnoozeDefault();
        
        snoozeEditText.setText(String.valueOf(snooze_time_min));
        
        long popup_dismiss_time_min = mDb.getPopupTimer();
        // Integer division drops any part below 1000, for example 90500 shows as 90.
        popupTimeEditText.setText(String.valueOf(popup_dismiss_time_min / 1000));

        Button btn;

        // Terms of use.
        btn=(Button)super.findViewById(R.id.button_terms);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, TermsActivity.class);
				// The boolean extra makes TermsActivity show the terms; the privacy button sends
				// false.
				i.putExtra("isTermsAndConditions", true);
				startActivity(i);				
			}
		});

        // Privacy policy.
        btn=(Button)super.findViewById(R.id.button_privacy);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, TermsActivity.class);
				i.putExtra("isTermsAndConditions", false);
				startActivity(i);				
			}
		});

        // Terms of use on the web.
        btn=(Button)super.findViewById(R.id.button_magic_terms);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		        // Opened through ACTION_VIEW, so whichever app handles the link shows it.
		        intent.setData(android.net.Uri.parse("http://www.remindo.example/termsofuse"));
		        startActivity(intent);
			}
		});		
        
        // Send feedback to us.
        btn=(Button)super.findViewById(R.id.button_feedback);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				  // Stays empty if the package lookup fails, and the subject is then built with no
				  // version in it.
				  String versionName = "";

				  try {
				    versionName = getPackageManager()
				        .getPackageInfo(getPackageName(), 0).versionName;
				  } catch (PackageManager.NameNotFoundException e) {
				      e.printStackTrace();
				  }
				  
				String emailTo = "info@remindo.example";
				String subject = "Remindo " + versionName + " FeedBack";
				String emailText = "";
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { emailTo });
				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);					
				startActivity(emailIntent);
			}
		});

		btn=(Button)super.findViewById(R.id.button_app_invites);
        
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The result returns under request code 0, so onActivityResult passes it to the
        		// scanner parser first and to the superclass when that returns null.
        		Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
        		        .setMessage(getString(R.string.invitation_message))
        		        .setCallToActionText("Install")
        		        .setOtherPlatformsTargetApplication(1, getString(R.string.ios_app_client_id))
        		        .build();
        		startActivityForResult(intent, 0);
			}
		});

        btn=(Button)super.findViewById(R.id.button_tutorial_video);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				 // This will open youtube.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=eVdtcfLX6zo"));
				startActivity(intent);
			}
		});
        
        btn=(Button)super.findViewById(R.id.button_run_tutorial);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Saves without a toast, then returns RESULT_OK with OPEN_TUTORIAL set to true so
				// the calling activity can start the tutorial.
				saveSettings(false);
				Intent intent=new Intent();
	    		intent.putExtra("OPEN_TUTORIAL", true);
			    setResult(RESULT_OK,intent);
				finish();
			}
		});

        // Scan a QR code.
        btn=(Button)super.findViewById(R.id.button_clickme_web);
        // The button is forced visible whatever the layout says. Its click runs startQrScan.
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQrScan();
			}
		});
        
        // setupSoundSpinner runs after skipSoundSelection was reset above, and before the button
        // visibility check that reads the same stored id.
        updateAccountSpinner();
        setupSoundSpinner();
        
        // Visible only when the stored sound is the custom one, 11. INVISIBLE keeps the button's
        // space, while the spinner listener later uses GONE.
        if(getSoundId() == 11){
        	selectSoundButton.setVisibility(View.VISIBLE);
        }else{
        	selectSoundButton.setVisibility(View.INVISIBLE);
        }

        Log.d("ME", "before updateLangSpinner");
        setupLanguageSpinner();
        Log.d("ME", "after updateLangSpinner");
        // Set up after the language spinner.
        setupMessagingSpinner();
        
        Log.d("ME", "end onCreate");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public void onPause(){
		// Stops a preview when the screen loses focus. The player is kept for reuse, not released.
		super.onPause();
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
	}
	
	@Override
	public void onStart(){
		// Refreshes the debug text with PhoneCallsReceiver.getPendingCallCount() each time the
		// screen becomes visible.
		super.onStart();
		((TextView)findViewById(R.id.debug_textview)).setText("[Debug] Calls Stack Size: " + PhoneCallsReceiver.getPendingCallCount());
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Repeats the onPause check. The isPlaying test skips stop() on a player that onPause
		// already stopped.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();

		}
		
	}
	
	/**
	 * Launches QRActivity as the capture screen with orientation locked, no beep and the qr_phrase
	 * prompt. The decoded result arrives in the non-sound branch of onActivityResult.
	 */
	public void startQrScan() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(QRActivity.class);
		integrator.setOrientationLocked(true);
		integrator.setBeepEnabled(false);
		integrator.setPrompt(this.getResources().getString(R.string.qr_phrase));		
		integrator.initiateScan();

	}
	
}
