/*
 * Resends requests stored while offline when a connectivity broadcast reports a connected network,
 * at most once per reconnection.
 */
package co.telvanor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.telvanor.utils.DebugLog;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static so it persists across receiver instances. Starting true makes the first connected
     * broadcast after the process starts trigger a resend, and only a no-connectivity broadcast
     * sets it again.
     */
    private static boolean reconnectPending = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        DebugLog.log("Network connection state change");
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {

                // Further connected broadcasts do nothing until a loss of connectivity has been
                // reported.
                if (reconnectPending) {
                    DebugLog.log("The netowrk connection changed:  " + netInfo.getTypeName());
                    reconnectPending = false;
                    RequestSender requestSender = new RequestSender();
                    requestSender.resendStoredRequests(context);
                }
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                reconnectPending = true;
                DebugLog.log("No network connectivity");
            }
        }
    }
}
