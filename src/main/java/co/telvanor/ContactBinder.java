/*
 * Binds a loaded contact and the activity's reminder into the card's views on the UI thread. run
 * first registers a LayoutHeightUpdater on the window's root view, so the sizing pass in
 * fitCardToContent runs only after the texts and visibilities set here have gone through layout.
 * It then fills or hides the contact header, chooses the number line, and shows or hides the free
 * text, image, voice and recurrence sections. It also sets contactInfoMissing, which that later
 * sizing pass reads; all shared state lives in the loader and its activity.
 */
package co.telvanor;

import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

class ContactBinder implements Runnable {
	final ContactLoader loader;

	ContactBinder(ContactLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		String freeText = loader.activity.reminder.getFreeText();
		

		View decorView = loader.activity.getWindow().getDecorView();
		View rootView = decorView.getRootView();
		// The listener is added before any view changes below, but it runs on the next global
		// layout, so it still sees the final state this method leaves.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new LayoutHeightUpdater(this, rootView));

		// INVISIBLE keeps the space for now. fitCardToContent sets GONE once it has measured
		// the other sections.
		if (((loader.activity.reminder.getFreeText() == null
                || loader.activity.reminder.getFreeText().length() == 0)
                && (loader.activity.reminder.getImageUrl() == null
                || loader.activity.reminder.getImageUrl().length() == 0))
                && (
                (loader.activity.reminder.getVoiceUrl() == null
                        || loader.activity.reminder.getVoiceUrl().length() == 0)
        ))
			loader.activity.findViewById(R.id.reminder_content_layout).setVisibility(View.INVISIBLE);    
		
		if (loader.contactInfo != null && loader.contactInfo.name != null
				&& loader.contactInfo.name.length() > 0) {
			loader.activity.contactInfoName.setText(loader.contactInfo.name);
		} else {
			// Set before the layout callback so fitCardToContent sizes the card without the
			// header.
			loader.activity.contactInfoMissing = true;
            loader.activity.headerSectionLayout.setVisibility(View.GONE);
            loader.activity.backgroundLayout.setBackgroundResource(R.drawable.bg_reminder);
            loader.activity.recordDisplayImage.setVisibility(View.GONE);
            loader.activity.contactInfoName.setVisibility(View.GONE);
 		}

            // With no contact or no photo Uri nothing is registered, so the image view keeps what
            // its layout gives it; the photo itself is set in a layout callback rather than here.
            Uri photoUri = loader.contactInfo != null ? loader.contactInfo.photoUri : null;
            if (photoUri != null) {
                ViewTreeObserverHolder.add(loader.activity.recordDisplayImage, new PhotoLoader(this, photoUri));
            }


		// The number line shows the lookup key only when it adds something to the name; otherwise
		// it is cleared, so text from an earlier binding of the same views does not remain.
		if (lookupKeyDiffers()) {
			loader.activity.contactInfoPhoneNumber.setText(loader.lookupKey);
		} else {
			loader.activity.contactInfoPhoneNumber.setText("");
		}

		// Only null hides the text view; an empty string leaves it visible and blank. INVISIBLE
		// keeps the row's space for the measurements taken in fitCardToContent.
		if (freeText != null) {
            loader.activity.reminderFreeText.setVisibility(View.VISIBLE);

			loader.activity.reminderFreeText
			.setText(freeText);
		}
		else {
            loader.activity.reminderFreeText.setText("");
            loader.activity.reminderFreeText.setVisibility(View.INVISIBLE);
		}

		if (loader.activity.reminder.getImageUrl() != null) {

			Uri.parse(loader.activity.reminder.getImageUrl());
			
		} else {
            loader.activity.imageDisplay.setVisibility(View.INVISIBLE);
		}
        // With a null voice URL the container is left in whatever state the layout or an earlier
        // binding gave it.
        if(loader.activity.reminder.getVoiceUrl()!=null){

            loader.activity.playingFragmentContainer.setVisibility(View.VISIBLE);

        }

        // Any positive type shows the recurrence row. Types 1 to 3 also get an icon and a
        // formatted date, while other positive values show the row with neither set here.
        if(loader.activity.reminder.getType()>0) {
            loader.activity.recurrenceIndicationLayout.setVisibility(View.VISIBLE);
            if (loader.activity.contactInfoMissing)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loader.activity.recurrenceIndicationLayout.getLayoutParams();
                // Without the contact header, the recurrence row is centered.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                loader.activity.recurrenceIndicationLayout.setLayoutParams(params);
            }

            switch (loader.activity.reminder.getType())
            {
                case 1:
                    loader.activity.recurrenceIndicationImage.setImageResource(R.drawable.daily_hollow_perpule);
                    loader.activity.formatRecurrenceDate(loader.activity.reminder.getDate(), loader.activity.recurrenceIndicationText);
                    break;
                case 2:
                    loader.activity.recurrenceIndicationImage.setImageResource(R.drawable.weekly_hollow_perpule);
                    loader.activity.formatRecurrenceDate(loader.activity.reminder.getDate(), loader.activity.recurrenceIndicationText);
                    break;
                case 3:
                    loader.activity.recurrenceIndicationImage.setImageResource(R.drawable.monthly_hollow_perpule);
                    loader.activity.formatRecurrenceDate(loader.activity.reminder.getDate(), loader.activity.recurrenceIndicationText);
                    break;
            }
        }
        else {
            loader.activity.recurrenceIndicationLayout.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * True when a non-empty key exists and either no contact matched or the contact's name differs
	 * from it. For example, a key of +15550100 with no matching contact gives true, so the number
	 * is shown; a contact whose name is that same string gives false.
	 */
	private boolean lookupKeyDiffers() {
		return loader.lookupKey != null && loader.lookupKey.length() > 0
				&& (loader.contactInfo == null || !loader.lookupKey
						.equals(loader.contactInfo.name));
	}
}
