/*
 * Shows a prompt asking the user to share text, and optionally an image, through one chosen
 * messaging or social app, and launches that app if the user accepts. parseBundle fills the
 * package, app type, text and image fields from the params bundle, and the rule is valid only with
 * a non-empty package and a recognised app type. configurePage builds a styled page whose default
 * icon and colours follow appType, then applies overrides for the template from getStyleTypeId.
 * onClick routes presses by template to the share, feedback or remind-later handlers, and
 * onActivityResult reports when the launched app returns RESULT_OK.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

import java.io.File;

/**
 * Passes UI_TEMPLATE_TWO_BUTTONS_STYLE_1 to the base constructor with the extras and event type.
 * The other template branches in configurePage and onClick run only when getStyleTypeId reports a
 * different id.
 */
final class NormeZoShareAppPage extends NormeZoRulePageBase {

    /**
     * Given to startActivityForResult when the share intent is launched, and matched in
     * onActivityResult. Results arriving with any other request code are ignored.
     */
    private static final int SHARE_APP_REQUEST_CODE = 1;

    /**
     * Looked up with NormeZoUtils.findIntentForPackage on click. parseBundle marks the rule
     * invalid when this is null or empty.
     */
    private String appPackageToUse;
    /**
     * Placed in EXTRA_TEXT. It stays null when the bundle lacks the key, and the intent is still
     * sent.
     */
    private String textToShare;
    /**
     * File path of an optional image. It is attached only if, at click time, it is non-empty,
     * storage is readable and the file exists.
     */
    private String imgPath;
    /**
     * Chooses the default icon and colours. It stays null unless the bundle held an id that
     * getById resolves.
     */
    private NormeZoGeneralCons.NormeZoAppType appType;

    public NormeZoShareAppPage(Bundle extras, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
        super(extras, eventType, NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1);
    }

    /**
     * Maps appType to a brand icon, or tap_reason_10 for a type with no case. A switch on a null
     * enum throws NullPointerException, so parseBundle must have resolved appType first. The
     * result is used for the top icon and for the option 1 button drawable.
     */
    private int getDefaultTopIconByAppType() {
        int resId = R.drawable.tap_reason_10;
        switch (appType){
            case TWITTER:
                resId = R.drawable.tap_reason_19;
                break;
            case FACEBOOK:
                resId = R.drawable.tap_reason_facebook_6;
                break;
            case WHATSAPP:
                resId = R.drawable.tap_reason_whatsapp_3;
                break;
            case KAKAO:
                resId = R.drawable.tap_reason_kakao_2 ;
                break;
            case VK:
                resId = R.drawable.tap_reason_vk_3;
                break;
            case WECHAT:
                resId = R.drawable.tap_reason_wechat_2;
                break;
            case KIK:
                resId = R.drawable.tap_reason_kik_1;
                break;
            case LINE:
                resId = R.drawable.tap_reason_line_2;
                break;
            case VIBER:
                resId = R.drawable.tap_reason_viber_1;
                break;
            case SMS:
                resId = R.drawable.tap_reason_sms_1;
                break;
            case HANGOUTS:
                resId = R.drawable.tap_reason_google_hangouts_1;
                break;
        }
        return resId;
    }

    /**
     * The four text defaults are fixed resources and do not depend on appType, unlike the icon and
     * colour helpers.
     */
    private int getDefaultMainTitle() {
        return R.string.tap_reason_share_app_main_title_text;
    }

    private int getDefaultSecondaryTitle() {
        return R.string.tap_reason_share_app_secondary_title_text;
    }

    private int getDefaultOption1Text() {
        return R.string.tap_reason_share_app_option_btn;
    }

    private int getDefaultOption2Text() {
        return R.string.tap_reason_share_app_remind_later_option_btn;
    }

    /**
     * Body background per app type, white for unmatched types. It has the same null precondition
     * as the icon helper.
     */
    private int getDefaultBackgroundColor(){
        int resId = R.color.tap_reason_white;
        switch (appType){
            case TWITTER:
                resId = R.color.tap_reason_twitter_bg;
                break;
            case FACEBOOK:
                resId = R.color.tap_reason_facebook_bg;
                break;
            case WHATSAPP:
                resId = R.color.tap_reason_whatsapp_bg;
                break;
            case KAKAO:
                resId = R.color.tap_reason_kakao_bg;
                break;
            case VK:
                resId = R.color.tap_reason_vk_bg;
                break;
            case WECHAT:
                resId = R.color.tap_reason_wechat_bg;
                break;
            case KIK:
                resId = R.color.tap_reason_kik_bg;
                break;
            case LINE:
                resId = R.color.tap_reason_line_bg;
                break;
            case VIBER:
                resId = R.color.tap_reason_viber_bg;
                break;
            case SMS:
                resId = R.color.tap_reason_sms_bg;
                break;
            case HANGOUTS:
                resId = R.color.tap_reason_google_hangouts_bg;
                break;
        }
        return resId;
    }

    /**
     * Header colour per app type, white for unmatched types. The two-button style 1 template also
     * uses it as the share button background, so the button matches the header.
     */
    private int getDefaultHeaderColor(){
        int resId = R.color.tap_reason_white;
        switch (appType){
            case TWITTER:
                resId = R.color.tap_reason_twitter_title;
                break;
            case FACEBOOK:
                resId = R.color.tap_reason_facebook_title;
                break;
            case WHATSAPP:
                resId = R.color.tap_reason_whatsapp_title;
                break;
            case KAKAO:
                resId = R.color.tap_reason_kakao_title;
                break;
            case VK:
                resId = R.color.tap_reason_vk_title;
                break;
            case WECHAT:
                resId = R.color.tap_reason_wechat_title;
                break;
            case KIK:
                resId = R.color.tap_reason_kik_title;
                break;
            case LINE:
                resId = R.color.tap_reason_line_title;
                break;
            case VIBER:
                resId = R.color.tap_reason_viber_title;
                break;
            case SMS:
                resId = R.color.tap_reason_sms_title;
                break;
            case HANGOUTS:
                resId = R.color.tap_reason_google_hangouts_title;
                break;
        }
        return resId;
    }

    /**
     * Resolves a launch intent for appPackageToUse, adds the share payload, reports a positive
     * result and starts the target app. If the package has no intent, it reports an error and
     * closes the page.
     */
    private void onShareAppClick(NormeZoActivity ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent targetIntent = NormeZoUtils.findIntentForPackage(pm, appPackageToUse);
        // No intent means nothing to launch. The ERROR_APP_PACKAGE_DOESNT_EXIST sub-result is
        // reported and the activity finishes, so no share is attempted and no positive result is
        // sent.
        if (targetIntent == null) {
            NormeZo.reportEventResult(getEventType(),
                    NormeZoAdvancedListener.NormeZoEventResult.ERROR,
                    NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);

            ctx.finish();
        }else {
            targetIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            try {
                // The checks short-circuit in order. An empty path skips the storage check, and
                // the file existence test runs last. Any exception here leaves the intent carrying
                // only the text.
                if (!TextUtils.isEmpty(imgPath) &&
                        NormeZoUtils.isExternalStorageReadable(ctx.getPackageManager(), ctx.getPackageName()) &&
                        new File(imgPath).exists()) {
                    targetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
                    // Replaces the intent's type with a wildcard only when a stream is attached.
                    // Without an image, the intent keeps the type it came with.
                    targetIntent.setType("*/*");
                }
            } catch (Exception ignored) {

            }

            // A positive result is reported as soon as the user chooses to share, before the
            // target app runs. A later RESULT_OK adds a second report carrying a sub-result.
            NormeZo.reportEventResult(getEventType(),
                    NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);

            notifyEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);


            // Unlike the error branch, this path does not finish the page, so the activity can
            // still receive the result in onActivityResult.
            ctx.startActivityForResult(targetIntent, SHARE_APP_REQUEST_CODE);
        }
    }

    @Override
    @SuppressLint({"ResourceAsColor", "CutPasteId"})
    protected void configurePage(NormeZoActivity ctx) {
        // The configuration for this event type is passed to every setter together with a default
        // resource.
        NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());

        NormeZoStyledPageConfiguration uiConf = new NormeZoStyledPageConfiguration();

        // Shared setup that runs before the template switch. Some cases replace it: two-button
        // style 2 swaps the icon for a heart and resets the title with the flag set to false.
        uiConf.setTopIconDrawable(pageConf, getDefaultTopIconByAppType(), ctx);

        uiConf.setSelectionBGColor(pageConf,R.color.tap_reason_default_selected_color, ctx);

        uiConf.setMainTitle(pageConf, getDefaultMainTitle(), ctx, true);

        uiConf.setSecondaryTitle(pageConf, ctx, getDefaultSecondaryTitle());

        // Configure btn 1
        uiConf.setOption1BtnText(pageConf, ctx, R.string.tap_reason_share_app_option_btn);
        uiConf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
        // Defaults the share button icon to the app's brand icon. Two-button style 1 later
        // replaces it with tap_reason_23.
        uiConf.setOption1BtnDrawable(pageConf, getDefaultTopIconByAppType(), ctx);
        uiConf.setOption1BtnTextShowIcon(pageConf.isOption1BtnTextShowIcon());

        uiConf.setHeaderBGColor(pageConf, getDefaultHeaderColor(), ctx);
        uiConf.setBodyBGColor(pageConf, getDefaultBackgroundColor(), ctx);

        // Each case sets colours, texts and visibility for one layout template. A template id not
        // listed keeps only the shared setup above.
        switch (getStyleTypeId()) {
            // White titles, white buttons with black text, option 2 as leave feedback and option 3
            // as remind later. Visibility of options 2 and 3 comes from pageConf.
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
                uiConf.setShowTopIcon(pageConf.isShowTopIcon());

                uiConf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, ctx);

                uiConf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_white, ctx);

                uiConf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, ctx);
                uiConf.setOption1BtnTextColor(pageConf, R.color.tap_reason_black, ctx);

                // Configure btn 2
                uiConf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, ctx);

                uiConf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, ctx);

                uiConf.setOption2BtnText(pageConf, ctx, R.string.tap_reason_share_app_leave_feedback);

                uiConf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
                uiConf.setShowOption2Btn(pageConf.isShowOption2Btn());

                uiConf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, ctx);

                uiConf.setOption3BtnTextColor(pageConf, R.color.tap_reason_black, ctx);

                uiConf.setOption3BtnText(pageConf, ctx, R.string.tap_reason_share_app_remind_later_option_btn);

                uiConf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());

                uiConf.setShowOption3Btn(pageConf.isShowOption3Btn());
                break;
            // This is the template passed in the constructor. The share button takes the header
            // colour with white text, remind later is transparent with black text, and separator
            // text sits between the options.
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
                uiConf.setShowTopIcon(pageConf.isShowTopIcon());

                uiConf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, ctx);

                uiConf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, ctx);
                // Configure share option

                uiConf.setOption1BtnBGColor(pageConf, getDefaultHeaderColor(), ctx);
                uiConf.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, ctx);
                uiConf.setOption1BtnText(pageConf, ctx, getDefaultOption1Text());

                uiConf.setOption1BtnDrawable(pageConf, R.drawable.tap_reason_23, ctx);

                // Configure ask later option

                uiConf.setOption2BtnBGColor(pageConf, android.R.color.transparent, ctx);
                uiConf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, ctx);
                uiConf.setOption2BtnText(pageConf, ctx, getDefaultOption2Text());

                uiConf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());

                uiConf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, ctx);
                uiConf.setOptionsSeparatorText(pageConf, ctx, R.string.tap_reason_options_separator_text);
                break;
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:
                // Makes the header transparent, overriding the app-coloured header set before the
                // switch. The top icon is then forced visible whatever pageConf says.
                uiConf.setHeaderBGColor(pageConf, android.R.color.transparent, ctx);

                uiConf.setShowTopIcon(true);

                uiConf.setMainTitleTextColor(pageConf, R.color.tap_reason_pomegranate_red, ctx);

                uiConf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_concrete_grey, ctx);

                // Configure btn 1
                uiConf.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green, ctx);
                uiConf.setOption1BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, ctx);

                // Configure btn 2
                uiConf.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange, ctx);

                uiConf.setOption2BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, ctx);

                uiConf.setOption2BtnText(pageConf, ctx, R.string.tap_reason_share_app_leave_feedback);

                uiConf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
                uiConf.setShowOption2Btn(pageConf.isShowOption2Btn());


                uiConf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());

                uiConf.setOption3BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, ctx);

                uiConf.setOption3BtnText(pageConf, ctx, R.string.tap_reason_share_app_remind_later_option_btn);

                uiConf.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey, ctx);
                uiConf.setShowOption3Btn(pageConf.isShowOption3Btn());
                break;
            // Keeps the body and icon fully neutral and sets no visibility flags. The remind-later
            // button reuses the rate dialog string instead of the share one.
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_2:
                uiConf.setTopIconDrawable(pageConf, R.drawable.tap_reason_pink_heart, ctx);
                uiConf.setMainTitle(pageConf, getDefaultMainTitle(), ctx, false);
                uiConf.setMainTitleTextColor(pageConf, R.color.tap_reason_black, ctx);
                uiConf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, ctx);
                uiConf.setHeaderBGColor(pageConf, android.R.color.transparent, ctx);
                uiConf.setBodyBGColor(pageConf, R.color.tap_reason_white, ctx);
                // Configure share option
                uiConf.setOption1BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, ctx);
                // Configure ask later option
                uiConf.setOption2BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, ctx);
                uiConf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, ctx);
                uiConf.setOption2BtnText(pageConf, ctx, R.string.tap_reason_rate_dialog_remind_later_option);
                break;
        }

        // Hands the finished configuration to the base overload that takes it.
        configurePage(ctx, uiConf);
    }

    /**
     * Returns true only when the bundle gives a non-empty package and a type id that getById
     * resolves. For example, a package with an unknown id gives false, and a known id with an
     * empty package also gives false. Text and image are optional either way.
     */
    @Override
    public boolean parseBundle() {
        // The rule is valid only when a known app type is given along with a package
        boolean isValidRule = false;
        // Starts true so that, once the type resolves, validity depends only on whether a package
        // was found.
        boolean hasAppPackage = true;
        Bundle extras = getParams();
        if (extras != null && !extras.isEmpty()) {

            if (extras.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
                this.appPackageToUse = extras.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");
            }
            // Runs even when the key is missing, so an absent key counts as no package because the
            // field stays null.
            if (TextUtils.isEmpty(appPackageToUse)) {
                Log.e("NormeZo", "ShareAppEvent - no app package was provided");
                hasAppPackage = false;
            }
            if (extras.containsKey("TR_INTENT_APP_TYPE_PARAM")) {
                int appTypeId = extras.getInt("TR_INTENT_APP_TYPE_PARAM");
                appType = NormeZoGeneralCons.NormeZoAppType.getById(appTypeId);
                if (appType == null) {
                    Log.e("NormeZo", "ShareAppEvent - Unknown app type with id - " + appTypeId);
                } else {
                    // The package is checked first, so hasAppPackage is already final when the
                    // type is resolved here.
                    isValidRule = hasAppPackage;
                }
            }
            if (extras.containsKey("TR_INTENT_TEXT_TO_SHARE_PARAM")) {
                this.textToShare = extras.getString("TR_INTENT_TEXT_TO_SHARE_PARAM");
            }
            if (extras.containsKey("TR_INTENT_IMG_TO_SHARE_PARAM")) {
                this.imgPath = extras.getString("TR_INTENT_IMG_TO_SHARE_PARAM");
            }
        } else {
            // A null or empty bundle leaves isValidRule false.
            Log.e("NormeZo", "ShareAppEvent - Please make sure that params bundle exists in the intent");
        }

        return isValidRule;
    }

    @Override
    public void onActivityResult(NormeZoActivity ctx, int requestCode, int resultCode, Intent data) {
        // Only the share request is handled. A non-OK result adds nothing beyond the positive
        // result already sent on click.
        switch (requestCode) {
            case SHARE_APP_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    NormeZo.reportEventResult(getEventType(),
                            NormeZoAdvancedListener.NormeZoEventResult.POSITIVE,
                            NormeZoAdvancedListener.NormeZoEventSubResult.TRIGGERED_ACTION_RESULT_OK);
                }
        }
    }

    @Override
    public void onClick(NormeZoActivity ctx, View v) {
        int id = v.getId();

        // Three-button templates match the button ids, while the two-button branch matches the
        // layout ids that wrap the buttons.
        switch (getStyleTypeId()) {
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_1:
            case NormeZoPageConf.UI_TEMPLATE_THREE_BUTTONS_STYLE_2:

                if (id == R.id.normeZoOption1Btn) {
                    onShareAppClick(ctx);
                }
                if (id == R.id.normeZoOption2Btn) {
                    onLeaveFeedbackClick(ctx);
                }
                if (id == R.id.normeZoOption3Btn) {
                    onRemindMeLaterClick(ctx);
                    // The page closes after remind later. After a share click it closes only when
                    // the package could not be resolved.
                    ctx.finish();
                }
                break;
            case NormeZoPageConf.UI_TEMPLATE_TWO_BUTTONS_STYLE_1:
            // Also covers two-button style 2 and any unlisted template id, so those use the
            // two-button layout ids.
            default: {

                if (id == R.id.normeZoOption1BtnLayout) {
                    onShareAppClick(ctx);
                }
                if (id == R.id.normeZoOption2BtnLayout) {
                    onRemindMeLaterClick(ctx);
                    ctx.finish();
                }
                break;
            }
        }
    }
}
