/*
 * Listens for incoming SMS and, when a message body contains the app's verification marker text,
 * extracts the code after the colon and posts it with the stored user id to the confirm endpoint.
 * The response status then decides whether PhoneVerification completes verification, or a failure
 * toast is shown, popups are cancelled and the user is sent home.
 */
package co.telvanor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import co.telvanor.Views.PhoneVerification;
import co.telvanor.network.RequestSender;
import co.telvanor.network.ResponseCallback;
import co.telvanor.reminders.UserPrefs;

import com.quatezo.android.analytics.AnalyticsHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
        {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                // Any exception while parsing, such as missing pdus or a malformed PDU, is
                // swallowed, so that SMS is simply ignored.
                try
                {
                    // One raw PDU byte array per message part; a long SMS arrives as several
                    // parts, and each part is checked on its own.
                    Object[] pdus = (Object[])bundle.get("pdus");

                    SmsMessage[] msgs = new SmsMessage[pdus.length];

                    for(int i=0; i<msgs.length; i++)
                    {
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        String address = msgs[i].getOriginatingAddress();

                        String str = msgs[i].getMessageBody();

                        Log.d("CM", "Got SMS.");

                        // Matching is per part, so a marker split across two parts is not found,
                        // and a marker in several parts calls confirmCode once for each.
                        if(str.contains("Your ClickMe"))
                        {
                            confirmCode(str, context);
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    public void confirmCode(String aCode, final Context aContext)
    {
        // Strip the code
        int startIndex = aCode.indexOf(":") + 2;

        // The code starts two characters after the first colon, skipping the colon and one space:
        // "... code: 1234" gives "1234". With no colon, indexOf returns -1 and the code is
        // everything after the first character.
        String code = aCode.substring(startIndex);

        Log.d("CM", "Got the verification code.");

        String userId = UserPrefs.getInstance().getUid(aContext);
        String url = "https://test.service.example/users/confirm";

        JSONObject obj = new JSONObject();
        // A JSONException here only leaves a field out of the body; the request is still sent.
        try
        {
            obj.put("code", code);
            obj.put("userId", userId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        RequestSender.sendRequest(url, obj, aContext, new ResponseCallback()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.d("CM", "User confirm: " + response.toString());

                // Any status other than an explicit "error" counts as success; a response without
                // a status keeps this default and is treated as a failure.
                String status = "error";

                try
                {
                    status = response.getString("status");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                PhoneVerification verification = new PhoneVerification(aContext);

                if(!status.equals("error"))
                {
                    AnalyticsHandler.getInstance().logEvent("phone_verification_SMS_verified", null, null);
                    verification.onPhoneVerified();
                }
                else
                {
                    Toast.makeText(aContext, "Code verification failed", Toast.LENGTH_SHORT).show();
                    verification.cancelPopups();
                    verification.navigateToHome();
                }
            }

            @Override
            public void onError(Exception e)
            {
                // Network errors are only logged; the verification popups are left as they are.
                Log.d("CM", "User code confirm error");

            }
        });
    }
}
