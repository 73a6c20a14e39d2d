// Stand-in for Google Cloud Messaging's GcmListenerService (not served): a start of the service
// with a message hands its data to onMessageReceived on a worker thread. deliver is GCM's side: it
// starts the listener service of the install a token was given to, as Google's servers would.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;

import com.google.android.gms.iid.InstanceID;

public class GcmListenerService extends Service {

    /**
     * Sends data to the token's install: its service for com.google.android.c2dm.intent.RECEIVE is
     * started on the main thread, with the token's sender as "from". A token never given out gets
     * nothing.
     */
    public static void deliver(String token, Bundle data) {
        final Pair<Context, String> install = InstanceID.install(token);
        if (install == null) {
            return;
        }
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data)
                .putExtra("from", install.second).setPackage(install.first.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                intent.setClassName(install.first,
                        install.first.getPackageManager().resolveService(intent, 0).serviceInfo.name);
                install.first.startService(intent);
            }
        });
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every start is handled as a data message, where the real service also routes
                // deleted-message and send events to their own callbacks.
                Bundle data = intent.getExtras();
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
