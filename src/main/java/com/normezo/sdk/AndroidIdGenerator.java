/*
 * Returns ANDROID_ID, and asks FallbackIdGenerator, built with the same Context, for an id only
 * when that is null or empty.
 */
package com.normezo.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The user id from the device's ANDROID_ID; a random one when the device has none.
 */
final class AndroidIdGenerator {

    private final Context context;

    AndroidIdGenerator(Context context) {
        this.context = context;
    }

    String generate() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? new FallbackIdGenerator(context).generate() : id;
    }
}
