/*
 * Collects name, password and push token through setters and turns them, with the device's number,
 * into a JSON request body. buildRequestJson refreshes the static phoneNumber on every call, so
 * the value seen elsewhere is whatever the last build read.
 */
package co.telvanor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a /users/register request. Name and password go under the keys the login request
 * uses.
 */
public class UserInfo {

    /**
     * The device's own number, read by buildRequestJson; null when the device does not tell it.
     */
    public static String phoneNumber;

    private String userName;
    private String password;
    private String pushToken;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Values that are still null are left out of the JSON, because JSONObject.put with a null
     * value removes the key.
     */
    public JSONObject buildRequestJson(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can also give an empty string, which is sent as it is.
            phoneNumber = telephony.getLine1Number();
        } catch (SecurityException e) {
            // Without the phone permission the number stays unknown.
        }
        JSONObject json = new JSONObject();
        try {
            json.put("userName", userName);
            json.put("password", password);
            json.put("token", pushToken);
            json.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
