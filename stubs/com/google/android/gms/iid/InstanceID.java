// Stand-in for Google Play services InstanceID (not served): gives each install one token, made on
// the first request and kept in the app's preferences. No Google server is asked; the tokens given
// out are remembered with their install and sender, by which the GCM stand-in delivers.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceID {
    private static final Map<String, Pair<Context, String>> issued = new ConcurrentHashMap<>();
    private final Context context;
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** The same sender and scope always get the same token on this install. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // This never throws, where the real getToken does network work and throws IOException when
        // it fails.
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        issued.put(token, Pair.create(context, authorizedEntity));
        return token;
    }

    /** The install and the sender a token was given to, or null for a token never given out. */
    public static Pair<Context, String> install(String token) {
        return issued.get(token);
    }
}
