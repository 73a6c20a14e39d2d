/*
 * Builds and drives the feedback prompt that NormeZoActivity hosts for the feedback event.
 * parseBundle must succeed first: it reads the package whose feedback is wanted, and the activity
 * only forwards lifecycle calls and clicks after it returns true. configurePage turns the event's
 * UI configuration and built-in resources into a NormeZoStyledPageConfiguration, choosing colours,
 * icons and texts by the page's style type id, and hands it to the base class. onClick maps each
 * style's buttons to leave-feedback, remind-later or an email intent, and reports results and
 * custom events to NormeZo.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventType;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

final class NormeZoFeedbackPage extends NormeZoRulePageBase {

    /**
     * Package name read from the bundle in parseBundle; it is passed to the email intent builder,
     * and a missing or empty value makes the page invalid.
     */
    private String appPackageToUse;


    public NormeZoFeedbackPage(Bundle params, NormeZoEventTypes normeZoEventType) {
        // The base class receives THREE_BUTTONS_STYLE_1 as the style argument alongside the params
        // and event type.
        super(params, normeZoEventType, NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void configurePage(NormeZoActivity activity) {
        try {
            // The UI configuration is looked up for this page's own event type; each setter below
            // receives it together with a built-in resource id.
            NormeZoConfiguration.NormeZoPageConf uiConf = NormeZo.getConf().getUiConfByEventType(getEventType());

            NormeZoStyledPageConfiguration pageConfiguration = new NormeZoStyledPageConfiguration();

            //  General configuration
            pageConfiguration.setTopIconDrawable(uiConf, R.drawable.tap_reason_feedback_4, activity);
            pageConfiguration.setSelectionBGColor(uiConf, R.color.tap_reason_default_selected_color, activity);

            // The last argument true here differs from the false passed when TWO_BUTTONS_STYLE_2
            // sets the main title again below.
            pageConfiguration.setMainTitle(uiConf, R.string.tap_reason_feedback_dialog_main_title_text, activity, true);
            pageConfiguration.setSecondaryTitle(uiConf, activity, R.string.tap_reason_feedback_dialog_secondary_title_text);

            // Settings made before the switch apply to every style; the cases below add colours
            // and override some of these values.
            pageConfiguration.setOption1BtnTextShowIcon(uiConf.isOption1BtnTextShowIcon());
            pageConfiguration.setOption1BtnText(uiConf, activity, R.string.tap_reason_feedback_dialog_leave_feedback);
            pageConfiguration.setOption1BtnTextIsBold(uiConf.isOption1BtnTextIsBold());
            pageConfiguration.setOption1BtnDrawable(uiConf, R.drawable.tap_reason_23, activity);

            pageConfiguration.setOption2BtnText(uiConf, activity, R.string.tap_reason_feedback_dialog_leave_negative_feedback);
            pageConfiguration.setOption2BtnTextIsBold(uiConf.isOption2BtnTextIsBold());
            pageConfiguration.setShowOption2Btn(uiConf.isShowOption2Btn());

            pageConfiguration.setOption3BtnText(uiConf, activity, R.string.tap_reason_feedback_dialog_remind_later_option);
            pageConfiguration.setOption3BtnTextIsBold(uiConf.isOption3BtnTextIsBold());
            pageConfiguration.setShowOption3Btn(uiConf.isShowOption3Btn());


            // There is no default branch, so a style id outside these four keeps only the general
            // settings above.
            switch (getStyleTypeId()) {
                case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
                    pageConfiguration.setShowTopIcon(uiConf.isShowTopIcon());
                    pageConfiguration.setHeaderBGColor(uiConf, R.color.tap_reason_green, activity);

                    pageConfiguration.setMainTitleTextColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setSecondaryTitleTextColor(uiConf, R.color.tap_reason_white, activity);

                    pageConfiguration.setOption1BtnBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption1BtnTextColor(uiConf, R.color.tap_reason_black, activity);

                    pageConfiguration.setOption2BtnBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption2BtnTextColor(uiConf, R.color.tap_reason_black, activity);

                    pageConfiguration.setOption3BtnBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption3BtnTextColor(uiConf, R.color.tap_reason_black, activity);
                    break;
                // With only two buttons, option 2 is relabelled from the negative-feedback text to
                // the remind-later text, and a separator text is set between the options.
                case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
                    pageConfiguration.setShowTopIcon(uiConf.isShowTopIcon());
                    pageConfiguration.setMainTitleTextColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setSecondaryTitleTextColor(uiConf, R.color.tap_reason_black, activity);

                    pageConfiguration.setHeaderBGColor(uiConf, R.color.tap_reason_green, activity);
                    pageConfiguration.setBodyBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption1BtnBGColor(uiConf, R.color.tap_reason_green, activity);
                    pageConfiguration.setOption1BtnTextColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption2BtnBGColor(uiConf, android.R.color.transparent, activity);
                    pageConfiguration.setOption2BtnTextColor(uiConf, R.color.tap_reason_black, activity);
                    pageConfiguration.setOption2BtnDrawable(uiConf, R.drawable.tap_reason_29, activity);
                    pageConfiguration.setOption2BtnText(uiConf, activity, R.string.tap_reason_feedback_dialog_remind_later_option);
                    pageConfiguration.setOptionsSeparatorText(uiConf, activity, R.string.tap_reason_options_separator_text);
                    break;
                // This style always shows the top icon, ignoring the isShowTopIcon flag that the
                // first two styles use.
                case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:
                    pageConfiguration.setShowTopIcon(true);
                    pageConfiguration.setHeaderBGColor(uiConf, android.R.color.transparent, activity);
                    pageConfiguration.setBodyBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setMainTitleTextColor(uiConf, R.color.tap_reason_pomegranate_red, activity);
                    pageConfiguration.setSecondaryTitleTextColor(uiConf, R.color.tap_reason_concrete_grey, activity);

                    pageConfiguration.setOption1BtnBGColor(uiConf, R.color.tap_reason_nephritis_green, activity);
                    pageConfiguration.setOption1BtnTextColor(uiConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                    pageConfiguration.setOption2BtnBGColor(uiConf, R.color.tap_reason_orange_orange, activity);
                    pageConfiguration.setOption2BtnTextColor(uiConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                    pageConfiguration.setOption3BtnBGColor(uiConf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConfiguration.setOption3BtnTextColor(uiConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                    break;
                // The main title is set a second time with false as last argument, and top icon
                // visibility is not set here; option 2 again becomes remind-later, this time using
                // the rate dialog's text.
                case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2:
                    pageConfiguration.setMainTitle(uiConf, R.string.tap_reason_feedback_dialog_main_title_text, activity, false);

                    pageConfiguration.setMainTitleTextColor(uiConf, R.color.tap_reason_black, activity);
                    pageConfiguration.setSecondaryTitleTextColor(uiConf, R.color.tap_reason_black, activity);

                    pageConfiguration.setHeaderBGColor(uiConf, android.R.color.transparent, activity);
                    pageConfiguration.setBodyBGColor(uiConf, R.color.tap_reason_white, activity);
                    pageConfiguration.setOption1BtnTextColor(uiConf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConfiguration.setOption1BtnDrawable(uiConf, R.drawable.tap_reason_feedback_4, activity);
                    pageConfiguration.setOption2BtnTextColor(uiConf, R.color.tap_reason_midnight_blue_grey, activity);
                    pageConfiguration.setOption2BtnDrawable(uiConf, R.drawable.tap_reason_29, activity);
                    pageConfiguration.setOption2BtnText(uiConf, activity, R.string.tap_reason_rate_dialog_remind_later_option);
                    break;
            }

            //  Send the rest of the configurations over to the base
            configurePage(activity, pageConfiguration);
        } catch (Exception e) {
            // Any exception from the setters lands here, so configurePage(activity,
            // pageConfiguration) is skipped and the base class receives no configuration.
            Log.e("NormeZo", "Error parsing feedback page configuration", e);
        }
    }

    @Override
    public void onClick(NormeZoActivity activity, View view) {
        // Every listed branch finishes the activity before acting on the click; a style id outside
        // these four does nothing, not even finish.
        switch (getStyleTypeId()) {
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2:
                activity.finish();
                // Two-button layouts are matched by layout ids, not by the button ids used in the
                // three-button styles; any other view only closes the page.
                if (view.getId() == R.id.normeZoOption1BtnLayout) {
                    onLeaveFeedbackClick(activity);
                } else if (view.getId() == R.id.normeZoOption2BtnLayout) {
                    onRemindMeLaterClick(activity);
                }
                break;
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:
                activity.finish();
                // Options 1 and 2 both lead to the email flow and both notify a POSITIVE event
                // result; only the reported sub-result and custom event tell positive from
                // negative feedback.
                if (view.getId() == R.id.normeZoOption1Btn || view.getId() == R.id.normeZoOption2Btn) {
                    try {
                        notifyEventResult(NormeZoEventTypes.FEEDBACK_EVENT, NormeZoEventResult.POSITIVE);

                        if (view.getId() == R.id.normeZoOption1Btn) {
                            NormeZo.reportEventResult(NormeZoEventTypes.FEEDBACK_EVENT, NormeZoEventResult.POSITIVE, NormeZoEventSubResult.POSITIVE);
                            NormeZo.reportCustomEvent(NormeZoCustomEventType.POSITIVE_FEEDBACK, activity);
                        } else if (view.getId() == R.id.normeZoOption2Btn) {
                            NormeZo.reportEventResult(NormeZoEventTypes.FEEDBACK_EVENT, NormeZoEventResult.POSITIVE, NormeZoEventSubResult.NEGATIVE);
                            NormeZo.reportCustomEvent(NormeZoCustomEventType.NEGATIVE_FEEDBACK, activity);
                        }

                        // A registered listener that returns true from onNormeZoUserFeedback takes
                        // over, and no email intent is built.
                        if (NormeZo.getConf().getOnEventResultListener() != null) {
                            if (NormeZo.getConf().getOnEventResultListener().onNormeZoUserFeedback(NormeZoEventTypes.FEEDBACK_EVENT)) {
                                return;
                            }
                        }

                        //	Get the message for the action that was taken by the user
                        String customFeedbackMessageForAnalytics = null;
                        // Example: a click on option 1 formats the positive-feedback string with
                        // the configured app name, and that text goes to the email intent builder.
                        if (view.getId() == R.id.normeZoOption1Btn) {
                            customFeedbackMessageForAnalytics = activity.getString(R.string.tap_reason_feedback_send_email_positive_feedback, NormeZo.getConf().getAppName());
                        } else if (view.getId() == R.id.normeZoOption2Btn) {
                            customFeedbackMessageForAnalytics = activity.getString(R.string.tap_reason_feedback_send_email_negative_feedback, NormeZo.getConf().getAppName());
                        }

                        //  Build the intent to send the feedback
                        Intent emailIntent = NormeZoUtils.generateFeedbackEmailIntent(activity.getPackageManager(), appPackageToUse, customFeedbackMessageForAnalytics);
                        // A null intent is reported as an ERROR result with the missing-package
                        // sub-result, using this page's event type.
                        if (emailIntent == null) {
                            //  Report the missing app package as an error
                            NormeZo.reportEventResult(getEventType(), NormeZoEventResult.ERROR, NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
                        } else {
                            activity.startActivity(emailIntent);
                        }
                    } catch (Throwable t) {
                        // Any Throwable from reporting, the listener or starting the intent is
                        // logged here; the activity has already been told to finish.
                        Log.e("NormeZo", "Error while trying to get feedback from user", t);
                    }
                } else if (view.getId() == R.id.normeZoOption3Btn) {
                    // Option 3 is remind-later in both three-button styles.
                    onRemindMeLaterClick(activity);
                }
                break;
        }
    }

    @Override
    public boolean parseBundle() {
        // Starts as false, so a null or empty bundle, or a missing or empty package, makes the
        // activity treat the page as invalid.
        boolean isValid = false;
        Bundle params = getParams();

        if (params == null || params.isEmpty()) {
            Log.e("NormeZo", "FeedbackAppEvent - Please make sure that params bundle exists in the intent");
        } else {
            //  Load the app package
            if (params.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM"))
                appPackageToUse = params.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");

            // appPackageToUse is only assigned when the key is present, and TextUtils.isEmpty
            // rejects both null and an empty string; for example, a bundle holding only the event
            // type leaves it null, so false is returned.
            if (TextUtils.isEmpty(appPackageToUse)) {
                Log.e("NormeZo", "FeedbackAppEvent - No app package was provided");
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
