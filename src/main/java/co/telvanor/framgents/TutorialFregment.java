/*
 * Builds one page of a multi-page tutorial and wires some pages to the host activity and to stored
 * settings. newInstance stores the page number in the arguments, onCreate reads it into pageIndex,
 * and onCreateView uses it and the network country code to choose a layout and attach listeners.
 * Two page sequences exist: the "il" sequence has twelve numbered pages including the "magic"
 * layouts, and the other sequence has eleven, so the same layout sits at different page numbers in
 * each. Settings pages write to ReminderDbManager and to the "co.telvanor.settings" preferences as
 * the user changes controls. A custom sound picked from another app returns through
 * onActivityResult and is copied into the app's private audio folder.
 */
package co.telvanor.framgents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import co.telvanor.R;
import co.telvanor.ReminderSchedulingBaseActivity.TimeOptions;
import co.telvanor.ReminderTimeSelectionActivity;
import co.telvanor.calendar.CalendarManager;
import co.telvanor.reminders.ReminderDbManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several pages cast getActivity() to ReminderTimeSelectionActivity, so this fragment must be
 * hosted by that activity.
 */
public class TutorialFregment extends Fragment {

	/**
	 * Set in onCreate from the "ARG_PAGE" argument; -1 selects the intro page in either sequence,
	 * and a value matching no branch leaves onCreateView returning null.
	 */
	private int pageIndex;
	public MediaPlayer mediaPlayer = null;
	/**
	 * Filled on the time-slot page with one TimeOptions per slot button id, then read by
	 * setTimeLabels; a Hashtable gives no fixed iteration order.
	 */
	Hashtable<Integer, TimeOptions> intervalsByButtonId = new Hashtable<Integer, TimeOptions>();

	/**
	 * The settings object is created again in onCreateView, where the activity is attached.
	 */
	public TutorialFregment() {

		soundSettings = new ReminderDbManager(getActivity());
		mediaPlayer = null;
	}

	// Copies the audio file the user picked into the app's audio folder.
	private void saveSoundFromUri(Uri selectedaudio) {

		String filePath = selectedaudio.getPath();

		FileInputStream fInput;
		try {
			// The content resolver's stream is cast to FileInputStream, so the picked content must
			// be backed by a file stream for the cast to succeed.
			fInput = (FileInputStream) getActivity().getContentResolver()
					.openInputStream(selectedaudio);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fInput = null;
		}
		// The target name is fixed, so each new pick overwrites the previously saved custom sound
		// in the private "audio" directory.
		String savedAudioPath = getActivity().getDir("audio", 0).getAbsolutePath()
				+ "/clickme_reminder_audio_file.3gp";

		copyStream(fInput, new File(savedAudioPath));
	}

	/**
	 * Sound and calendar selections are persisted through ReminderDbManager instances; the spinner
	 * setup methods make their own local ones.
	 */
	ReminderDbManager soundSettings;

	Button customSoundButton;
	/**
	 * Shared by both sound-pick launches and checked in onActivityResult, so the picker result is
	 * recognised only when the codes match.
	 */
	final int requestCode = 1000;

	/**
	 * Fills the spinner with a "none" entry followed by each calendar's display name, preselects
	 * the calendar whose id equals CalendarManager.getCalendarId(), and saves every later choice
	 * as the calendar id.
	 */
	private void populateAccountSpinner(Spinner accountSpinner) {

		int selectedItem = 0;

		CalendarManager calManager = new CalendarManager(getActivity());

		Collection<CalendarManager.CalendarInfo> accounts = calManager
				.getCalendars();

		final Vector<CalendarManager.CalendarInfo> accountsVector = new Vector<CalendarManager.CalendarInfo>();

		accountsVector.addAll(accounts);

		// One slot more than the calendar count because position 0 is "none"; with three calendars
		// the array has four entries and calendar k sits at position k + 1.
		String[] accountsArray = new String[accountsVector.size() + 1];
		accountsArray[0] = getString(R.string.accounts_none);

		int index = 1;

		try {
			for (CalendarManager.CalendarInfo account : accountsVector) {

				accountsArray[index] = account.getDisplayName();

				// If no calendar matches, selectedItem stays 0 and "none" is shown.
				if (account.getId() == CalendarManager.getCalendarId()) {
					selectedItem = index;
				}

				index++;
			}

		} catch (Exception e) {
			Log.d("ClickMe", "Problem fetching the users accounts");
		}

		accountSpinner
				.setAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_dropdown_item,
						accountsArray));

		final ReminderDbManager settings = new ReminderDbManager(getActivity());

		accountSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Positions are shifted by one against accountsVector: position 2 reads
						// element 1, and position 0 stores id 0.
						if (position >= 1) {
							long calendarId = accountsVector.get(position - 1)
									.getId();

							settings.setCalendarId(calendarId);
						} else {
							// User selected none so calendar ID is zero/off.
							settings.setCalendarId(0);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});

		// Done after the listener is set, so the preselection is delivered to the listener and
		// saved again.
		accountSpinner.setSelection(selectedItem);
	}

	// this will copy the audio file from the uri location to the clickme
	// destination
	private void copyStream(FileInputStream in, File file) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read;

			// Copies in 1024-byte chunks until read returns -1 at end of stream; both streams are
			// closed only after the loop finishes without an exception.
			while ((read = in.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			output.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The page number travels in the arguments bundle rather than a constructor parameter, so the
	 * fragment can be recreated with the same page.
	 */
	public static TutorialFregment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt("ARG_PAGE", page);
		TutorialFregment fragment = new TutorialFregment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The first parameter is stored under the outgoing-call key and the second under the call-end
	 * key; callers pass (outgoing box, call-end box) in that order.
	 */
	private void saveCallPopupSettings(boolean isShowMissedCallEnd,
			boolean isShowPhoneCallEnd) {
		SharedPreferences SP = getActivity()
				.getSharedPreferences("co.telvanor.settings", 0);
		SharedPreferences.Editor editor = SP.edit();

		editor.putBoolean("co.telvanor.settins.isShowPopupUponCallEnd",
				isShowPhoneCallEnd);
		editor.putBoolean(
				"co.telvanor.settins.isShowPopupUponOutgoingCallEnd",
				isShowMissedCallEnd);

		// save current settings to preference manager
		editor.commit();

	}

	private void setupSoundSpinner(Spinner soundSpinner) {
		// Array positions are the stored sound ids: sound0 to sound10 are positions 0 to 10, the
		// customised entry is position 11 and sound100 is position 12.
		String[] soundsAdapter = {
				getString(R.string.sound0),

				getString(R.string.sound1),
				getString(R.string.sound2),
				getString(R.string.sound3),
				getString(R.string.sound4),
				getString(R.string.sound5),
				getString(R.string.sound6),
				getString(R.string.sound7),
				getString(R.string.sound8),
				getString(R.string.sound9),
				getString(R.string.sound10),

				getString(R.string.cuatomized_setting_string),

				getString(R.string.sound100) };

		ArrayAdapter adapter = new android.widget.ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, soundsAdapter);
		soundSpinner.setAdapter(adapter);

		soundSpinner.setAdapter(adapter);

		final ReminderDbManager settings = new ReminderDbManager(getActivity());

		// The stored sound id is cast to int and used directly as the spinner position.
		soundSpinner.setSelection((int) settings.getSoundId());

		// A one-element array so the anonymous listener can change it; it swallows the first
		// selection event, which reports the restored stored choice rather than a user action.
		final boolean[] skipFirst = new boolean[] { true };

		soundSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Only a real user choice of the customised entry opens the picker; the
						// choice is saved before the picked file arrives in onActivityResult.
						if (position == 11 && !skipFirst[0]) {

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("audio/mpeg");

							startActivityForResult(
									Intent.createChooser(intent, "SELECT SOUND"),
									requestCode);

							customSoundButton.setVisibility(View.VISIBLE);

							settings.setSoundId(position);
						} else if (position == 11 && skipFirst[0]) {
							customSoundButton.setVisibility(View.VISIBLE);
							skipFirst[0] = false;

						}

						else {

							// For a normal sound after the first event, the button is hidden and
							// the position saved as the sound id; the first event only clears the
							// flag.
							if (!skipFirst[0]) {
								customSoundButton.setVisibility(View.GONE);
								settings.setSoundId(position);
							} else {
								skipFirst[0] = false;

							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}

				});

		// Lets the user pick a different custom file without leaving and reselecting the
		// customised entry.
		customSoundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/mpeg");
				startActivityForResult(
						Intent.createChooser(intent, "SELECT SOUND"), requestCode);

			}
		});

		// Restores the stored selection again after the listener is attached.
		soundSpinner.setSelection((int) settings.getSoundId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Mode 0 is Context.MODE_PRIVATE; this is the same store that saveCallPopupSettings and
		// the popup-timer watcher write.
		SharedPreferences SP = getActivity()
				.getSharedPreferences("co.telvanor.settings", 0);
		soundSettings = new ReminderDbManager(getActivity());

		// set if the user is in israel or not.
		TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		// A network country code of "il" selects the first page sequence; every other code,
		// including an empty one, selects the second.
		boolean isInAsrael = tMgr.getNetworkCountryIso().equals("il");
		int isIsrael = isInAsrael ? 1 : 0;

		// Read once per view creation; it changes only what page 1 of the "il" sequence shows.
		boolean applicationUpgradedToMagic = SP
				.getBoolean(
						"co.telvanor.setting.applicationUpgradedToMagic",
						false);

		View rootView = null;

		// Page -1 matches no branch below, so this intro layout is what gets returned in either
		// sequence.
		if (pageIndex == -1) {
			rootView = inflater.inflate(R.layout.tutorial_screen_0,
					container, false);
		}

		// Users in Israel get the "magic" tutorial pages.
		if (isIsrael != 0) {

			if (pageIndex == 1) {
				// When the upgrade flag is set, page 1 shows the intro layout once and clears the
				// flag, so the next creation of page 1 shows the magic page.
				if (applicationUpgradedToMagic) {
					rootView = inflater.inflate(
							R.layout.tutorial_screen_0, container, false);

					SP.edit()
							.putBoolean(
									"co.telvanor.setting.applicationUpgradedToMagic",
									false).commit();

					// Both page-1 layouts need a watch_tutorial image button, as each branch
					// attaches the same view-intent listener to it.
					ImageButton open_search_tutorial = (ImageButton) rootView
							.findViewById(R.id.watch_tutorial);
					open_search_tutorial
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://www.youtube.com/watch?v=uLDtln_5gEg&t"));
									startActivity(browserIntent);
								}
							});

				} else {

					rootView = inflater.inflate(
							R.layout.tutorial_screen_1_magic, container, false);

					ImageButton open_search_tutorial = (ImageButton) rootView
							.findViewById(R.id.watch_tutorial);
					open_search_tutorial
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://www.youtube.com/watch?v=uLDtln_5gEg&t"));
									startActivity(browserIntent);
								}
							});
				}
			} else if (pageIndex == 2) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_2_magic, container, false);
			} else if (pageIndex == 3) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_2, container, false);

				((ImageView) rootView.findViewById(R.id.open_record))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								((ReminderTimeSelectionActivity) getActivity())
										.onAddAudioClick(null);
							}
						});

			} else if (pageIndex == 4) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_3, container, false);

				// Each edit is copied into the activity's reminderTextView after the change
				// completes, keeping the activity's reminder text equal to this field.
				TextView textView = (TextView) rootView
						.findViewById(R.id.text_reminder);
				textView.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

						((ReminderTimeSelectionActivity) getActivity()).reminderTextView
								.setText(s);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}
				});

			} else if (pageIndex == 5) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_4, container, false);

				// Each value is milliseconds built from minutes: 10 * 60 * 1000 is 600000 ms, ten
				// minutes; the largest, 12960 * 60 * 1000, is 777600000 and still fits an int.
				intervalsByButtonId.put(R.id.button1x1, new TimeOptions(
						10 * 60 * 1000, 5 * 60 * 1000, 30 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x1, new TimeOptions(
						30 * 60 * 1000, 10 * 60 * 1000, 60 * 60 * 1000));
				intervalsByButtonId.put(R.id.button4x1, new TimeOptions(
						120 * 60 * 1000, 60 * 60 * 1000, 240 * 60 * 1000));
				intervalsByButtonId.put(R.id.button1x2, new TimeOptions(
						180 * 60 * 1000, 120 * 60 * 1000, 480 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x2, new TimeOptions(
						360 * 60 * 1000, 240 * 60 * 1000, 900 * 60 * 1000));
				intervalsByButtonId.put(R.id.button3x2, new TimeOptions(
						720 * 60 * 1000, 480 * 60 * 1000, 1440 * 60 * 1000));
				intervalsByButtonId.put(R.id.button4x2, new TimeOptions(
						1440 * 60 * 1000, 900 * 60 * 1000, 2880 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x3, new TimeOptions(
						4320 * 60 * 1000, 2880 * 60 * 1000 + 1, 5760 * 60 * 1000));
				intervalsByButtonId.put(R.id.button3x3, new TimeOptions(
						10080 * 60 * 1000, 7200 * 60 * 1000, 12960 * 60 * 1000));

				// Must run after the map is filled and the layout inflated, because it looks up
				// each mapped id in rootView.
				setTimeLabels(rootView);

			} else if (pageIndex == 6) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_5, container, false);

				Button continue_tutorial = (Button) rootView
						.findViewById(R.id.button_continue_tutorial);

				Button finish_tutorial = (Button) rootView
						.findViewById(R.id.button_finish_tutorial);

			} else if (pageIndex == 7) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_6_magic, container, false);
			} else if (pageIndex == 8) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_7, container, false);
				// Asks the activity to draw slot button3x1 in its selected style, showing a sample
				// choice on this page.
				Button slot13 = (Button) rootView.findViewById(R.id.button3x1);
				((ReminderTimeSelectionActivity) getActivity()).styleButton(slot13, true);
				SeekBar seek_bar = (SeekBar) rootView
						.findViewById(R.id.time_seekBar);
				seek_bar.setOnTouchListener(new OnTouchListener() {
					// Consume all touches so the user cannot move the seek bar.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

			} else if (pageIndex == 9) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_8, container, false);

			} else if (pageIndex == 10) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_9, container, false);

				Spinner emailSpinner = (Spinner) rootView
						.findViewById(R.id.settings_email_accounts_spinner);

				Spinner soundSpinner = (Spinner) rootView
						.findViewById(R.id.settings_change_sound_spinner);

				customSoundButton = (Button) rootView
						.findViewById(R.id.settings_select_custom_sound);

				// customSoundButton is assigned above first because setupSoundSpinner attaches its
				// listener and toggles its visibility.
				populateAccountSpinner(emailSpinner);

				setupSoundSpinner(soundSpinner);

			}

			else if (pageIndex == 11) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_10, container, false);

				final CheckBox isShowPopupOnCallEndCB = (CheckBox) rootView
						.findViewById(R.id.settings_popup_on_call_end);

				final CheckBox isShowPopupOnOutgoingCallEndCB = (CheckBox) rootView
						.findViewById(R.id.settings_popup_on_outgoing_call_end);

				final CheckBox isShowPopupOnAllCallsEndCB = (CheckBox) rootView
						.findViewById(R.id.settings_popup_on_all_calls_end);

				// get old settings and values or make the default.
				boolean tmpIsShowPopupUponCallEnd = SP.getBoolean(
						"co.telvanor.settins.isShowPopupUponCallEnd", true);

				boolean tmpIsShowPopupUponOutgoingCallEnd = SP.getBoolean(
						"co.telvanor.settins.isShowPopupUponOutgoingCallEnd",
						true);

				// write the values to the check boxes
				isShowPopupOnCallEndCB.setChecked(tmpIsShowPopupUponCallEnd);
				isShowPopupOnOutgoingCallEndCB
						.setChecked(tmpIsShowPopupUponOutgoingCallEnd);

				// The "all calls" box starts checked only when both stored values are true;
				// otherwise it keeps the layout's initial state.
				if (tmpIsShowPopupUponCallEnd
						&& tmpIsShowPopupUponOutgoingCallEnd) {
					isShowPopupOnAllCallsEndCB.setChecked(true);
				}

				isShowPopupOnCallEndCB
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// The "all calls" box follows this box and the outgoing box
								// together; both current states are then saved.
								if (isChecked && isShowPopupOnOutgoingCallEndCB.isChecked()) {
									isShowPopupOnAllCallsEndCB.setChecked(true);
								} else {
									isShowPopupOnAllCallsEndCB.setChecked(false);
								}

								saveCallPopupSettings(
										isShowPopupOnOutgoingCallEndCB.isChecked(),
										isChecked);
							}
						});

				isShowPopupOnOutgoingCallEndCB
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Mirror of the call-end listener, with the argument order
								// matching saveCallPopupSettings's parameters.
								if (isChecked && isShowPopupOnCallEndCB.isChecked()) {
									isShowPopupOnAllCallsEndCB.setChecked(true);
								} else {
									isShowPopupOnAllCallsEndCB.setChecked(false);
								}

								saveCallPopupSettings(
										isChecked,
										isShowPopupOnCallEndCB.isChecked());
							}
						});

				isShowPopupOnAllCallsEndCB
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Turning "all calls" on or off applies to both
								// popups. A change that only follows the two boxes (made by
								// their listeners above) leaves them and their settings as they are.
								if (isChecked != (isShowPopupOnCallEndCB.isChecked()
										&& isShowPopupOnOutgoingCallEndCB.isChecked())) {
									// Trace for checking "all" with both boxes clear: setting
									// call-end true makes its listener uncheck "all" because
									// outgoing is still false, then setting outgoing true makes
									// its listener recheck "all", and each nested call finds the
									// states equal and stops, ending with all three checked.
									isShowPopupOnCallEndCB.setChecked(isChecked);
									isShowPopupOnOutgoingCallEndCB.setChecked(isChecked);

									saveCallPopupSettings(isChecked, isChecked);
								}
							}
						});

				EditText periodEditText = (EditText) rootView
						.findViewById(R.id.settings_popup_time_edittext);

				// get old settings and values or make the default.
				long defaulPeriod = getActivity().getResources().getInteger(
						R.integer.default_popup_dismiss_min) * 1000L;

				// The timer is stored in milliseconds but shown in whole seconds: a stored 45000
				// appears as "45".
				periodEditText
						.setText(String.valueOf(SP.getLong(
								"co.telvanor.settins.popupTimer", defaulPeriod) / 1000));

				periodEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						String userInput = s.toString();

						// Empty text saves nothing, so clearing the field keeps the last stored
						// timer.
						if (userInput.length() > 0 && userInput != null
								&& !userInput.equals("")) {
							SharedPreferences SP = getActivity().getSharedPreferences(
									"co.telvanor.settings", 0);

							// to millis
							Long popupTimerMillis = Long.parseLong(s.toString()) * 1000;

							SP.edit()
									.putLong("co.telvanor.settins.popupTimer", popupTimerMillis)
									.commit();

						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

				});

			} else if (pageIndex == 12) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_12_magic, container, false);

			}

		}

		// This sequence lacks the magic pages, so the shared layouts sit one page earlier: the
		// sample reminder text is page 3 here against page 4 in the "il" sequence.
		if (isIsrael == 0) {
			if (pageIndex == 1) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_1, container, false);
			} else if (pageIndex == 2) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_2, container, false);

				((ImageView) rootView.findViewById(R.id.open_record))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								((ReminderTimeSelectionActivity) getActivity())
										.onAddAudioClick(null);
							}
						});

			} else if (pageIndex == 3) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_3, container, false);

				TextView textView = (TextView) rootView
						.findViewById(R.id.text_reminder);
				textView.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

						((ReminderTimeSelectionActivity) getActivity()).reminderTextView
								.setText(s);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}
				});

			} else if (pageIndex == 4) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_4, container, false);

				intervalsByButtonId.put(R.id.button1x1, new TimeOptions(
						10 * 60 * 1000, 5 * 60 * 1000, 30 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x1, new TimeOptions(
						30 * 60 * 1000, 10 * 60 * 1000, 60 * 60 * 1000));
				intervalsByButtonId.put(R.id.button4x1, new TimeOptions(
						120 * 60 * 1000, 60 * 60 * 1000, 240 * 60 * 1000));
				intervalsByButtonId.put(R.id.button1x2, new TimeOptions(
						180 * 60 * 1000, 120 * 60 * 1000, 480 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x2, new TimeOptions(
						360 * 60 * 1000, 240 * 60 * 1000, 900 * 60 * 1000));
				intervalsByButtonId.put(R.id.button3x2, new TimeOptions(
						720 * 60 * 1000, 480 * 60 * 1000, 1440 * 60 * 1000));
				intervalsByButtonId.put(R.id.button4x2, new TimeOptions(
						1440 * 60 * 1000, 900 * 60 * 1000, 2880 * 60 * 1000));
				intervalsByButtonId.put(R.id.button2x3, new TimeOptions(
						4320 * 60 * 1000, 2880 * 60 * 1000 + 1, 5760 * 60 * 1000));
				intervalsByButtonId.put(R.id.button3x3, new TimeOptions(
						10080 * 60 * 1000, 7200 * 60 * 1000, 12960 * 60 * 1000));

				setTimeLabels(rootView);

			} else if (pageIndex == 5) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_5, container, false);

				Button continue_tutorial = (Button) rootView
						.findViewById(R.id.button_continue_tutorial);

				Button finish_tutorial = (Button) rootView
						.findViewById(R.id.button_finish_tutorial);

			} else if (pageIndex == 6) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_6, container, false);
			} else if (pageIndex == 7) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_7, container, false);
				Button slot13 = (Button) rootView.findViewById(R.id.button3x1);
				((ReminderTimeSelectionActivity) getActivity()).styleButton(slot13, true);
				SeekBar seek_bar = (SeekBar) rootView
						.findViewById(R.id.time_seekBar);
				seek_bar.setOnTouchListener(new OnTouchListener() {
					// Consume all touches so the user cannot move the seek bar.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

			} else if (pageIndex == 8) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_8, container, false);

			} else if (pageIndex == 9) {
				rootView = inflater.inflate(
						R.layout.tutorial_screen_9, container, false);

				Spinner emailSpinner = (Spinner) rootView
						.findViewById(R.id.settings_email_accounts_spinner);

				Spinner soundSpinner = (Spinner) rootView
						.findViewById(R.id.settings_change_sound_spinner);

				customSoundButton = (Button) rootView
						.findViewById(R.id.settings_select_custom_sound);

				populateAccountSpinner(emailSpinner);

				setupSoundSpinner(soundSpinner);

			}

			else if (pageIndex == 10) {

				// Here the call-popup layout is inflated without the checkbox and timer listeners
				// set on the "il" page.
				rootView = inflater.inflate(
						R.layout.tutorial_screen_10, container, false);

			}

			else if (pageIndex == 11) {

				rootView = inflater.inflate(
						R.layout.tutorial_screen_12, container, false);

			}

		}

		// Null when pageIndex matches no branch in the chosen sequence.
		return rootView;
	}

	@Override

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker delivers null data, which this check passes over without saving
		// anything.
		if (requestCode == this.requestCode && data != null) {
			Uri selectedaudio = data.getData();

			saveSoundFromUri(selectedaudio);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, so pageIndex is set before any layout is chosen;
		// getArguments() is non-null only for instances made by newInstance.
		pageIndex = getArguments().getInt("ARG_PAGE");

	}

	/**
	 * For each mapped button, gets the label text from the activity's formatButtonLabel and, for
	 * mid-range times, splits it into two lines with the second line smaller and coloured.
	 */
	public void setTimeLabels(View rootView) {
		for (int buttonViewId : intervalsByButtonId.keySet()) {
			TimeOptions timeOption = intervalsByButtonId.get(buttonViewId);

			long triggerTimeMillis = timeOption.getOffsetMillis();

			View buttonOrView = rootView.findViewById(buttonViewId);

			// Non-text views and ids missing from this layout are skipped.
			if (buttonOrView instanceof TextView) {
				TextView buttonToModify = (TextView) buttonOrView;

				// Set the correct text and size of the message on the labels.
				String buttonText = ((ReminderTimeSelectionActivity) getActivity())
						.formatButtonLabel(triggerTimeMillis, false);

				// Bounds are exclusive: exactly 2 hours or exactly 2 days takes the plain-text
				// branch.
				if (triggerTimeMillis > 2 * DateUtils.HOUR_IN_MILLIS
						&& triggerTimeMillis < 2 * DateUtils.DAY_IN_MILLIS) {
					// Figure out the amount of hours part as it's the part we
					// only want
					// to show as big size. Assume this is 2nd line first word.
					int firstWordEndOfPosition = buttonText.indexOf('H');
					// The label is cut after its first 'H' and one more character is dropped; a
					// label such as "5H 30M" becomes "5H" and "30M", rejoined as "5H\n30M".
					String firstWord = buttonText.substring(0,
							firstWordEndOfPosition + 1);
					String remainingText = buttonText
							.substring(firstWordEndOfPosition + 2);
					Spannable formatedText = new SpannableString(firstWord
							+ "\n" + remainingText);

					formatedText.setSpan(new AbsoluteSizeSpan(15, true),
							firstWord.length() + 1, firstWord.length() + 1
									+ remainingText.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					formatedText.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.main_button_pressed)),
							firstWord.length() + 1,
							firstWord.length() + 1 + remainingText.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					((TextView) buttonOrView).setText(formatedText);
				} else {
					buttonToModify.setText(buttonText);

				}

			}
		}
	}

	@Override
	public void onDetach()
	{
		// Only the base behaviour runs; the fragment keeps no activity reference to release.
		super.onDetach();
	}
}
