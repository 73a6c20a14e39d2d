/*
 * Tracks calls across separate broadcasts to decide when to show the end-of-call prompt.
 * Outgoing-call broadcasts and RINGING state changes push the number onto a static stack. The IDLE
 * state takes the first recorded number, clears the stack and, if settings allow, starts either
 * the floating icon service or PopupEndCallActivity for that number. The fields are static because
 * each broadcast may reach a new receiver instance.
 */
package co.telvanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.telvanor.Views.EndCallFloatingService;
import co.telvanor.reminders.ReminderDbManager;

import com.quatezo.android.analytics.AnalyticsHandler;

import java.util.Stack;

/**
 * Receiver responsible for handling outgoing and ended calls.
 */
public class PhoneCallsReceiver extends BroadcastReceiver {
    static String logTag = "IncomingCallsReceiver";
    /**
     * The last phone state handled, used to drop repeated broadcasts of the same state.
     */
    static String lastState = "";
    static Stack<String> callNumbers = new Stack<String>();

    public static int getPendingCallCount() {
        return callNumbers.size();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "Recive invoked.  ");
        intent.getExtras();

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            handleOutgoingCall(context, intent);
        } else {
            handlePhoneState(context, intent);
        }
    }

    void handleOutgoingCall(Context context, Intent intent) {
        ReminderDbManager manager = new ReminderDbManager(context);
        // Outgoing numbers are recorded only when this setting is on; incoming ones are recorded
        // on RINGING regardless of it.
        if (manager.isShowPopupUponOutgoingCallEnd()) {
            recordCallNumber(intent);
        }
    }

    void recordCallNumber(Intent intent) {
        // Phone-state broadcasts carry the number as "incoming_number"; outgoing-call broadcasts
        // carry it as EXTRA_PHONE_NUMBER.
        String newNumber = intent.getStringExtra("incoming_number");
        if (newNumber == null) {
            newNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }

        Log.d(logTag, "New call detected: " + newNumber);
        if (newNumber != null && newNumber.length() > 0) {
            callNumbers.push(newNumber);
        }
        else {
            // An empty entry still marks that a call began, so IDLE reports missing call info
            // rather than no call at all.
            callNumbers.push("");
        }
    }

    void handlePhoneState(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.d(logTag, "Recived invoked, state = " + state);
        // A null or repeated state returns before the try block, so lastState keeps its value.
        if (state == null || (state != null && state.equals(lastState))) {
            Log.d(logTag, "IGNORING, State equals last state.");
            return;
        }

        try {
            if (callNumbers == null) {
                Log.d(logTag, " Creating new phone numbers stack");
                callNumbers = new Stack<String>();
            }
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                recordCallNumber(intent);
            }
            else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                if (callNumbers == null || callNumbers.size() <= 0) {
                    Log.w(logTag, "** IDLE state without incoming or outcoming call!!!");
                    AnalyticsHandler.getInstance().logEvent("end_call_popup_error_no_begining_of_call_detected", null, null);
                    return;
                }

                // Index 0 is the bottom of the stack, the first number pushed since the last
                // clear; pushes of A then B yield A.
                String lastCallPn = callNumbers.get(0);
                // Clearing at IDLE ends each call with an empty stack, so one call gives at most
                // one prompt.
                callNumbers.clear();
                if (lastCallPn.isEmpty()) {
                    Log.w(logTag, "** Failed to detect last call info"); 
                    AnalyticsHandler.getInstance().logEvent("end_call_popup_failed_no_last_call_info", null, null);
                }
                else {
                    ReminderDbManager manager = new ReminderDbManager(context);

                    if (manager.isShowPopupUponCallEnd()) {
                        // In small-icon mode the number goes to the floating service. Otherwise
                        // the popup activity starts, with NEW_TASK because a receiver has no
                        // activity task.
                        if (manager.isSmallIcon()) {
                                    // Show the floating icon
                                    Intent aIntent = new Intent(context, EndCallFloatingService.class);
                                    aIntent.putExtra("lastCallPn", lastCallPn);
                                    context.startService(aIntent);
                                }
                                else {
                                    Intent aIntent = PopupEndCallActivity.createIntent(context, lastCallPn);
                                    aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(aIntent);
                                }
                        }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Exception: " + e.toString());
        }finally {
            // Runs even when the IDLE branch returns early or an exception is caught, so the state
            // is always recorded once handled.
            lastState = state;
        }
    }
}
