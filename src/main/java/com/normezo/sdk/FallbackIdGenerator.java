/*
 * Returns a fresh random UUID string on each call; nothing is kept, so every call gives a
 * different id.
 */
package com.normezo.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * A random user id, for devices without ANDROID_ID.
 */
final class FallbackIdGenerator {

    FallbackIdGenerator(Context context) {
    }

    String generate() {
        return UUID.randomUUID().toString();
    }
}
