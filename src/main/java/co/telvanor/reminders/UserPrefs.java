/*
 * Reads and writes single keys of a private preferences file. The singleton holds no state: every
 * call asks the passed Context for the file, so any Context of the app sees the same values. Each
 * setter uses commit, which writes to disk before returning and reports a result that these
 * setters do not use.
 */
package co.telvanor.reminders;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's account, push token and phone verification state, kept in the "clickme" preferences
 * file. Text getters give "" rather than null when nothing is stored; the "needed" flags stay true
 * until cleared.
 */
public class UserPrefs {

    /**
     * Created on first use by getInstance.
     */
    private static UserPrefs instance;

    /**
     * synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs();
        }
        return instance;
    }

    /**
     * MODE_PRIVATE makes the file readable by this app only.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("clickme", Context.MODE_PRIVATE);
    }

    public String getUid(Context context) {
        return prefs(context).getString("co.telvanor.user.uid", "");
    }

    public void setUid(Context context, String uid) {
        prefs(context).edit().putString("co.telvanor.user.uid", uid).commit();
    }

    public String getGcmToken(Context context) {
        return prefs(context).getString("co.telvanor.user.gcmToken", "");
    }

    public void setGcmToken(Context context, String token) {
        prefs(context).edit().putString("co.telvanor.user.gcmToken", token).commit();
    }

    /**
     * Defaults to true, so registration stays due until clearUserRegNeeded runs; nothing here sets
     * it back to true.
     */
    public boolean isUserRegNeeded(Context context) {
        return prefs(context).getBoolean("co.telvanor.user.regNeeded", true);
    }

    public void clearUserRegNeeded(Context context) {
        prefs(context).edit().putBoolean("co.telvanor.user.regNeeded", false).commit();
    }

    public boolean isSmsAuthNeeded(Context context) {
        return prefs(context).getBoolean("co.telvanor.user.smsAuthNeeded", true);
    }

    public void clearSmsAuthNeeded(Context context) {
        prefs(context).edit().putBoolean("co.telvanor.user.smsAuthNeeded", false).commit();
    }

    /**
     * The three verification flags are separate keys: clearing one leaves the others true.
     */
    public boolean isSmsFirstVerificationNeeded(Context context) {
        return prefs(context).getBoolean("co.telvanor.user.smsFirstVerificationNeeded", true);
    }

    public void clearSmsFirstVerificationNeeded(Context context) {
        prefs(context).edit().putBoolean("co.telvanor.user.smsFirstVerificationNeeded", false).commit();
    }

    /**
     * When the phone verification is due next, in ms; 0 means never.
     */
    public long getVerificationTime(Context context) {
        return prefs(context).getLong("co.telvanor.user.verificationTime", 0);
    }

    /**
     * Storing 0 returns to the never state.
     */
    public void setVerificationTime(Context context, long time) {
        prefs(context).edit().putLong("co.telvanor.user.verificationTime", time).commit();
    }

    public boolean isVerificationPopupFirstTime(Context context) {
        return prefs(context).getBoolean("co.telvanor.user.verificationPopupFirstTime", true);
    }

    /**
     * Unlike the clear methods, this takes a value, so the flag can be turned back on.
     */
    public void setVerificationPopupFirstTime(Context context, boolean firstTime) {
        prefs(context).edit().putBoolean("co.telvanor.user.verificationPopupFirstTime", firstTime).commit();
    }
}
