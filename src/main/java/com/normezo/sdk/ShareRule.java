/*
 * Maps a share rule's event type to the app whose share page it opens.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoGeneralCons.NormeZoAppType;

/**
 * A rule that opens a share page: its event type names the app the page shares through.
 */
final class ShareRule extends Rule {

    NormeZoAppType getAppType() {
        switch (getEventType()) {
            case SHARE_APP_TO_VK_EVENT: return NormeZoAppType.VK;
            case SHARE_APP_TO_TWITTER_EVENT: return NormeZoAppType.TWITTER;
            case SHARE_APP_TO_FACEBOOK_EVENT: return NormeZoAppType.FACEBOOK;
            case SHARE_APP_TO_WHATSAPP_EVENT: return NormeZoAppType.WHATSAPP;
            case SHARE_APP_TO_WECHAT_EVENT: return NormeZoAppType.WECHAT;
            case SHARE_APP_TO_KAKAO_EVENT: return NormeZoAppType.KAKAO;
            case SHARE_APP_TO_KIK_EVENT: return NormeZoAppType.KIK;
            case SHARE_APP_TO_LINE_EVENT: return NormeZoAppType.LINE;
            case SHARE_APP_TO_VIBER_EVENT: return NormeZoAppType.VIBER;
            case SHARE_APP_TO_SMS_EVENT: return NormeZoAppType.SMS;
            // Any event type not listed above, including types that are not share events, falls
            // back to HANGOUTS rather than failing.
            default: return NormeZoAppType.HANGOUTS;
        }
    }
}
