// Stand-in for the Facebook SDK (Facebook login is not rebuilt): initialising keeps the context,
// and nothing talks to Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        // Only keeps the context, unlike Facebook's, which also loads the app's settings.
        applicationContext = context.getApplicationContext();
    }
}
