/*
 * Shows the rating prompt page and handles its buttons. configurePage reads the page configuration
 * for this page's event type, applies settings shared by every template, then overrides colours,
 * icons and texts for the active template style before passing the result to the two-argument
 * configurePage. onClick closes the hosting activity, then routes the tapped view by id to rating,
 * feedback or remind-later handling, with the accepted ids depending on whether the style is a
 * three-button or two-button template. Rating first checks that an installed app can open the
 * store link, then reports a positive result and launches it.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.view.base.NormeZoActivity;

import java.util.List;

final class NormeZoRatingPage extends NormeZoRulePageBase {
	public NormeZoRatingPage(Bundle bundle, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		super(bundle, eventType, NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1);
	}
	
	@Override
	public boolean parseBundle() {
		// Reads nothing from the bundle and always reports success, so this page never rejects its
		// arguments.
		return true;
	}
	
    @Override
    public void onClick(final NormeZoActivity context, View v) {
        // Styles not listed in this switch fall through it, so the click is ignored and the
        // activity stays open.
        switch(getStyleTypeId()){
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:
            	// The activity is finished before the handler runs. onRateAppClicked still uses
            	// context afterwards to query the package manager and start the store activity,
            	// which works because finish only schedules the close.
            	context.finish();
            	
        		// Three-button templates match the button views themselves. Any other id only
        		// closes the page.
        		final int id = v.getId();
        		if(id == R.id.normeZoOption1Btn) {
    				onRateAppClicked(context);

        		} else if(id == R.id.normeZoOption2Btn) {
    				onLeaveFeedbackClick(context);

        		} else if(id == R.id.normeZoOption3Btn) {
    				onRemindMeLaterClick(context);
        		}
        		
        		break;

            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2:
            	context.finish();
            	
        		// Two-button templates match the enclosing button layouts instead. Here option 2
        		// means remind-later, matching the text configurePage sets for these styles, so
        		// these styles have no feedback path.
        		final int btnId = v.getId();
        		if(btnId == R.id.normeZoOption1BtnLayout) {
    				onRateAppClicked(context);

    			} else if(btnId == R.id.normeZoOption2BtnLayout) {
    				onRemindMeLaterClick(context);
    			}
        		
            	break;
        }
    }

	
	//*******************************
	// Private methods
	//*******************************
    
    private void onRateAppClicked(NormeZoActivity context) {
        // Builds a view intent from the store link that the configuration produces for this
        // context.
        Intent openRatingAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NormeZo.getConf().getGooglePlayIntentUri(context)));
        // Flag 0 lists every activity able to handle the intent. An empty list means startActivity
        // would find no handler, so the intent is launched only when at least one exists.
        List<ResolveInfo> otherAppsList = context.getPackageManager().queryIntentActivities(openRatingAppIntent, 0);
        if (otherAppsList != null && !otherAppsList.isEmpty()) {
        	
            // A store app can handle the rating intent, report a positive result
            notifyEventResult(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
            // The positive result goes both to this page's notifyEventResult and to the SDK-wide
            // reportEventResult. Both run before the store opens, so they are recorded even if the
            // user leaves the store without rating.
            NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
            
            context.startActivity(openRatingAppIntent);
            
        } else {
        	// Report error while opening GOOGLE PLAY
        	NormeZo.reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, NormeZoAdvancedListener.NormeZoEventResult.ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_OPENING_APPSTORE);

            // Can't find any marketing app
        }
    }
	
	@SuppressLint("ResourceAsColor")
	@Override
    protected void configurePage(NormeZoActivity context) {
		// Any exception while building the configuration is logged and swallowed. It also skips
		// the final configurePage call, so this method leaves the page unstyled.
		try{
	    	NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());
	    	
	    	// Common settings come first and apply to every style; the switch below may overwrite
	    	// any of them. Each setter receives pageConf together with a default resource id.
	    	NormeZoStyledPageConfiguration conf = new NormeZoStyledPageConfiguration();
	    	conf.setTopIconDrawable(pageConf, R.drawable.tap_reason_rate_stars, context);
	    	conf.setSelectionBGColor(pageConf, R.color.tap_reason_default_selected_color, context);
	    	conf.setMainTitle(pageConf, R.string.tap_reason_rate_dialog_main_title_text, context, true);
	    	conf.setSecondaryTitle(pageConf, context, R.string.tap_reason_rate_dialog_secondary_title_text);
	    	conf.setOption1BtnText(pageConf, context, R.string.tap_reason_rate_dialog_rate_app);
	    	conf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
	    	conf.setOption1BtnTextShowIcon(pageConf.isOption1BtnTextShowIcon());
	    	conf.setOption1BtnDrawable(pageConf, R.drawable.tap_reason_google_play, context);
	    	conf.setOption2BtnText(pageConf, context, R.string.tap_reason_rate_dialog_needs_improvement);
	    	conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
	    	conf.setShowOption2Btn(pageConf.isShowOption2Btn());
	    	conf.setOption3BtnText(pageConf, context, R.string.tap_reason_rate_dialog_remind_later_option);
	    	conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
	    	conf.setShowOption3Btn(pageConf.isShowOption3Btn());
	    	
	    	// Style-specific overrides. For example, in two-button style 1 the option 2 text set
	    	// above to needs-improvement is replaced with remind-later text, which matches option
	    	// 2 routing to remind-later in onClick. A style outside these four keeps only the
	    	// common settings.
	    	switch(getStyleTypeId()){
				case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
					conf.setShowTopIcon(pageConf.isShowTopIcon());
					conf.setHeaderBGColor(pageConf, R.color.tap_reason_green, context);
					conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, context);
					conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, context); 
					conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_black, context);
					break;
	
				case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
					conf.setShowTopIcon(pageConf.isShowTopIcon());
					conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, context);
					conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setHeaderBGColor(pageConf, R.color.tap_reason_green, context);
					conf.setBodyBGColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_green, context);
					conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption2BtnBGColor(pageConf, android.R.color.transparent, context);
					conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, context);
					conf.setOption2BtnText(pageConf, context, R.string.tap_reason_rate_dialog_remind_later_option);
					conf.setOptionsSeparatorText(pageConf, context, R.string.tap_reason_options_separator_text);
					break;
				
				case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:
					conf.setTopIconDrawable(pageConf, R.drawable.tap_reason_9, context);
					// Unlike the other styles, the top icon is forced visible instead of being
					// taken from pageConf.
					conf.setShowTopIcon(true);
					conf.setHeaderBGColor(pageConf, android.R.color.transparent, context);
					conf.setBodyBGColor(pageConf, R.color.tap_reason_white, context);
					conf.setMainTitleTextColor(pageConf, R.color.tap_reason_pomegranate_red, context);
					conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_concrete_grey, context);
					conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green, context);
					conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, context); 
					conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange, context);
					conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, context);
					conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey, context);
					conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, context);
					break;
				
					
				case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2:
					conf.setTopIconDrawable(pageConf, R.drawable.tap_reason_pink_heart, context);
					// Sets the main title again with false as the last argument, instead of the
					// true used in the common step.
					conf.setMainTitle(pageConf, R.string.tap_reason_rate_dialog_main_title_text, context, false);
					conf.setMainTitleTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, context);
					conf.setHeaderBGColor(pageConf, android.R.color.transparent, context);
					conf.setBodyBGColor(pageConf, R.color.tap_reason_white, context);
					conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, context); 
					conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, context);
					conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, context);
					conf.setOption2BtnText(pageConf, context, R.string.tap_reason_rate_dialog_remind_later_option);
					break;
			}
		
		    // Passes the finished configuration to the two-argument overload. This line is reached
		    // only when every setter above completed without throwing.
		    configurePage(context, conf);

		} catch(Exception e){
			Log.e("NormeZo", "Error parsing rating page configuration", e);
		}
    }

}
