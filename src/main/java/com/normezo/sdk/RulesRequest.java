/*
 * Builds the body of the rules request from the core's keys, the user, the app package, the locale
 * and the analytics session. Constructing it only sets the parameters; sending is left to the
 * caller.
 */
package com.normezo.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the rules and page configurations: a JSON POST to /rules on the SDK's server
 * (see {@link Request#serverHost()}).
 */
final class RulesRequest extends Request {

    RulesRequest(long userToken, String userId, Context context, String locale, Analytics analytics) {
        super((byte) 1, serverHost(), "/rules");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("apiKey", NormeZoCore.getInstance().getApiKey());
        params.put("authKey", NormeZoCore.getInstance().getAuthKey());
        // -1 means no token, and then the key is left out instead of being sent as -1.
        if (userToken != -1) params.put("token", userToken);
        params.put("userId", userId);
        params.put("package", context.getPackageName());
        params.put("locale", locale);
        params.put("session", analytics.getSessionId());
        setParams(params);
    }
}
