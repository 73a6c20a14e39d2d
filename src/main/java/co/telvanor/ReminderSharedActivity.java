/*
 * Shows a reminder that arrives through an intent, either stored, scheduled or sent from a share,
 * and saves a shared one. onCreate loads the stored reminder by id or creates one, then overlays
 * any non-empty text, image, sender number and sender name from the extras. When the intent is
 * marked as sent from a share, saveSharedReminder stores the reminder at the given epoch. That
 * method rolls a past date forward by one repeat period, resolves the contact again, logs
 * analytics and inserts. setContactFromNumber fills the number, name and photo from a contact
 * lookup.
 */
package co.telvanor;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.PhoneUtils.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ReminderSharedActivity extends ReminderActivity {


	@Override
	protected boolean setContactFromNumber(String remoteAddress) {
		// Number, photo and name are cleared first, so no earlier contact survives a lookup on a
		// different or empty number.
		boolean hasNumber = true;
		
		reminder.setPhoneNumber(null);
		reminder.setUri(null);
		reminder.setDisplayName(null);		

		if (remoteAddress != null && remoteAddress.length() > 0) {
			reminder.setPhoneNumber(remoteAddress);
			
			Contact contactInfo = lookupContact(remoteAddress,false);
			// Without a named contact, the number itself becomes the display name.
			if (contactInfo!= null && contactInfo.name != null && contactInfo.name.length() > 0) {
				reminder.setDisplayName(contactInfo.name);
				if (contactInfo.photoUri != null) {
					reminder.setUri(contactInfo.photoUri);					
				}
			}
			else
				reminder.setDisplayName(remoteAddress);
		}
		else
		{
			hasNumber = false;
		}
		
		return hasNumber;
	}
	
	/**
	 * epoc is in milliseconds; a type of 0 or less keeps the reminder's current repeat type.
	 */
	private void saveSharedReminder(long epoc,int type) {
		DebugLog.log("saveSharedReminder");
		// An archived reminder comes back as active, and the update is logged.
		if (reminder.isArchived()) {
			AnalyticsHandler.getInstance().logEvent("reminder_updated", "", null);
			reminder.setArchived(false);
		}
		reminder.setDate(new Date(epoc));
		if (type > 0) {
			reminder.setType(type);
		}
		
		// Only one period is added: type 1 adds a day, 2 adds seven days and 3 adds a month. A
		// type 1 reminder dated yesterday at 08:00 moves to today at 08:00; any other type keeps
		// the past date.
		if (reminder.getDate().before(new Date())) {
			Calendar toDate = Calendar.getInstance();
			toDate.setTime(new Date(epoc));
			switch (reminder.getType()) {
			case 1:
				toDate.add(Calendar.DAY_OF_MONTH, 1);
				reminder.setDate(toDate.getTime());
				break;
			case 2:
				toDate.add(Calendar.DAY_OF_MONTH, 7);
				reminder.setDate(toDate.getTime());
				break;				
			case 3:
				// Calendar clamps the day, so January 31 plus one month becomes the last day of
				// February.
				toDate.add(Calendar.MONTH, 1);
				reminder.setDate(toDate.getTime());
				break;
			default:
				break;
			}
		}
		
		// The contact is resolved again from the stored number, so the name and photo match it
		// before the save.
		setContactFromNumber(reminder.getPhoneNumber());
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("has_Contact", reminder.hasPhoneNumber() ? "YES" : "NO");
		props.put("has_Audio", reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0 ? "YES" : "NO");
		props.put("has_Image", reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0 ? "YES" : "NO");
		props.put("has_Text", reminder.getFreeText() != null && reminder.getFreeText().length() > 0 ? "YES" : "NO");
		// Logged as whole minutes since the epoch; an epoc of 120000 becomes "2 min".
		props.put("time", String.valueOf(epoc / (60 * 1000)) + " min");
		AnalyticsHandler.getInstance().logEvent("event_schedule", null, props);
		insertReminder(reminder);
		updateStatusNotification();
	}	
	
/* (non-Javadoc)
 	* @see android.app.Activity#onCreate(android.os.Bundle)
 	*/
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			DebugLog.log("SAM ReminderSharedActivity onCreate()");
			// The screen turns on while this activity is shown.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			// An id of 0 means no stored reminder, and a new one is created. An id whose reminder
			// is gone gives null, which gets no extras and finishes the activity below.
			long reminderId = getIntent().getLongExtra("reminder_id", 0);
			isScheduled = getIntent().getBooleanExtra("is_scheduled", false);
			isSentFromShare = getIntent().getBooleanExtra("is_sent_from_share", false);
			String freeText = getIntent().getStringExtra("free_text");
			String localImageURL = getIntent().getStringExtra("local_image_url");
			String origUserPhoneNum = getIntent().getStringExtra("share_origin_user");
			String origUserUserName = getIntent().getStringExtra("share_origin_user_name");
			String reminderDate = getIntent().getStringExtra("share_set_date");

			if (reminderId != 0)
				reminder = reminderStore.getReminder(reminderId);
			else {
				reminder = new Reminder();
			}

			// Extras only override when present and non-empty, so a stored reminder keeps its own
			// values otherwise.
			if(reminder != null && freeText != null && !freeText.equals(""))
			{
				Log.d("CM", "Got Free text: " + freeText);
				reminder.setFreeText(freeText);
			}

			if(reminder != null && localImageURL != null && !localImageURL.equals(""))
			{
				Log.d("CM", "Got localImageURL: " + localImageURL);
				reminder.setImageUrl(localImageURL);
			}


			if(reminder != null && origUserPhoneNum != null && !origUserPhoneNum.equals(""))
			{
				Log.d("CM", "Got origUserPhoneNum: " + origUserPhoneNum);

				reminder.setPhoneNumber(origUserPhoneNum);
			}

			if(reminder != null && origUserUserName != null && !origUserUserName.equals(""))
			{
				Log.d("CM", "Got origUserUserName: " + origUserUserName);
				reminder.setDisplayName(origUserUserName);
			}

			// The date is only logged here; saveSharedReminder parses it as a decimal millisecond
			// epoch.
			if(reminderDate != null && !reminderDate.equals(""))
			{
				Log.d("CM", "Got reminderDate: " + reminderDate +  " So setting reminder!");
			}

			// A share also needs share_set_date to hold a decimal number, since it is parsed with
			// Long.parseLong.
			if (reminder != null && isSentFromShare)
			{
				saveSharedReminder(Long.parseLong(reminderDate),0);
			}

			if (reminder != null) {
				// The notified flag follows is_scheduled.
				reminder.setNotified(isScheduled);
				setContentViewLocal();
				audioIndicator = (ImageView) findViewById(R.id.audio_indicator);
				cameraIndicator = (ImageView) findViewById(R.id.camera_indicator);
				recordDisplayImage = (ImageView) findViewById(R.id.record_display_image);
				// Views are bound only after setContentViewLocal has inflated the layout.
				hideEmptyIndicators();
			} else {
				finish();
				Log.e("ClickMeBaseActivity", "Reminder is null. mReminder id = " + reminderId);
			}
		}

	/* (non-Javadoc)
 	* @see co.telvanor.ReminderActivity#setContentViewLocal()
 	* overrides the base class method
 	*/
	@Override
	protected void setContentViewLocal() {
		// Replaces the base class's content view with the reminder layout and binds the contact
		// and text views.
		DebugLog.log("SAM setContentViewLocal()");
		setContentView(R.layout.activity_reminder);
		contactInfoName = (TextView) findViewById(R.id.contact_info_name);
		contactInfoPhoneNumber = (TextView) findViewById(R.id.contact_info_phonenumber_textview);
		reminderFreeText = (TextView) findViewById(R.id.reminder_freetext);
		// Lets long free text scroll inside its view.
		reminderFreeText.setMovementMethod(new ScrollingMovementMethod());

		// The window background is fully transparent.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}



}
