// Stand-in for Google Cloud Messaging's topic subscriptions (not served): keeps the topics each
// token is subscribed to in the app's preferences. No Google server is asked.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * Any topic is kept and nothing blocks here, where the real subscribe rejects a name that does
     * not start with /topics/.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics|" + registrationToken, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics|" + registrationToken, topics).commit();
    }
}
