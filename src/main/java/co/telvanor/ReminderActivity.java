/*
 * Activity that presents one reminder as a card. onStart and onNewIntent start a ContactLoader,
 * whose ContactBinder fills the views on the UI thread and registers a layout listener; after that
 * layout the listener calls fitCardToContent. fitCardToContent measures the sections and sets the
 * card height from which of free text, image and voice the reminder carries. A static instance
 * pointer keeps only the newest started card on screen. Slide-button ids dispatch to call,
 * message, reject and snooze handlers, each of which cancels the notification and finishes, and to
 * startEditing and onCancelClick.
 */
package co.telvanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telvanor.Views.ReminderButtonsDialerView;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.utils.DebugLog;
import co.telvanor.utils.SoundUtils;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.ui.SlideButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one reminder as a card whose height is fitted to its content. The sizing happens in
 * fitCardToContent after the first layout pass, once ContactBinder has bound the data.
 */
public class ReminderActivity extends ReminderBaseActivity {
    /**
     * These views are package-private because ContactBinder and the layout callbacks write to them
     * directly from outside this class.
     */
    TextView contactInfoName;
    TextView contactInfoPhoneNumber;
    TextView reminderFreeText;
    ImageView imageDisplay;
    /**
     * Its height is the footer height used by fitCardToContent, except on share screens, where
     * shareButtonsLayout's height is used instead.
     */
    private ReminderButtonsDialerView buttonsDialerView2;
    private LinearLayout shareButtonsLayout;

    /**
     * Measured in fitCardToContent as the free-text section's height, and hidden there when the
     * reminder has no text, image or voice.
     */
    private LinearLayout reminderContentLayout;
    private FrameLayout bottomButtonLayout;


    FrameLayout playingFragmentContainer;
    LinearLayout recurrenceIndicationLayout;
    LinearLayout headerSectionLayout;
    LinearLayout backgroundLayout;
    /**
     * Hidden by fitCardToContent when there is no contact name and no header item, so the card has
     * no empty header row.
     */
    RelativeLayout contactAndRecurringHeader;
    
    ImageView recurrenceIndicationImage;
    TextView recurrenceIndicationText;
    /**
     * ContactBinder sets this to true when the contact has no name. fitCardToContent reads it,
     * so it must be set before the layout callback fires.
     */
    Boolean contactInfoMissing = false;

    /**
     * Points at the card most recently started; onStart finishes any previous card before
     * replacing the pointer.
     */
    public static ReminderActivity instance = null;

    /**
     * Finishes the card when a broadcast with the action closeActivity arrives. It is registered
     * in onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	dismissAndFinish();
        }
    };


	/**
	 * Locale used by formatRecurrenceDate, so weekday and month names follow the device
	 * configuration.
	 */
	private Locale getCurrentLocale() {
		Configuration config = getResources().getConfiguration();
		return config.locale;
	}
	
	/**
	 * Returns the full display height in pixels, using getSize above Honeycomb and the older
	 * getHeight call below it. fitCardToContent uses it as the card height in the cases that fill
	 * or clamp to the screen.
	 */
	public static int getScreenHeight(Context context) {
	    Display display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    int height;
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
	        Point size = new Point();
	        display.getSize(size);
	        height = size.y;
	    } else {
	        height = display.getHeight();  // deprecated
	    }
	    return height;
	}
	
	

	
	/**
	 * Writes the date into the given view with a pattern chosen by the activity's reminder type,
	 * not by anything in the date argument. Types 1 and 2 put the short weekday before the time
	 * pattern, type 3 puts month and day there, and any other type writes an empty string. For
	 * example, a type 3 reminder with a time pattern of HH:mm shows Mar 5,14:30.
	 */
	void formatRecurrenceDate(Date date, TextView textView)
	{		
		String formattedDateString = "";
        switch (reminder.getType()) {
        case 1:
        	SimpleDateFormat dailyFormatter = new SimpleDateFormat("E," + getTimeFormatPattern(this), getCurrentLocale());
			formattedDateString = dailyFormatter.format(date);
			break;
        case 2:
        	SimpleDateFormat weeklyFormatter = new SimpleDateFormat("E," + getTimeFormatPattern(this), getCurrentLocale());
        	formattedDateString = weeklyFormatter.format(date);
        	break;
        	
        case 3:
        	SimpleDateFormat formatter = new SimpleDateFormat("MMM d," + getTimeFormatPattern(this), getCurrentLocale());
        	formattedDateString = formatter.format(date);
			break;    
		}
        textView.setText(formattedDateString);
	}
	
	void fitCardToContent(ReminderDbManager.Reminder mRem) {
		    	  
    	// Called from LayoutHeightUpdater after a layout pass, so the getHeight calls here return
    	// measured sizes. It derives the height of the card's fixed parts, then tests seven
    	// independent conditions on which of free text, image URL and voice URL are present. Each
    	// condition that holds overwrites layout params, so when two hold, the later one's heights
    	// win.
    	int screenH = getScreenHeight(this);

    	boolean recurrencePresent = false;
    	if (mRem.getType() > 0) {
    		recurrencePresent = true;
    	}
    	boolean importantPresent = false;
    	if (mRem.isImportant()) {
    		importantPresent = true;
		}
    	
    	// An important flag counts as a header item just like recurrence, so either one keeps the
    	// header row when there is no contact.
    	if(importantPresent)
    		recurrencePresent = true;    	
    	
    	
    	//we calculate the overall height occupied by different elements.
    	int topSectionHeightWithoutImages = headerSectionLayout.getHeight();
    	int freeTextHeight = reminderContentLayout.getHeight();
    	int bottomSectionHeight = bottomButtonLayout.getHeight();
    	// On share screens the share buttons take the dialer's place as the footer.
    	int dailerHeight = buttonsDialerView2.getHeight(); 
    	if(isSentFromShare)
    		dailerHeight = shareButtonsLayout.getHeight();
    	// The recurrence row is counted with 10 dp of spacing; at density 3 that adds 30 px.
    	int recurrenceHeight = recurrenceIndicationLayout.getHeight()+ dpToPx(10);
    	int marginHeights = dpToPx(60) ;
    	int completeHeight = 0;
    	// completeHeight is the space taken by everything except the variable content. Without a
    	// contact name only the footer and margins count; otherwise the header, bottom buttons,
    	// margins and recurrence row do. For example, a 300 px header, 250 px buttons, 180 px
    	// margins and a 90 px row give 820 px.
    	if(contactInfoMissing){ //if contact info missing
    		completeHeight = dailerHeight + marginHeights;
    		if(isSentFromShare) //if screen is share reminder
    			completeHeight = shareButtonsLayout.getHeight() + marginHeights;
    	}
    	else{//contact info and recurring parts are present.
    	 completeHeight = topSectionHeightWithoutImages + 
    			bottomSectionHeight + marginHeights + recurrenceHeight;
    	}
    	
    	// Without the contact header, the important indicator is moved in by 10 dp from the left
    	// and 12 dp from the top; requestLayout makes the new margins apply.
    	if(contactInfoMissing){
    		 ViewGroup.MarginLayoutParams mlpIconLayout = (ViewGroup.MarginLayoutParams)  importantIndicator.getLayoutParams();
			 mlpIconLayout.setMargins(dpToPx(10), dpToPx(12), 0, 0);
			 importantIndicator.requestLayout();
		}
    	
    	//we consider different cases here.
    	
        //Case A: no free text, image or audio.
    	if(((mRem.getFreeText() == null || mRem.getFreeText().length() == 0)
                && (mRem.getImageUrl() == null || mRem.getImageUrl().length() == 0))
                && (
                (mRem.getVoiceUrl() == null || mRem.getVoiceUrl().length() == 0)
        )){
    		// Case A treats null and empty strings alike, while the later cases test only for
    		// null, so an empty image or voice URL counts as present in them.
    		reminderContentLayout.setVisibility(View.GONE); //hide the free text section.
    		if(contactInfoMissing){
    			// With no contact but a header item, the card is the bottom section, the
    			// recurrence row and 15 dp. With neither, the header row is removed and the card
    			// is just the bottom section.
    			if(recurrencePresent)//a recurrence or an important indicator present.
    				backgroundLayout.getLayoutParams().height = bottomSectionHeight + recurrenceHeight + dpToPx(15);
    			else {
    				contactAndRecurringHeader.setVisibility(View.GONE);
    				backgroundLayout.getLayoutParams().height = bottomSectionHeight;
    			}
    			
    		}else//simplest case, all parts present.
    			backgroundLayout.getLayoutParams().height = contactAndRecurringHeader.getHeight() + topSectionHeightWithoutImages + bottomSectionHeight;
    	}

    	
    	//Case B: free text only.
        if(((mRem.getFreeText() != null && mRem.getFreeText().length() > 0)
                && (mRem.getImageUrl() == null))
                && (
                (mRem.getVoiceUrl() == null)
        )){

            // Case B sizes the content area to the text's measured height, so the text takes no
            // fixed space.
            int freeTextContentHeight = reminderFreeText.getHeight();
        	freeTextContentHeight = reminderFreeText.getHeight(); //no fixed area for free text content.
        	reminderContentLayout.getLayoutParams().height = freeTextContentHeight ;
            // freeTextHeight is the section height measured before this resize. For example, a
            // 1920 px screen with completeHeight 820 and a 1200 px text section gives 2020, so the
            // card is clamped to the screen height instead of growing past it.
            if(screenH < (completeHeight + freeTextHeight)){//height > screen height
            	backgroundLayout.getLayoutParams().height = screenH;
            }
            else{//free text fits in given space
            	//we are dealing with one section, so arrange accordingly
            	if(!recurrencePresent && contactInfoMissing)//remove header section.
            		contactAndRecurringHeader.setVisibility(View.GONE);
            	// Without a contact, the card is text plus footer plus padding: 20 dp with no
            	// header item, or 60 dp with one. In the second case the header row is set to the
            	// recurrence row's height plus 25 dp. The text is then limited to ten lines.
            	if(contactInfoMissing){
            		//no header and no recurrence/important present.
            		if(!recurrencePresent){
            			contactAndRecurringHeader.setVisibility(View.GONE);
                    	backgroundLayout.getLayoutParams().height = reminderFreeText.getHeight() +  dailerHeight +  dpToPx(20);
            		}
            		else{
            			//header present, no contact info.
            		contactAndRecurringHeader.getLayoutParams().height = recurrenceIndicationLayout.getHeight() + dpToPx(25);
            		backgroundLayout.getLayoutParams().height = reminderFreeText.getHeight() + dailerHeight + dpToPx(60);
            		}
                	reminderFreeText.setMaxLines(10);
            	}
            	else{
                	// With a contact, the card stacks the text, the contact header section, the
                	// footer, 20 dp and the header row, and the text is centered vertically.
                	backgroundLayout.getLayoutParams().height = reminderFreeText.getHeight() 
                			+ headerSectionLayout.getHeight() +  dailerHeight + dpToPx(20) + 
                			contactAndRecurringHeader.getHeight();
                	reminderFreeText.setGravity(Gravity.CENTER_VERTICAL);
            	}


            }
            // A single line is centered both ways; this runs whether or not the card was clamped
            // to the screen.
            if(reminderFreeText.getLineCount() == 1){
            	reminderFreeText.setGravity(Gravity.CENTER);
            }

    	}
        
        

        	
     //Case C: Free text and image url present.
        if((mRem.getFreeText() != null && (mRem.getImageUrl() != null))
                && (
                (mRem.getVoiceUrl() == null)
        )){
        	
        	// Case C starts the card at full screen height; the landscape branches below may
        	// replace that with a height derived from the bitmap.
        	this.backgroundLayout.getLayoutParams().height = screenH;
        	if(contactInfoMissing)
        		reminderFreeText.setMaxLines(5);
        	else
        		reminderFreeText.setMaxLines(2);
        	int reminderFreeTextHeight = reminderFreeText.getHeight();
        	// The image takes whatever height remains after the fixed parts and the text, for
        	// example 1920 − 820 − 120 = 700 px.
        	imageDisplay.getLayoutParams().height= screenH - completeHeight - reminderFreeTextHeight;
        	imageDisplay.setVisibility(View.VISIBLE);
        	Bitmap bitmap;
            // The bitmap is decoded, rotated and normalized synchronously on the UI thread. With a
            // null result the image view stays visible and this code sets no bitmap.
            bitmap = decodeRotatedBitmap(mRem.getImageUrl());
            if(bitmap != null){
            	imageDisplay.setImageBitmap(bitmap);
            	// With a contact, a landscape image resizes the card to the bitmap height plus
            	// buttons, header section, margins and 60 dp. Since decodeRotatedBitmap scales
            	// landscape images to 512 wide, a 4:3 photo contributes 384 px.
            	if(!contactInfoMissing){
            	if(bitmap.getHeight() < bitmap.getWidth()){
            		//landscape image: width greater than height.
            		imageDisplay.setAdjustViewBounds(true);
            		int alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
            				headerSectionLayout.getHeight() + marginHeights + dpToPx(60);
            		backgroundLayout.getLayoutParams().height = alternateTallerHeight;
            		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            	}
            	else{ //if portrait image with height greater than width.
            		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            	}
            	}
            	else{
                	// Without a contact, the landscape height leaves out the header section; for
                	// any decoded bitmap the width is then set to wrap content.
                	if(bitmap.getHeight() < bitmap.getWidth()){
                		//landscape image: width greater than height.
                		imageDisplay.setAdjustViewBounds(true);
                		int alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
                				marginHeights + dpToPx(60);
                		backgroundLayout.getLayoutParams().height = alternateTallerHeight;
                		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                	}
            		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            	}
            }
            if(reminderFreeText.getLineCount() == 1){
            	reminderFreeText.setGravity(Gravity.CENTER);
            }
        }
     
        
    	//Case D: Free text, image and audio present.
        if((mRem.getFreeText() != null && (mRem.getImageUrl() != null)
                && (
                (mRem.getVoiceUrl() != null)
        ))){
        	// Case D prepares the audio player and never uses the full screen height. The card
        	// height is set only when a bitmap decodes, as the bitmap plus buttons, text, margins,
        	// 70 dp and the header section.
        	this.setupPlayingFragment();

        	imageDisplay.setVisibility(View.VISIBLE);
        	Bitmap bitmap;
            bitmap = decodeRotatedBitmap(mRem.getImageUrl());
            if(bitmap != null){
            	imageDisplay.setImageBitmap(bitmap);
            	
            	if(bitmap.getHeight() < bitmap.getWidth() && contactInfoMissing){
            		//landscape image: width greater than height.
            		imageDisplay.setAdjustViewBounds(true);
            		
        			int alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
    	               reminderFreeText.getHeight()+marginHeights + dpToPx(70) + 
    	           headerSectionLayout.getHeight();
            		backgroundLayout.getLayoutParams().height = alternateTallerHeight;
            	}
            	else{
    			int alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
			               reminderFreeText.getHeight()+marginHeights + dpToPx(70) + 
			           headerSectionLayout.getHeight();
            		backgroundLayout.getLayoutParams().height = alternateTallerHeight;
            	}
            }
            // The two-line limit is applied after the card height above was computed from the
            // text's current measured height.
            reminderFreeText.setMaxLines(2);
            if(reminderFreeText.getLineCount() == 1){
            	reminderFreeText.setGravity(Gravity.CENTER);
            }
        	imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            
        }
        
    	
        //Case E: Free text and audio present.
        if((mRem.getFreeText() != null && (mRem.getImageUrl() == null)
                && (
                (mRem.getVoiceUrl() != null)
        ))){
           // Case E sets the card to full screen height. Case G below has the same condition and
           // runs afterward, so its height replaces this one.
           backgroundLayout.getLayoutParams().height = screenH;
            if(reminderFreeText.getLineCount() == 1){
            	reminderFreeText.setGravity(Gravity.CENTER);
            }
        }
        
    	//Case F: Only image and recurring or header data present
        if(((mRem.getFreeText() == null )
                && (mRem.getImageUrl() != null))
                && (
                (mRem.getVoiceUrl() == null)
        )){
        	// Case F hides the text view and the player container entirely, so they take no space.
        	// The header row is dropped when there is no contact and the type is not positive;
        	// only the type is checked here, not the important flag.
        	reminderFreeText.setVisibility(View.GONE); //hide free text layout.
        	playingFragmentContainer.setVisibility(View.GONE); 
        	imageDisplay.setVisibility(View.VISIBLE);
        	if(contactInfoMissing && mRem.getType() <= 0)
        		contactAndRecurringHeader.setVisibility(View.GONE);
        	
        	// With a contact, the image gets the space left after the fixed parts, for example
        	// 1920 − 820 = 1100 px.
        	if(!contactInfoMissing)
        		this.imageDisplay.getLayoutParams().height= screenH - completeHeight;
        	
            Bitmap bitmap;
           bitmap = decodeRotatedBitmap(mRem.getImageUrl());
            if (bitmap != null) {
                imageDisplay.setImageBitmap(bitmap);
            	
            	if(!contactInfoMissing){
            		// With a contact, a landscape image is cropped to fill the view and a portrait
            		// image wraps its width.
            		if(bitmap.getHeight() < bitmap.getWidth()){
            			this.imageDisplay.setScaleType(ImageView.ScaleType.CENTER_CROP);
            		}
            		else{
            			imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            		}	
            	}
            	else{
            		// Without a contact, the card follows the bitmap: for a landscape image, its
            		// height plus buttons, margins, 10 dp and, with a header item, the recurrence
            		// row.
            		if(bitmap.getHeight() < bitmap.getWidth()){
                		//landscape image: width greater than height.
                		imageDisplay.setAdjustViewBounds(true);
                		int alternateTallerHeight;
                		if(recurrencePresent){//header info present
                		 alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
            				marginHeights + dpToPx(10) + recurrenceHeight;
                		}
                		else{
                		alternateTallerHeight = bitmap.getHeight() + bottomButtonLayout.getHeight() + 
            				marginHeights + dpToPx(10);	
                		}
                		backgroundLayout.getLayoutParams().height = alternateTallerHeight;
                		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                	}
                	else{
                		// If the image is square-ish , its height should be equal to mImageView's width.
                		imageDisplay.setAdjustViewBounds(true);
                		imageDisplay.setScaleType(ImageView.ScaleType.CENTER_CROP);
                		int alternateLayoutHeight;
                		if(recurrencePresent){
                			// For example, a 600 px wide bitmap, 250 px of buttons and a 120 px
                			// recurrence row give 970 px.
                			alternateLayoutHeight = bitmap.getWidth() + bottomButtonLayout.getHeight() + recurrenceHeight;
                		}
                		else{
                			alternateLayoutHeight = bitmap.getWidth() + bottomButtonLayout.getHeight();
                		}
                			backgroundLayout.getLayoutParams().height = alternateLayoutHeight;
                		
                	
                		imageDisplay.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                	}	
            	}
            	
        	
            }
        }
        
        
    	//Case G: Free text, audio and recurring or header data present
        if(((mRem.getFreeText() != null )
                && (mRem.getImageUrl() == null))
                && (
                (mRem.getVoiceUrl() != null)
        )){
        	// Case G prepares the player and limits the text to ten lines when there is no
        	// contact. It sizes the card as player plus text plus the fixed parts, capped at the
        	// screen height.
        	setupPlayingFragment();
        	if(contactInfoMissing){
                reminderFreeText.setMaxLines(10);
        	}
        	int playingFragmHeight;
        	int freeTextContentHeight = reminderFreeText.getHeight(); //no fixed area for free text content.
        	if(contactInfoMissing){
        		playingFragmHeight = playingFragmentContainer.getHeight() + freeTextContentHeight + completeHeight;
        	}
        	else{
        		playingFragmHeight = playingFragmentContainer.getHeight() + freeTextContentHeight + completeHeight;
        	}
            // For example, a 300 px player, 400 px of text and a completeHeight of 820 give 1520
            // px, which fits a 1920 px screen and is used as is.
            if(screenH < playingFragmHeight){//height > screen height
            	backgroundLayout.getLayoutParams().height = screenH;
            }
            else{
            	backgroundLayout.getLayoutParams().height = playingFragmHeight;
            }
            if(reminderFreeText.getLineCount() == 1){
            	reminderFreeText.setGravity(Gravity.CENTER);
            }

        	
        }
	
	}

	/**
	 * Decodes the file at this path, applies its EXIF orientation, then normalizes it. Width ≥
	 * height is scaled to 512 wide with aspect kept, and anything taller is cropped to a square.
	 * When the EXIF read or the rotation fails, the image is normalized unrotated. Returns null
	 * when the path is null or the file does not decode.
	 */
	private Bitmap decodeRotatedBitmap(String url) {
		Bitmap bitmap = null;
		if (url != null) {
			bitmap = BitmapFactory.decodeFile(url);
		}
       if (bitmap != null) {
		Display dis = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		dis.getSize(size);
		int screenW = size.x;
		int screenH = size.y;
        Log.e("Screen width ", " "+imageDisplay.getWidth());
        Log.e("Screen height ", " "+imageDisplay.getHeight());
        Log.e("img width ", " "+bitmap.getWidth());
        Log.e("img height ", " "+bitmap.getHeight());
			Bitmap rotated = bitmap;
			try {
				ExifInterface exif = new ExifInterface(url);
				Matrix matrix = new Matrix();
				int rotation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Log.d("EXIF", "Exif: " + rotation);
				// EXIF orientation values 6, 3 and 8 become rotations of 90, 180 and 270 degrees;
				// any other value leaves the matrix as identity, so the image is not turned.
				if (rotation == 6) {
					matrix.postRotate(90);
				} else if (rotation == 3) {
					matrix.postRotate(180);
				} else if (rotation == 8) {
					matrix.postRotate(270);
				}
				// rotating bitmap
				rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			} catch (Exception e) {

			}

			// scale to 512 wide if width >= height, otherwise crop to a square
			if (rotated.getWidth() >= rotated.getHeight()) {
				int newWidth = 512;
				// The height keeps the aspect ratio: a 4000 × 3000 photo gives 3000 × 512 / 4000 =
				// 384, so 512 × 384. Rotation happens first, so a portrait photo stored sideways
				// falls into the crop branch.
				int newHeight = (int) (rotated.getHeight() * (newWidth / (double) rotated
						.getWidth()));
				bitmap = ImageUtils.scaleBitmap(rotated, newWidth, newHeight);

			} else {
		    	bitmap =  ImageUtils.cropToSquare(rotated);

			}

		}


		return bitmap;
	}     

	/**
	 * Reads the current display density and rounds up, so 10 dp at density 2.625 gives 26.25 and
	 * then 27 px. fitCardToContent relies on it for every spacing value.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return (int) Math.ceil(displayMetrics.density * dp);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    	// Back also stops the SoundUtils service, so sound started for the card does not continue
    	// after it.
    	Intent intent = new Intent(getApplicationContext(), SoundUtils.class);
    	getApplicationContext().stopService(intent);

    }   

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	registerReceiver(closeReceiver, new IntentFilter("closeActivity"));

		// Listeners and the default snooze are set up only when reminder is non-null; the views
		// themselves are bound later, from onStart.
		if (reminder != null) {
			setupListeners();

			snoozeWithDefault(reminder, false);
		}
	}
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// if this activity already exists
        DebugLog.log("ReminderActivity onNewIntent");

		// we need to reassign the msg
        loadContactAndReminder();
        
		// update UI
		setupListeners();
				// Redraws the card with the listeners reattached. The contact and sizes are
				// rebound asynchronously by the loader started above.
				backgroundLayout.invalidate();

		if (reminder != null) {
			snoozeWithDefault(reminder, false);
		}
		
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	Log.i("Activity A", "onPause");



    }

    /**
     * The text is whatever ContactBinder put in the view: the lookup key, or an empty string that
     * is still passed to openDialer.
     */
    public void onPhoneNumberClick(View v) {
    	if (v instanceof TextView) {
    		String urlText = ((TextView) v).getText().toString();
    		openDialer(urlText);
    	}
    }

    @Override
    protected void onStart() {
    	super.onStart();
        // Each start loads again, so returning to the card rebinds it. Finishing the previous
        // instance leaves only the newest card on screen.
        loadContactAndReminder();
        if (instance != null) {
        	instance.finish();
        }
        instance = this;
    	
    }

    @Override
    protected void onStop()
    {
		Log.d("ClickMe", "ReminderActivity Stopping: mReminder text: "+reminder.getFreeText());

		// Leaving the screen stops playback and calls snoozeWithDefault with false, as onCreate
		// and onNewIntent do.
		stopAudio();
        snoozeWithDefault(reminder, false);
        // Only this screen's own pointer is cleared: a newer card may already have replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onStop();
    }


    
    @Override
    protected void setContentViewLocal() {
		setContentView(R.layout.activity_reminder);

		contactInfoName = (TextView) findViewById(R.id.contact_info_name);

		contactInfoPhoneNumber = (TextView) findViewById(R.id.contact_info_phonenumber_textview);

		reminderFreeText = (TextView) findViewById(R.id.reminder_freetext);
		// A scrolling movement method lets text longer than the view scroll in place, since
		// fitCardToContent caps the line count in several cases.
		reminderFreeText.setMovementMethod(new ScrollingMovementMethod());
		imageDisplay = (ImageView) findViewById(R.id.image_display);
        backgroundLayout = (LinearLayout) findViewById(R.id.backround_reminder_layout);
        headerSectionLayout = (LinearLayout) findViewById(R.id.header_section_layout);
        reminderContentLayout = (LinearLayout) findViewById(R.id.reminder_content_layout);
        bottomButtonLayout = (FrameLayout) findViewById(R.id.bottom_button_layout);
		playingFragmentContainer = (FrameLayout) findViewById(R.id.playing_fragment_container);

        buttonsDialerView2 = (ReminderButtonsDialerView) findViewById(R.id.buttons_dialer_view);
        shareButtonsLayout = (LinearLayout) findViewById(R.id.share_buttons_layout);

        contactAndRecurringHeader = (RelativeLayout) findViewById(R.id.contact_and_recurring_header);
        recurrenceIndicationLayout = (LinearLayout) findViewById(R.id.recurrence_indication);
        recurrenceIndicationImage = (ImageView) findViewById(R.id.recurrence_indication_image);
        recurrenceIndicationText = (TextView) findViewById(R.id.recurrence_indication_text);
        // A transparent window background leaves only the card drawn over whatever lies behind the
        // activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


	}

    protected void loadContactAndReminder() {
        // Each call starts a new thread. It looks up the contact in its constructor, on this
        // calling thread, and posts the binding back to the UI thread.
        final ContactLoader loader = new ContactLoader(this);
        loader.start();
    }

	public void setupListeners() {
		Log.d("ClickMe", "ReminderActivity onCreate: mReminder text: "+reminder.getFreeText());

		// Tapping the background button stops the sound service and finishes without the
		// notification handling of the slide actions; onStop still runs its snooze.
		Button background= (Button) findViewById(R.id.reminder_background_button);
		background.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent stopService = new Intent(getApplicationContext(), SoundUtils.class);
				getApplicationContext().stopService(stopService);
				finish();
				
			}
		});


		// Each thumb id maps to one action and logs its event before running it; ids outside 100
		// to 105 do nothing.
		dialerView.setOnThumbReachButtonListener(new SlideButton.ThumbReachListener(){
			@Override
			public void onThumbReach(SlideButton view, long id){
				if (id == 100) {
					AnalyticsHandler.getInstance().logEvent("reminder_edit", null, null );
					startEditing();
				} else if (id == 102) {
					AnalyticsHandler.getInstance().logEvent("reminder_call", null, null );
					onCallClick();
				} else if (id == 101) {
					AnalyticsHandler.getInstance().logEvent("reminder_cancel", null, null );
					onCancelClick();
				} else if (id == 103) {
					AnalyticsHandler.getInstance().logEvent("reminder_message", null, null );
					onMessageClick();
				} else if (id == 104) {
					AnalyticsHandler.getInstance().logEvent("reminder_reject", null, null );
					onRejectClick();
				} else if (id == 105) {
					AnalyticsHandler.getInstance().logEvent("reminder_snooze", null, null );
					onSnoozeClick();
				}
		

			}
		});


	}


	/**
	 * Call and message both cancel the notification and mark the reminder completed before handing
	 * the number to another screen, then finish this card.
	 */
	public void onCallClick() {
    	cancelNotification();
        markCompleted(reminder,true);


		callPhone(reminder.getPhoneNumber());


        super.finish();


	}

	public void onMessageClick() {
    	cancelNotification();
        markCompleted(reminder,true);


        sendMessage(reminder.getPhoneNumber());

        super.finish();
	}

	/**
	 * Reject only cancels the notification and finishes; the reminder is not marked completed
	 * here, though onStop still calls snoozeWithDefault.
	 */
	public void onRejectClick() {
        DebugLog.log("Message rejected");
    	cancelNotification();
        


        super.finish();
	}

	/**
	 * Snooze passes true, unlike the lifecycle calls, then stops the sound service before
	 * finishing.
	 */
	public void onSnoozeClick() {
        DebugLog.log("Message snoozed");
    	cancelNotification();

        if (isFromLogScreen) {
    		snoozeWithDefault(reminder, true);
        } else {
    		snoozeWithDefault(reminder, true);
        }

        Intent service = new Intent(this, SoundUtils.class);
        stopService(service);

        super.finish();
	}
}
