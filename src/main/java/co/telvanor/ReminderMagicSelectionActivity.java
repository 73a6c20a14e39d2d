/*
 * Gathers a free-form request into a draft reminder: spoken words with their recorded audio, typed
 * text and an optional photo. When the start button is pressed, it stores the reminder as a magic
 * request and hands it to server sync. The reminder, recorder, player and request codes belong to
 * the base scheduling activity. onCreate copies four extras into the draft, the same keys
 * onMagicClick passes to the time-selection screen. Speech results come back in onActivityResult
 * under request 300. populateReminder moves a pending image or recording into the reminder, and
 * refreshView and onStart bind the icon and audio indicator to what it holds.
 */
package co.telvanor;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.framgents.PhotoSelectionFragment;
import co.telvanor.framgents.PlayingFragmentDialog;
import co.telvanor.magic.MessageJsonParser;
import co.telvanor.magic.PreviewPlayingFragmentDialog;
import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.reminders.ServerSync;
import co.telvanor.reminders.UserPrefs;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.audio.AudioRecorderPlayer;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.ui.CwcBasicFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderMagicSelectionActivity extends ReminderSchedulingBaseActivity implements View.OnClickListener {
	
	ImageView magicIcon;
	public EditText reminderText;
	private ImageView importantIcon;
	TextView titleNameText;
	TextView timeSelectionText;
	View audioIndicator;
	CwcBasicFragment addAttributesFragment;
	private RelativeLayout startMagicButton;
	CwcBasicFragment  removedFragment;
	PlayingFragmentDialog playingDialog;
	
	PhotoSelectionFragment photoFragment;

	Bundle intentExtras;

	@Override
	public void onCountChanged(int mCount) {
	}

	@Override
	public void onDaySelectionButtonClick(View v) {

	}

	public void onImportantClick(View v) {
		Toast.makeText(this, R.string.beta_na, Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			reminder.setFreeText(intentExtras.getString("freeText"));
			reminder.setImageUrl(intentExtras.getString("imageUrl"));
			reminder.setVoiceUrl(intentExtras.getString("voiceUrl"));
			reminder.setImportant(intentExtras.getBoolean("important"));			
		}
		
		// The fragment transaction is committed, not run at once, so the attributes container that
		// setContentView creates below exists by the time it executes.
		onRecordingStopped();

		setContentView(R.layout.activity_reminder_magic_selection);
		importantIcon = (ImageView)findViewById(R.id.important_icon);

		startMagicButton = (RelativeLayout) findViewById(R.id.start_magic_button);
		startMagicButton.setOnClickListener(this);


		reminderText = (EditText)findViewById(R.id.reminder_magic_text);

		titleNameText = (TextView)findViewById(R.id.title_name_textview);
		timeSelectionText = (TextView)findViewById(R.id.time_selection_reminders_text);
		magicIcon = (ImageView)findViewById(R.id.magic_icon);
		magicIcon.setOnClickListener(speechClickListener);
		
		audioIndicator = findViewById(R.id.audio_indicator);
		
		// The icon only mirrors the importance flag taken from the extras; onImportantClick does
		// not change it.
		if (reminder.isImportant()) {
			importantIcon.setImageResource(R.drawable.ic_important_on);
		}else{
			importantIcon.setImageResource(R.drawable.ic_important_off);
		}
		
		
		
		timeSelectionText.setText(R.string.reminders_tasks);
		// resetDraft leaves the text, image and voice copied from the extras. It only resets the
		// date, the sharing flags, the contact id and the pending image.
		resetDraft();		
	}
	
	/**
	 * The magic icon, while it shows no photo, asks the recognizer for the request's words and
	 * their audio; the answer comes back under request 300.
	 */
	View.OnClickListener speechClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Asking for the audio as well makes the recognizer return a data Uri next to its text
			// results; onActivityResult copies from that Uri.
			intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
			intent.putExtra("android.speech.extra.GET_AUDIO", true);
			startActivityForResult(intent, 300);
		}
	};

	void resetDraft() {
		if (reminder == null) {
			reminder = new Reminder();
		}
		reminder.setShared(false);
		reminder.setDate(new Date());
		reminder.setSetToPast(true);
		reminder.setTodo(false);
		callerId = "";
		imageFile = null;
		// This runs after the fields above are set because it also clears shareEnabled, which the
		// share branch below reads.
		resetReminderState();

		Calendar calendar = Calendar.getInstance();
		reminder.setTodo(true);
		long nowMillis = calendar.getTimeInMillis();
		
		if (shareEnabled) {
			shareReminder(nowMillis);
			serverSync.addReminder(reminder, this);
		}
		
		refreshView();
		
}

	/**
	 * Any open dialog is dismissed first. A new one is shown whenever none exists or the old one
	 * does not report itself visible, with the recording's duration and a listener that drives the
	 * shared player.
	 */
	protected void showPlayingDialog() {
		if (playingDialog != null) {
			playingDialog.dismiss();
		}
		if (playingDialog == null || !playingDialog.isVisible()) {
			playingDialog = MyPlayingFragmentDialog.newInstance();
			playingDialog.setDuration(audioRecorderPlayer.getDuration());
			playingDialog.show(getFragmentManager(), "Play");
			playingDialog.setListener(new PlayingFragmentDialog.OnPlayingDialogListener() {
				@Override
				public void onPlayRequested() {
					startPlaying();
				}

				@Override
				public void onDeleteRequested() {
					stopPlaying();
					// After a delete, refreshView hides the indicator once the reminder holds no
					// voice URL.
					deleteAudioFile();
					refreshView();
				}

				@Override
				public void onDismissed() {
					stopPlaying();
				}
			});
		}
	}

	/**
	 * The words heard and their voice, before they go into the request: play the voice, keep both
	 * (with the words as edited), keep the words only, or drop the voice.
	 */
	void showVoicePreview(String words) {
		final PreviewPlayingFragmentDialog preview = new PreviewPlayingFragmentDialog();
		preview.initialText = words;
		preview.setListener(new PreviewPlayingFragmentDialog.PreviewActionListener() {
			@Override
			public void onPlay() {
				startPlaying();
				// The duration is read only after playback starts, so the preview's progress
				// follows the recording that is actually loaded.
				preview.setDuration(audioRecorderPlayer.getDuration());
				preview.startProgress();
			}

			@Override
			public void onConfirm(String text) {
				stopPlaying();
				// Confirming keeps the copied recording and replaces the field's text with the
				// words as edited in the preview.
				reminderText.setText(text);
			}

			@Override
			public void onTextOnly() {
				// Text only keeps the recognized words already placed in the field and discards
				// the voice, exactly as delete does.
				onDelete();
			}

			@Override
			public void onDelete() {
				stopPlaying();
				deleteAudioFile();
				refreshView();
			}

			@Override
			public void onCancelled() {
				stopPlaying();
			}
		});
		preview.show(getFragmentManager(), "preview");
	}

	// Not used in this activity
	@Override
	protected void initViews() {
	}

	// Not used in this activity
	@Override
	public void onTodoClick(View v) {

	}

	public void resetReminderState() {
		reminder.setShared(false);
		reminder.setSharedAccepted(true);
		reminder.setTodo(false);
		shareEnabled=false;
	}
	
	@Override
	protected void onRecordingStopped() {
		// Nothing is attached once the activity is finishing.
		if (!isFinishing()) {
			// The fragment is built once and reused; the isAdded check keeps repeated calls from
			// adding it twice.
			if (addAttributesFragment == null) {
				addAttributesFragment = new CwcBasicFragment();
				addAttributesFragment.setLayoutResId(R.layout.main_add_magic_attributes_layout);
			}
			if (!addAttributesFragment.isAdded()) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// A fragment kept in removedFragment is swapped out in the same transaction that
				// adds the attributes layout.
				if (removedFragment != null) {
					ft.remove(removedFragment);
				}
				ft.add(R.id.main_add_attributes_layout, addAttributesFragment);
				ft.commit();
			}
		}
	}
	
	/**
	 * An inclusive pop removes the photo entry and anything above it. The field is cleared because
	 * each click builds a new fragment, and the picker counts as closed however it was closed.
	 */
	protected void togglePhotoFragment(boolean visible) {
		if (visible) {
			// Adding to a named back-stack entry lets Back close the picker, and lets the close
			// branch pop it by name.
			getFragmentManager().beginTransaction()
					.add(R.id.take_aphoto_framelayout, photoFragment)
					.addToBackStack("photo_fragment")
					.commit();
		} else {
			getFragmentManager().popBackStack("photo_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			photoFragment = null;
			photoPickerOpen = false;
		}
	}	

	@SuppressWarnings("resource")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave the draft unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == contactRequestCode) {
				// populateReminder passes this id to setContactFromNumber, and the title then
				// shows the resolved display name.
				callerId = data.getStringExtra("caller_id");
				populateReminder();
				titleNameText.setText(reminder.getDisplayName());
			}  else if (requestCode == cameraRequestCode) {
				imageFile = cameraFile;
				// The camera file is cleared once it has been taken, so a later capture result
				// cannot apply the same file twice.
				cameraFile = null;
				populateReminder();
			} else if (requestCode == galleryRequestCode) {
				Uri selectedImage = data.getData();
				// The gallery Uri is resolved to a file path through the MediaStore DATA column.
				// An empty cursor leaves the image as it was.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String picturePath = cursor.getString(0);
					if (picturePath != null) {
						imageFile = new File(picturePath);
						populateReminder();	
					} else {
						uiHelper.showMessage(this, getString(R.string.error_no_image_file_title), getString(R.string.error_no_image_file_on_device));
					}
				}
				cursor.close();
			} else if (requestCode == 300) {
				if (data != null) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Both lists come from EXTRA_RESULTS; index 0 is the recognizer's top-ranked
					// phrase and becomes the free text.
					ArrayList<String> mResult = data.getExtras().getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
					reminder.setFreeText(mResult.get(0));
					refreshView();
					// The audio goes to a path derived from the reminder id, so a new recognition
					// for the same reminder overwrites the earlier file.
					String recordingFileName = AudioRecorderPlayer.getReminderAudioPath(this, reminder.getReminderId());
					File voiceFile = new File(recordingFileName);

					Uri audioUri = data.getData();
					ContentResolver contentResolver = getContentResolver();

					// Without an audio Uri, only the words are kept: nothing is copied, no voice
					// URL is set and no preview opens.
					if (audioUri != null) {
						InputStream fileStream;
						try {
							fileStream = contentResolver.openInputStream(audioUri);
							copyStream(fileStream, voiceFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						reminder.setVoiceUrl(recordingFileName);
						DebugLog.log("The voice URL: " + recordingFileName);
					}
					reminderText.setText(matches.get(0));
					audioIndicator.setVisibility(View.VISIBLE);
					if (audioUri != null) {
						showVoicePreview(matches.get(0));
					}
				} 
			}
		}	
	}

	@Override
	public void refreshView() {
		// A photo replaces the magic icon, decoded at 200 by 200 and center-cropped. Its click
		// then opens the image instead of starting speech.
		if (reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0) {
			if (magicIcon == null) magicIcon = (ImageView)findViewById(R.id.magic_icon);
			ImageUtils.setScaledImageFromFile(magicIcon, new File(reminder.getImageUrl()), 200, 200);
			magicIcon.setScaleType(ScaleType.CENTER_CROP);
			magicIcon.setClickable(true);
			magicIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage(reminder.getImageUrl());
				}
			});
		}
		
		// Only hides the indicator; showing it is left to onStart and the speech result.
		if (reminder.getVoiceUrl() == null || reminder.getVoiceUrl().length()==0) {
			audioIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void saveDraft() {
		// The text field is the source of the free text, so this must run before the reminder's
		// text is read or sent.
		reminder.setFreeText(reminderText.getText().toString());
	}

	
	/**
	 * Restores the plain magic icon and its speech listener, which a photo's click handler had
	 * replaced.
	 */
	private void clearMagicImage() {
		audioIndicator.setVisibility(View.GONE);
		magicIcon.setScaleType(ScaleType.CENTER_INSIDE);
		magicIcon.setImageResource(R.drawable.magic);
		magicIcon.setOnClickListener(speechClickListener);
		reminderText.setText("");
	}
	
	
	@Override
	void populateReminder() {
		if (reminder != null) {
			// The pending image is cleared once copied, so it is applied to the reminder only
			// once.
			if (imageFile != null) {
				reminder.setImageUrl(imageFile.getAbsolutePath());
				imageFile = null;
			}
			// A finished recording is renamed from the recorder's path to the reminder's audio
			// path, which then becomes the voice URL.
			if (audioRecorderPlayer.isWasRecording()) {
				final String fName = AudioRecorderPlayer.getReminderAudioPath(this, reminder.getReminderId());
				final File from = new File(audioRecorderPlayer.getPath());
				final File to = new File(fName);
				from.renameTo(to);
				
				DebugLog.log("populateReminder");
				reminder.setVoiceUrl(fName);
			}
			setContactFromNumber(callerId);
			onReminderChanged();
			refreshView();
		}
	}
	
	private void attachMagicText() {
		if (reminder != null) {
			// Serializes the reminder's contents into a JSON message and stores it on the
			// reminder, after text, image and voice have been gathered.
			MessageJsonParser builder = new MessageJsonParser(this);
			String messageJson = builder.buildMessagesJson(reminder);
			reminder.setMagicMessage(messageJson);					
		}
	}	

	ServerSync serverSync = new ServerSync();

	public void onDeleteClick(View v) {
		// Clears all three kinds of content from the reminder, then resets the icon, the indicator
		// and the text field.
		reminder.setVoiceUrl(null);
		reminder.setImageUrl(null);
		reminder.setFreeText("");
		clearMagicImage();
	}

	
	/**
	 * Copies in 1 KB chunks until read returns nothing more. For a 2500-byte stream it writes
	 * 1024, 1024, then 452 bytes. Both streams are closed after a full copy, and any exception is
	 * printed.
	 */
	private void copyStream(InputStream inFile, File outFile) {
	    try {
	        OutputStream fileStream = new FileOutputStream(outFile);
	        byte[] buffer = new byte[1024]; 
	        int nRead;
	        while ((nRead = inFile.read(buffer)) > 0) {
	        	fileStream.write(buffer, 0, nRead);
	        }
	        fileStream.close();
	        inFile.close();
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
	}

	public void onAudioIndicatorClick(View v) {
		// One click opens the playing dialog when the player is idle; a click during playback
		// stops it.
		if (!audioRecorderPlayer.isPlaying()) {
			showPlayingDialog();
		}
		else {
			stopPlaying();
		}
	}
	
	@Override
	protected void startPlaying() {
		// Once the base class starts playback, an open playing dialog gets the current duration
		// and starts its progress timer.
		super.startPlaying();
		if (playingDialog != null) {
			playingDialog.setDuration(audioRecorderPlayer.getDuration());
			playingDialog.startProgressTimer();
		}
	}
	
	@Override
	public void onResume() {
		// The text field is looked up again because other code reads the public reminderText
		// field.
		reminderText = (EditText)findViewById(R.id.reminder_magic_text);
		
		if (reminderStore.isMagicAdmin()) {
			
		}
		super.onResume();
	}

	/**
	 * Tracks whether the picker is shown, so the add-photo button alternates between opening and
	 * closing it.
	 */
	boolean photoPickerOpen = false;
	public void onAddPhotoClick(View v) {

		// Each click builds a new picker whose listener closes the picker before it acts on the
		// chosen source.
		photoFragment= new PhotoSelectionFragment();

		photoFragment.setListener(new PhotoSelectionFragment.OnPhotoSelectionListener() {

			@Override
			public void onPhotoSelected(String path) {
				togglePhotoFragment(false);
				setImageFile(new File(path));
			}

			@Override
			public void onLibraryRequested() {
				togglePhotoFragment(false);
				pickImage();
			}

			@Override
			public void onCameraRequested() {
				togglePhotoFragment(false);
				captureImage();
			}
		});			
		
		if (!photoPickerOpen) {
			togglePhotoFragment(true);
			photoPickerOpen = true;
		}
		else
		{
			// The pop goes by back-stack name, so it removes the picker added on the earlier
			// click, not the one just built.
			photoPickerOpen = false;
			togglePhotoFragment(false);
		}
	}


	@Override
	public void onSelectContactClick(View v) {
		Toast.makeText(this, R.string.beta_na, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStart() {
		// Views are looked up again and bound to what the reminder already holds: voice indicator,
		// text, and a photo's click-to-open.
		reminderText = (EditText)findViewById(R.id.reminder_magic_text);
		magicIcon = (ImageView)findViewById(R.id.magic_icon);
		audioIndicator = findViewById(R.id.audio_indicator);

		if (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) {
			audioIndicator.setVisibility(View.VISIBLE);
		}
		if (reminder.getFreeText() != null && reminder.getFreeText().length() > 0) {
			reminderText.setText(reminder.getFreeText());
		}
		// For an important reminder, the indicator is also hidden when there is no voice.
		if (reminder.isImportant()) {
			if (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) {
				audioIndicator.setVisibility(View.VISIBLE);
			} else {
				audioIndicator.setVisibility(View.GONE);
			}
		}
		// Here only the scale type and click handler are set; refreshView is what loads the photo
		// into the icon.
		if (reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0) {
			magicIcon.setScaleType(ScaleType.CENTER_CROP);
			magicIcon.setClickable(true);
			magicIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage(reminder.getImageUrl());
				}
			});
		}
		super.onStart();
	}

	@Override
	public void onMagicClick(View v) {
		// Clears the upgrade flag, marks the tutorial as shown, and sends the draft to the
		// time-selection screen under the four keys onCreate reads.
		reminderStore.setApplicationUpgradedToMagic(false);
		markTutorialShown();
		Intent intent = ReminderTimeSelectionActivity.createIntent(this);
		// saveDraft runs before the extras are filled, so the text typed here goes along.
		saveDraft();
		Bundle extras = new Bundle();
		extras.putString("imageUrl", reminder.getImageUrl());
		extras.putString("freeText", reminder.getFreeText());
		extras.putString("voiceUrl", reminder.getVoiceUrl());
		extras.putBoolean("important", reminder.isImportant());
		intent.putExtras(extras);
		finish();
		startActivity(intent);
	}
	
    /**
     * A playing dialog placed higher on screen. It needs the host layout to contain both the
     * time-selection root and the title layout, because their heights set the offset.
     */
    public static class MyPlayingFragmentDialog extends PlayingFragmentDialog {

        public static MyPlayingFragmentDialog newInstance() {
            return new MyPlayingFragmentDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            int containerHegiht = getActivity().findViewById(R.id.reminder_time_selection_root).getHeight();
            int titleHegiht = getActivity().findViewById(R.id.main_title_layout).getHeight();
            // The dialog moves up by half the container's height, less the title's height. With a
            // 1200 px container and a 100 px title, y drops by 500.
            wmlp.y = wmlp.y - (containerHegiht / 2) + titleHegiht;
            dialog.getWindow().setAttributes(wmlp);
            return dialog;
        }

    }

	@Override
	public void onClick(View v) {

		// Only the start button is handled; any other id falls through.
		switch (v.getId()) {
		case R.id.start_magic_button:
			// Admin accounts get a notice and create nothing.
			if(reminderStore.isMagicAdmin()){
				Toast.makeText(this, R.string.admin_canot_create_message, Toast.LENGTH_SHORT).show();
				break;
			}
			if (reminder != null) {
				reminder.setMagic(true);
				// The typed text, pending image and recording are gathered before the message JSON
				// is built from them.
				saveDraft();
				populateReminder();
				reminder.setMagicTaskState(2);				
				attachMagicText();
				reminder.setTodo(false);
				reminder.setImportant(false);

				// setMagic(true) ran above, so this branch always runs: the reminder gets a fixed
				// phone number and display name and is shared as of now.
				if(reminder.isMagic()){
					reminder.setPhoneNumber("0500000000");
					reminder.setDisplayName("Alex Example");
					Calendar calendar = Calendar.getInstance();
					long nowMillis = calendar.getTimeInMillis();
					shareReminder(nowMillis);
				}
			
				String regiId = UserPrefs.getInstance().getUid(this);
				
				reminder.setMagicUserId(regiId);
				// The reminder is stored locally with whatever id is known now; the thread below
				// saves it again once the id is final.
				insertReminder(reminder);	
				// Registration, when needed, answers later: the user's id is stored and the
				// reminder synced once it has come.
				final Reminder magicReminder = reminder;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// awaitUid runs off the main thread. Its result is applied back on the
						// main thread, where the reminder is saved again and synced.
						final String uid = awaitUid();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								magicReminder.setMagicUserId(uid);
								reminderStore.saveReminder(magicReminder);
								serverSync.addReminder(magicReminder, ReminderMagicSelectionActivity.this);
							}
						});
					}
				}).start();
				
				Intent intent = ReminderTimeSelectionActivity.createIntent(this);
				// The EXIT extra goes to the time-selection screen, and this activity finishes.
				intent.putExtra("EXIT", true);
				startActivity(intent);
				finish();
			
				
				final int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Hours 9 through 22 get the string resource. At 23:00 or at 08:59, the fixed text
				// is shown.
				final String responseText =  (currentHour <= 22) && (currentHour >= 9) ?
				getString(R.string.magic_responce_text) : 
				"We got your request. Will be in tuch until 10:00 am";
				

				final Toast tost = Toast.makeText(getBaseContext(), responseText ,Toast.LENGTH_SHORT);
				tost.show();

				// Set the countdown to display the toast
				new CountDownTimer(5000, 1000)
				{
					// Calling show on each tick, at about 5, 4, 3, 2 and 1 seconds left and again
					// at the end, keeps the short toast up for roughly five seconds.
					public void onTick(long millisUntilFinished) {tost.show();}
					public void onFinish() {tost.show();}   
				}.start();
			}
			Intent intent = new Intent(getApplicationContext(), ReminderTimeSelectionActivity.class);
			
			
			break;
			
		}
	}

}
