/*
 * Serves as the base for the rule pages an NormeZoActivity shows, such as feedback, rating and
 * app-sharing pages, each built by createPageByEventType from an event type. The constructor
 * settles a style template id: the subclass's default, replaced by the template configured for the
 * event type when one is set. That id drives both onCreate, which inflates the matching layout and
 * attaches one shared click listener, and configurePage, which fills the inflated views from a
 * NormeZoStyledPageConfiguration. Lookups by view id work only after the layout is set, so
 * onCreate must run before onResume triggers configurePage. User outcomes are reported to
 * NormeZo.reportEventResult and, through notifyEventResult, to any registered listener.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.sdk.NormeZoNetworkImageView;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

public abstract class NormeZoRulePageBase {

	/**
	 * Extras given at construction; subclasses read them through getParams.
	 */
	private Bundle params;
	private NormeZoEventTypes eventType;
	/**
	 * Template id that selects the layout, the click wiring and the view setup; every switch on it
	 * treats an unknown id as no template.
	 */
	private byte styleTypeId;

	/**
	 * rulePageStyleTypeId is only the fallback: the configuration lookup below runs after
	 * eventType is assigned, because it keys on getEventType().
	 */
	protected NormeZoRulePageBase(Bundle params, NormeZoEventTypes eventType, byte rulePageStyleTypeId) {
		this.params = params;
		this.eventType = eventType;
		this.styleTypeId = rulePageStyleTypeId;

		// Need to apply the configuration for the specific page.
		final NormeZoPageConf uiConfByEventType = NormeZo.getConf().getUiConfByEventType(this.getEventType());
		// A null page configuration or UI_TEMPLATE_NOT_SPECIFIED keeps the subclass default; for
		// example, a default of THREE_BUTTONS_STYLE_1 with a configured TWO_BUTTONS_STYLE_2 leaves
		// styleTypeId at TWO_BUTTONS_STYLE_2.
		if (null != uiConfByEventType
				&& uiConfByEventType.getUITemplateId() != NormeZoPageConf.UI_TEMPLATE_NOT_SPECIFIED) {
			this.styleTypeId = uiConfByEventType.getUITemplateId();
		}
	}

	public byte getStyleTypeId() {
		return this.styleTypeId;
	}

	/**
	 * Maps an event type to its page subclass and returns null for any type not listed, so callers
	 * must check the result before using it.
	 */
	public static NormeZoRulePageBase createPageByEventType(NormeZoEventTypes eventType, Bundle params) {
		NormeZoRulePageBase newRulePage = null;
		switch (eventType) {

		case FEEDBACK_EVENT:
			newRulePage = new NormeZoFeedbackPage(params, eventType);
			break;

		case REQUEST_FOR_RATE_EVENT:
			newRulePage = new NormeZoRatingPage(params, eventType);
			break;

		// All eleven share targets use the same page class, which receives the event type so it
		// can tell them apart.
		case SHARE_APP_TO_LINE_EVENT:
		case SHARE_APP_TO_KIK_EVENT:
		case SHARE_APP_TO_TWITTER_EVENT:
		case SHARE_APP_TO_FACEBOOK_EVENT:
		case SHARE_APP_TO_WHATSAPP_EVENT:
		case SHARE_APP_TO_WECHAT_EVENT:
		case SHARE_APP_TO_KAKAO_EVENT:
		case SHARE_APP_TO_VK_EVENT:
		case SHARE_APP_TO_VIBER_EVENT:
		case SHARE_APP_TO_SMS_EVENT:
		case SHARE_APP_TO_GOOGLE_HANGOUTS:
			newRulePage = new NormeZoShareAppPage(params, eventType);
			break;

		default:
			break;
		}

		return newRulePage;
	}

	/**
	 * Receives the view that the shared listener fired for; the ids to compare against depend on
	 * the style, as registerListenersForPageStyle sets out.
	 */
	public abstract void onClick(NormeZoActivity normeZoActivity, View v);

	/**
	 * Reports DISPLAYED before the layout is inflated; the content view set by
	 * registerListenersForPageStyle is what configurePage later searches by id.
	 */
	public void onCreate(final NormeZoActivity normeZoActivity, OnClickListener onClickListener) {
		NormeZo.reportEventResult(this.getEventType(), NormeZoEventResult.DISPLAYED);
		registerListenersForPageStyle(normeZoActivity, onClickListener);
	}

	/**
	 * Does nothing by default, so only subclasses that start activities for a result need to
	 * override it.
	 */
	public void onActivityResult(NormeZoActivity normeZoActivity, int reqCode, int resCode, Intent data) {

	}

	public abstract boolean parseBundle();

	/**
	 * Sends POSTPONED both to the SDK report and to the registered listener; closing the page is
	 * left to the caller.
	 */
	protected void onRemindMeLaterClick(NormeZoActivity normeZoActivity) {
		NormeZo.reportEventResult(this.getEventType(), NormeZoEventResult.POSTPONED);
		notifyEventResult(this.getEventType(), NormeZoEventResult.POSTPONED);
	}

	/**
	 * Unlike the other handlers, this one notifies the listener before the SDK report, and only
	 * then asks the listener whether it handles the feedback itself.
	 */
	protected void onLeaveFeedbackClick(final NormeZoActivity normeZoActivity) {

		notifyEventResult(this.getEventType(), NormeZoEventResult.FEEDBACK);
		NormeZo.reportEventResult(this.getEventType(), NormeZoEventResult.FEEDBACK);

		// Stays false when no listener is registered or when the listener returns false, which
		// leads to the default email flow.
		boolean eventHandredByOverridenHandler = false;
		try {

			/*************
			 * Unless a registered listener handles the feedback itself, open
			 * the default email application with a "General Feedback" email.
			 * If that application doesn't exist or no intent can be built for
			 * it, report an error and finish this rule page.
			 *************/
			if (null != NormeZo.getConf().getOnEventResultListener()) {
				// A true result from the listener skips the email flow completely, so the page
				// stays open and no error is reported.
				eventHandredByOverridenHandler = NormeZo.getConf().getOnEventResultListener().onNormeZoUserFeedback(this.getEventType());
			}

			if (!eventHandredByOverridenHandler) {
				final String displayAppName = NormeZo.getConf().getAppName();
				// The subject comes from a string resource, formatted with the configured app name
				// as its argument.
				final String emailSubjectStr = normeZoActivity.getString(
						R.string.tap_reason_feedback_send_email_general_feedback, displayAppName);
				final PackageManager packageManager = normeZoActivity.getPackageManager();
				String defaultEmailAppPackage = NormeZoUtils.getDefaultEmailPackage(packageManager);
				// No default email package resolved: report an error and close the page instead of
				// starting anything.
				if (null == defaultEmailAppPackage) {
					NormeZo.reportEventResult(this.getEventType(), NormeZoEventResult.ERROR,
							NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
					normeZoActivity.finish();
				} else {
					Intent feedbackEmailIntent = NormeZoUtils.generateFeedbackEmailIntent(packageManager,
							defaultEmailAppPackage, emailSubjectStr);
					// Both failures use the same sub-result, so a report cannot tell a missing
					// email app from an intent that could not be built.
					if (null == feedbackEmailIntent) {
						NormeZo.reportEventResult(this.getEventType(), NormeZoEventResult.ERROR,
								NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
						normeZoActivity.finish();
					} else {
						// On success the email app is started, but this page is not finished here.
						normeZoActivity.startActivity(feedbackEmailIntent);
					}
				}
			}
		} catch (Throwable t) {
			// Any throwable, including one from the listener or from startActivity, is logged and
			// swallowed, so the page stays open with no error reported.
			Log.e("NormeZo", "Error while trying to get feedback from user", t);
		}
	}

	/**
	 * Runs on every resume, so the views are filled again from the current configuration each time
	 * the activity comes back to the foreground.
	 */
	public void onResume(NormeZoActivity normeZoActivity) {
		configurePage(normeZoActivity);
	}

	/**
	 * Only the back key is reported; this method neither consumes the key nor finishes the
	 * activity, and other keys are ignored.
	 */
	public void onKeyDown(NormeZoActivity normeZoActivity, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			NormeZo.reportEventResult(this.eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
			notifyEventResult(this.eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
		}
	}

	@SuppressLint("ResourceAsColor")
	protected abstract void configurePage(NormeZoActivity normeZoActivity);

	/**
	 * Every lookup searches the content view set by registerListenersForPageStyle for the same
	 * styleTypeId; if the style changes in between, the ids may not match the layout. For an
	 * unknown style id only the watermark visibility is set.
	 */
	@SuppressLint({"ResourceAsColor", "DefaultLocale", "CutPasteId"})
	protected void configurePage(final NormeZoActivity normeZoActivity, final NormeZoStyledPageConfiguration styledPageConf) {
		View rootContainerLayout;
		try {

			/* Configure Powered By Logo Layout */
			rootContainerLayout = normeZoActivity.findViewById(R.id.tap_reason_powered_by_layout);
			// Runs before the style switch, so the watermark is shown or hidden whichever template
			// is in use.
			if (styledPageConf.shouldShowPoweredByWatermark()) {
				rootContainerLayout.setVisibility(View.VISIBLE);
			} else {
				rootContainerLayout.setVisibility(View.GONE);
			}
			/* End Of Powered By Logo Layout Configuration */

			/* Configure Content Of relevant lAyout */
			switch (getStyleTypeId()) {

			// Template with three stacked buttons: the top icon and options 2 and 3 are optional,
			// and option 1 is always shown with an optional icon.
			case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1: {

				// Configure top icon layout
				final NormeZoNetworkImageView topIconImage = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoTopImg);
				if (styledPageConf.isShowTopIcon()) {
					topIconImage.setVisibility(View.VISIBLE);
					topIconImage.loadUrl(styledPageConf.getTopIconUrl(), styledPageConf.getTopIconResourceId());
				} else {
					topIconImage.setVisibility(View.GONE);
				}
				// End Of Top Icon Layout Configuration

				// Configure upper text layout
				final TextView upperTextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoMainHeaderTxt);
				// Text and colour are set separately for the main and secondary titles, so each
				// can differ.
				upperTextTextView.setText(styledPageConf.getMainTitle());
				upperTextTextView.setTextColor(styledPageConf.getMainTitleTextColor());

				final TextView secondTextTextView = (TextView) normeZoActivity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondTextTextView.setText(styledPageConf.getSecondaryTitle());
				secondTextTextView.setTextColor(styledPageConf.getSecondaryTitleTextColor());

				final View upperMsgLayout = normeZoActivity.findViewById(R.id.normeZoMainMsgLayout);
				NormeZoUtils.setBackgroundColor(upperMsgLayout, styledPageConf.getHeaderBGColor(),
						0);
				// End Of upper text layout configuration

				// Configure Option 1 layout
				TextView option1TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption1BtnTxt);
				option1TextTextView.setText(styledPageConf.getOption1BtnText());
				NormeZoUtils.setTextViewStyle(option1TextTextView, styledPageConf.isOption1BtnTextIsBold());
				final View option1ColorContainer = normeZoActivity.findViewById(R.id.normeZoOption1Btn);
				NormeZoUtils.setBackgroundColor(option1ColorContainer, styledPageConf.getOption1BtnBGColor(),
						styledPageConf.getSelectionBGColor(), 0);
				option1TextTextView.setTextColor(styledPageConf.getOption1BtnTextColor());

				final NormeZoNetworkImageView option1BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption1BtnIcn);
				if (styledPageConf.isOption1BtnTextShowIcon()) {
					option1BtnIconImg.loadUrl(styledPageConf.getOption1BtnUrl(),
							styledPageConf.getOption1BtnResourceId());
					option1BtnIconImg.setVisibility(View.VISIBLE);

					// Copies the icon's current layout params to keep its size, then centres it
					// and places it against the text.
					LayoutParams option1LayoutParams = new LayoutParams(option1BtnIconImg.getLayoutParams());
					option1LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					// In right-to-left mode the icon goes to the right of the text, otherwise to
					// the left, so it sits on the text's leading side either way.
					if (NormeZo.getConf().isRtl()) {
						option1LayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.normeZoOption1BtnTxt);
					} else {
						option1LayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.normeZoOption1BtnTxt);
					}
					option1BtnIconImg.setLayoutParams(option1LayoutParams);
				} else {
					option1BtnIconImg.setVisibility(View.GONE);
				}
				// End of option 1 layout configuration

				/* Configure Option 2 layout */
				final View option2BtnLayout = normeZoActivity.findViewById(R.id.normeZoOption2Btn);
				// Hiding with GONE, not INVISIBLE, lets the remaining buttons take the freed
				// space.
				if (styledPageConf.isShowOption2Btn()) {
					option2BtnLayout.setVisibility(View.VISIBLE);
					TextView option2TextTextView = (TextView) normeZoActivity
							.findViewById(R.id.normeZoOption2BtnTxt);
					option2TextTextView.setText(styledPageConf.getOption2BtnText());
					NormeZoUtils.setTextViewStyle(option2TextTextView, styledPageConf.isOption2BtnTextIsBold());
					NormeZoUtils.setBackgroundColor(option2BtnLayout, styledPageConf.getOption2BtnBGColor(),
							styledPageConf.getSelectionBGColor(), R.color.tap_reason_3_btn_style2_border_color);
					option2TextTextView.setTextColor(styledPageConf.getOption2BtnTextColor());

				} else {
					option2BtnLayout.setVisibility(View.GONE);
				}
				/* End of Option 2 Configuration */

				/* Configure Option 3 layout */
				final View option3BtnLayout = normeZoActivity.findViewById(R.id.normeZoOption3Btn);
				if (styledPageConf.isShowOption3Btn()) {
					option3BtnLayout.setVisibility(View.VISIBLE);
					TextView option3TextTextView = (TextView) normeZoActivity
							.findViewById(R.id.normeZoOption3BtnTxt);
					option3TextTextView.setText(styledPageConf.getOption3BtnText());
					NormeZoUtils.setTextViewStyle(option3TextTextView, styledPageConf.isOption3BtnTextIsBold());
					NormeZoUtils.setBackgroundColor(option3BtnLayout, styledPageConf.getOption3BtnBGColor(),
							styledPageConf.getSelectionBGColor(), R.color.tap_reason_3_btn_style2_border_color);
					option3TextTextView.setTextColor(styledPageConf.getOption3BtnTextColor());

				} else {
					option3BtnLayout.setVisibility(View.GONE);
				}
				/* End of Option 3 Configuration */

				break;
			}
			// Two-button template: both options are always shown and both icons are always loaded,
			// with no visibility checks.
			case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1: {

				final NormeZoNetworkImageView topIconImage = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoTopImg);
				if (styledPageConf.isShowTopIcon()) {
					topIconImage.setVisibility(View.VISIBLE);
					topIconImage.loadUrl(styledPageConf.getTopIconUrl(), styledPageConf.getTopIconResourceId());
				} else {
					topIconImage.setVisibility(View.GONE);
				}
				final TextView upperTextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoMainHeaderTxt);
				upperTextTextView.setText(styledPageConf.getMainTitle());
				upperTextTextView.setTextColor(styledPageConf.getMainTitleTextColor());
				final TextView secondTextTextView = (TextView) normeZoActivity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondTextTextView.setText(styledPageConf.getSecondaryTitle());
				secondTextTextView.setTextColor(styledPageConf.getSecondaryTitleTextColor());

				View headerContainer = normeZoActivity.findViewById(R.id.normeZoMainHeaderLayout);
				ImageView separaterImg = (ImageView) normeZoActivity.findViewById(R.id.normeZoHeaderSeparaterImg);
				// The header container and the separator drawable get the same header colour so
				// the two blend.
				NormeZoUtils.setBackgroundColor(headerContainer, styledPageConf.getHeaderBGColor());
				NormeZoUtils.changeDrawableColor(separaterImg.getDrawable(), styledPageConf.getHeaderBGColor());

				View bodyContainer = normeZoActivity.findViewById(R.id.normeZoBodyLayout);
				NormeZoUtils.setBackgroundColor(bodyContainer, styledPageConf.getBodyBGColor());

				TextView option1TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption1BtnTxt);
				final NormeZoNetworkImageView option1BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption1BtnIcn);
				final View option1ContainerLayout = normeZoActivity.findViewById(R.id.normeZoOption1BtnLayout);
				option1TextTextView.setText(styledPageConf.getOption1BtnText());
				NormeZoUtils.setTextViewStyle(option1TextTextView, styledPageConf.isOption1BtnTextIsBold());
				NormeZoUtils.setBackgroundColor(option1ContainerLayout, styledPageConf.getOption1BtnBGColor(),
						styledPageConf.getSelectionBGColor(), R.color.tap_reason_style2_border_color);
				option1TextTextView.setTextColor(styledPageConf.getOption1BtnTextColor());
				option1BtnIconImg.loadUrl(styledPageConf.getOption1BtnUrl(), styledPageConf.getOption1BtnResourceId());

				final TextView option2TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption2BtnTxt);
				final NormeZoNetworkImageView option2BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption2BtnIcn);
				final View option2ContainerLayout = normeZoActivity.findViewById(R.id.normeZoOption2BtnLayout);
				// Option 2 gets a transparent base colour, unlike option 1 which uses its
				// configured colour; both share the selection colour and border colour.
				NormeZoUtils.setBackgroundColor(option2ContainerLayout, android.R.color.transparent,
						styledPageConf.getSelectionBGColor(), R.color.tap_reason_style2_border_color);
				option2TextTextView.setText(styledPageConf.getOption2BtnText());
				NormeZoUtils.setTextViewStyle(option2TextTextView, styledPageConf.isOption2BtnTextIsBold());
				option2TextTextView.setTextColor(styledPageConf.getOption2BtnTextColor());
				option2BtnIconImg.loadUrl(styledPageConf.getOption2BtnUrl(), styledPageConf.getOption2BtnResourceId());

				// The separator between the options is drawn round from the header and body
				// colours, and its text is then coloured with the body colour.
				NormeZoUtils.createRoundView(normeZoActivity.findViewById(R.id.normeZoOptionsSeparatorLayout),
						styledPageConf.getHeaderBGColor(), styledPageConf.getBodyBGColor());
				final TextView separaterText = (TextView) normeZoActivity.findViewById(R.id.normeZoOptionsSeparatorTxt);
				separaterText.setText(styledPageConf.getOptionsSeparatorText());
				separaterText.setTextColor(styledPageConf.getBodyBGColor());

				break;
			}
			// In this three-button template the top icon is always made visible and loaded,
			// whatever isShowTopIcon returns, and its wrapper is drawn round in the header colour.
			case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2: {

				final NormeZoNetworkImageView topIconImage = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoTopImg);
				topIconImage.setVisibility(View.VISIBLE);
				topIconImage.loadUrl(styledPageConf.getTopIconUrl(), styledPageConf.getTopIconResourceId());
				NormeZoUtils.createRoundView(normeZoActivity.findViewById(R.id.normeZoTopImgWrapper),
						styledPageConf.getHeaderBGColor(), 0);
				final View bodyContainer = normeZoActivity.findViewById(R.id.normeZoBodyLayout);
				NormeZoUtils.setBackgroundColor(bodyContainer, styledPageConf.getBodyBGColor());

				final TextView upperTextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoMainHeaderTxt);
				upperTextTextView.setText(styledPageConf.getMainTitle());
				upperTextTextView.setTextColor(styledPageConf.getMainTitleTextColor());
				final TextView secondTextTextView = (TextView) normeZoActivity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondTextTextView.setText(styledPageConf.getSecondaryTitle());
				secondTextTextView.setTextColor(styledPageConf.getSecondaryTitleTextColor());

				TextView option1TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption1BtnTxt);
				option1TextTextView.setText(styledPageConf.getOption1BtnText());
				NormeZoUtils.setTextViewStyle(option1TextTextView, styledPageConf.isOption1BtnTextIsBold());
				// Each option here has two views: a colour view that takes the option's own
				// colour, and the clickable container behind it, which gets only the selection and
				// border colours.
				final View option1ColorContainer = normeZoActivity.findViewById(R.id.normeZoOption1ColorView);
				NormeZoUtils.setBackgroundColor(option1ColorContainer, styledPageConf.getOption1BtnBGColor(),
						styledPageConf.getSelectionBGColor());
				final View option1LinkContainer = normeZoActivity.findViewById(R.id.normeZoOption1Btn);
				NormeZoUtils.setBackgroundColor(option1LinkContainer, 0,
						styledPageConf.getSelectionBGColor(), R.color.tap_reason_3_btn_style2_border_color);
				option1TextTextView.setTextColor(styledPageConf.getOption1BtnTextColor());
				final NormeZoNetworkImageView option1BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption1BtnIcn);
				// Same icon placement as in the first three-button template, centred and on the
				// leading side of the text.
				if (styledPageConf.isOption1BtnTextShowIcon()) {
					option1BtnIconImg.loadUrl(styledPageConf.getOption1BtnUrl(),
							styledPageConf.getOption1BtnResourceId());
					option1BtnIconImg.setVisibility(View.VISIBLE);
					LayoutParams option1LayoutParams = new LayoutParams(option1BtnIconImg.getLayoutParams());
					option1LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					if (NormeZo.getConf().isRtl()) {
						option1LayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.normeZoOption1BtnTxt);
					} else {
						option1LayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.normeZoOption1BtnTxt);
					}
					option1BtnIconImg.setLayoutParams(option1LayoutParams);
				} else {
					option1BtnIconImg.setVisibility(View.GONE);
				}

				final View option2BtnLayout = normeZoActivity.findViewById(R.id.normeZoOption2Btn);
				if (styledPageConf.isShowOption2Btn()) {
					option2BtnLayout.setVisibility(View.VISIBLE);
					TextView option2TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption2BtnTxt);
					option2TextTextView.setText(styledPageConf.getOption2BtnText());
					NormeZoUtils.setTextViewStyle(option2TextTextView, styledPageConf.isOption2BtnTextIsBold());

					final View option2ColorContainer = normeZoActivity
							.findViewById(R.id.normeZoOption2ColorView);
					NormeZoUtils.setBackgroundColor(option2ColorContainer, styledPageConf.getOption2BtnBGColor(),
							styledPageConf.getSelectionBGColor());
					NormeZoUtils.setBackgroundColor(option2BtnLayout, 0,
							styledPageConf.getSelectionBGColor(), R.color.tap_reason_3_btn_style2_border_color);

					option2TextTextView.setTextColor(styledPageConf.getOption2BtnTextColor());
				} else {
					option2BtnLayout.setVisibility(View.GONE);
				}

				final View option3BtnLayout = normeZoActivity.findViewById(R.id.normeZoOption3Btn);
				if (styledPageConf.isShowOption3Btn()) {
					option3BtnLayout.setVisibility(View.VISIBLE);
					TextView option3TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption3BtnTxt);
					option3TextTextView.setText(styledPageConf.getOption3BtnText());
					NormeZoUtils.setTextViewStyle(option3TextTextView, styledPageConf.isOption3BtnTextIsBold());

					final View option3ColorContainer = normeZoActivity
							.findViewById(R.id.normeZoOption3ColorView);
					NormeZoUtils.setBackgroundColor(option3ColorContainer, styledPageConf.getOption3BtnBGColor(),
							styledPageConf.getSelectionBGColor());
					NormeZoUtils.setBackgroundColor(option3BtnLayout, 0,
							styledPageConf.getSelectionBGColor(), R.color.tap_reason_3_btn_style2_border_color);

					option3TextTextView.setTextColor(styledPageConf.getOption3BtnTextColor());
				} else {
					option3BtnLayout.setVisibility(View.GONE);
				}

				break;
			}
			// In this two-button template the top icon's visibility is never changed; only its
			// image is loaded.
			case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2: {

				final NormeZoNetworkImageView topIconImage = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoTopImg);
				topIconImage.loadUrl(styledPageConf.getTopIconUrl(), styledPageConf.getTopIconResourceId());
				// The round wrapper is drawn only for a non-zero header colour; otherwise the
				// wrapper keeps the look its layout gives it.
				if (styledPageConf.getHeaderBGColor() != 0) {
					NormeZoUtils.createRoundView(normeZoActivity.findViewById(R.id.normeZoTopImgWrapper),
							styledPageConf.getHeaderBGColor(), 0);
				}

				final TextView upperTextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoMainHeaderTxt);
				upperTextTextView.setText(styledPageConf.getMainTitle());
				upperTextTextView.setTextColor(styledPageConf.getMainTitleTextColor());
				final TextView secondTextTextView = (TextView) normeZoActivity
						.findViewById(R.id.normeZoSecondaryHeaderTxt);
				secondTextTextView.setText(styledPageConf.getSecondaryTitle());
				secondTextTextView.setTextColor(styledPageConf.getSecondaryTitleTextColor());

				View bodyContainer = normeZoActivity.findViewById(R.id.normeZoBodyLayout);
				NormeZoUtils.setBackgroundColor(bodyContainer, styledPageConf.getBodyBGColor());

				final TextView option1TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption1BtnTxt);
				final NormeZoNetworkImageView option1BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption1BtnIcn);
				final View option1ContainerLayout = normeZoActivity.findViewById(R.id.normeZoOption1BtnLayout);
				option1TextTextView.setText(styledPageConf.getOption1BtnText());
				NormeZoUtils.setTextViewStyle(option1TextTextView, styledPageConf.isOption1BtnTextIsBold());
				// Both option containers here get only the selection colour, with no configured
				// option colour and no border.
				NormeZoUtils.setBackgroundColor(option1ContainerLayout, 0,
						styledPageConf.getSelectionBGColor());
				option1TextTextView.setTextColor(styledPageConf.getOption1BtnTextColor());
				option1BtnIconImg.loadUrl(styledPageConf.getOption1BtnUrl(), styledPageConf.getOption1BtnResourceId());

				TextView option2TextTextView = (TextView) normeZoActivity.findViewById(R.id.normeZoOption2BtnTxt);
				final NormeZoNetworkImageView option2BtnIconImg = (NormeZoNetworkImageView) normeZoActivity
						.findViewById(R.id.normeZoOption2BtnIcn);
				final View option2ContainerLayout = normeZoActivity.findViewById(R.id.normeZoOption2BtnLayout);
				NormeZoUtils.setBackgroundColor(option2ContainerLayout, 0,
						styledPageConf.getSelectionBGColor());
				option2TextTextView.setText(styledPageConf.getOption2BtnText());
				NormeZoUtils.setTextViewStyle(option2TextTextView, styledPageConf.isOption2BtnTextIsBold());
				option2TextTextView.setTextColor(styledPageConf.getOption2BtnTextColor());
				option2BtnIconImg.loadUrl(styledPageConf.getOption2BtnUrl(), styledPageConf.getOption2BtnResourceId());

				break;
			}
			// An unknown template leaves all content views as the layout defines them.
			default:
				break;
			}
			/* End Of Content Configuration */

		} catch (Exception e) {
			// Any exception, for example from a view whose id or type does not fit the template,
			// is logged and stops the rest of the setup, leaving the page partly configured.
			Log.e("NormeZo", "Error configuring page", e);
		}
	}

	protected NormeZoEventTypes getEventType() {
		return this.eventType;
	}

	protected Bundle getParams() {
		return this.params;
	}

	/**
	 * Both onCreate and configurePage switch on this id, so a change must happen before onCreate
	 * for the layout and the view setup to agree.
	 */
	protected void setStyleTypeId(byte styleId) {
		this.styleTypeId = styleId;
	}

	/**
	 * Sets the content view for the current template and routes every button click, and the
	 * watermark click, to the one listener passed in.
	 */
	protected void registerListenersForPageStyle(final NormeZoActivity normeZoActivity, OnClickListener onClickListener) {

		View rootWmLayout;

		switch (this.getStyleTypeId()) {

		// Styles 1 and 3 use three buttons with ids normeZoOptionNBtn. Styles 2 and 4 use two
		// buttons with ids normeZoOptionNBtnLayout. onClick must tell clicks apart by these ids.
		case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1: {
			// Add content view to the dialog according to the style type
			normeZoActivity.setContentView(R.layout.tap_reason_three_btn_style1_dialog);
			// The three-button templates attach the listener to the normeZoOptionNBtn views;
			// options 2 and 3 get it even when configurePage later hides them.
			normeZoActivity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(onClickListener);
			break;
		}
		case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1: {
			// Add content view to the dialog according to the style type
			normeZoActivity.setContentView(R.layout.tap_reason_two_btn_style1_dialog);
			normeZoActivity.findViewById(R.id.normeZoOption1BtnLayout).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption2BtnLayout).setOnClickListener(onClickListener);
			break;
		}
		case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2: {
			normeZoActivity.setContentView(R.layout.tap_reason_three_btn_style2_dialog);
			normeZoActivity.findViewById(R.id.normeZoOption1Btn).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption2Btn).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption3Btn).setOnClickListener(onClickListener);
			break;
		}
		case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2: {
			normeZoActivity.setContentView(R.layout.tap_reason_two_btn_style2_dialog);
			normeZoActivity.findViewById(R.id.normeZoOption1BtnLayout).setOnClickListener(onClickListener);
			normeZoActivity.findViewById(R.id.normeZoOption2BtnLayout).setOnClickListener(onClickListener);
			break;
		}
		// For an unknown template no layout is set here, so the watermark lookup below finds only
		// what the activity already shows.
		default:
			break;
		}

		// Runs after the switch so that the watermark lookup searches the layout just inflated.
		rootWmLayout = normeZoActivity.findViewById(R.id.normeZoPoweredByWatermarkImg);
		rootWmLayout.setOnClickListener(onClickListener);
	}

	/**
	 * Takes the event type as an argument rather than reading the field, and logs any throwable
	 * from the listener so a failing listener does not break the page flow.
	 */
	protected void notifyEventResult(NormeZoEventTypes eventType, NormeZoEventResult eventResult) {
		try {
			if (null != NormeZo.getConf().getOnEventResultListener())
				NormeZo.getConf().getOnEventResultListener().onNormeZoEventResult(eventType, eventResult);
		} catch (Throwable t) {
			Log.e("NormeZo", "Error notifying about event result", t);
		}
	}
}
