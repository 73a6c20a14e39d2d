/*
 * Receives either the parsed JSON reply or an error; sendRequest passes null to onError.
 */
package co.telvanor.network;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject response);
    void onError(Exception e);
}
