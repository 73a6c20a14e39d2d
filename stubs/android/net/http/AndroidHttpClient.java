/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android no longer ships (it is not in
 * android-all 35). The SDK's Apache transport (com.normezo.sdk.RetryingHttpClient, API 8 only)
 * calls newInstance(String) and close(); the work is Apache httpclient 4.5.14's DefaultHttpClient,
 * whose close() shuts its connections down.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * A client that sends the given User-Agent; the caller sets timeouts per request.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        // Sets only the User-Agent, unlike Android's newInstance, which also set 60 s timeouts and
        // turned redirects off.
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
