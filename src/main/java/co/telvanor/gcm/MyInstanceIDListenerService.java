package co.telvanor.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated; restarts the registration.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The sender id ClickmeApp registers with; without it the service does nothing.
        intent.putExtra("SENDER_ID", "YOUR_GCM_SENDER_ID");
        // The refresh is handled by RegistrationIntentService, which runs on its own worker
        // thread.
        startService(intent);
    }
}
