/*
 * Sends JSON POST requests through the shared Volley queue when a network is connected, and
 * otherwise stores them in RequestDatabase. resendStoredRequests, which NetworkStateReceiver runs
 * on reconnection, deletes each stored row and dispatches it again. JSON requests go back through
 * sendRequest and are re-inserted if they fail, while file uploads are passed to S3Uploader.
 * address rewrites the host of every outgoing URL when a backend setting is present.
 */
package co.telvanor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import co.telvanor.utils.DebugLog;
import co.telvanor.utils.S3Uploader;

import java.util.List;

import org.json.JSONObject;

public class RequestSender {
       /**
        * Overwritten with the context of each sendRequest call.
        */
       public static Context appContext = null;

    public static void sendRequest(String url, JSONObject body, Context context, final ResponseCallback callback) {

        appContext = context;

        if (isNetworkAvailable(context)) {

            DebugLog.log("URL: " + url);

            //Tag the request body with the client platform
            try {
                // Mutates the caller's body object. A request stored while offline lacks this key
                // and gets it when resent.
                body.put("platform", "mobile");
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            DebugLog.log("BodyToSend: " + body.toString());

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, address(context, url), body, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    DebugLog.log("Server response: " + response.toString());

                    if (callback != null) {
                        callback.onResponse(response);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    DebugLog.log("Server error. message:" + volleyError.getMessage());
                    volleyError.printStackTrace();
                    if (callback != null) {
                        // The VolleyError is only logged; onError receives null.
                        callback.onError(null);
                    }
                }
            });

            request.setShouldCache(false);
            int socketTimeout = 30000;//30 seconds
            // 30 s timeout with one retry. With a backoff multiplier of 1, Volley doubles the
            // timeout to 60 s for the retry.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            request.setRetryPolicy(policy);

            // Access the RequestQueue through your singleton class.
            RequestManager.getInstance(context).addToRequestQueue(request);

        } else {

            DebugLog.log("No internet connection. Store request to :" + url);
            // Only url and body are kept, so the stored row is a JSON request with fileUpload
            // false. No callback is invoked in this branch.
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.setBody(body);
            networkRequest.setUrl(url);

            RequestDatabase db = new RequestDatabase(context);
            db.insertRequest(networkRequest);
        }
    }

    /**
     * The backend setting: when "co.telvanor.settings.backend_url" holds an address (such as
     * "http://127.0.0.1:8080"), every request goes there with its own path; unset, the address
     * stays as written.
     */
    public static String address(Context context, String url) {
        String backend = context.getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE)
                .getString("co.telvanor.settings.backend_url", "");
        if (backend.isEmpty()) {
            return url;
        }
        // The path starts at the first '/' after "://". A URL with no path after the host maps to
        // the bare backend value, and one without "://" is searched from index 2.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return backend + (path < 0 ? "" : url.substring(path));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and reports connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void resendStoredRequests(Context context) {
        RequestDatabase db = new RequestDatabase(context);
        List<NetworkRequest> requests = db.getPendingRequests();

        DebugLog.log("Checking DB to get all network requests and send them");

        for (int i = 0; i < requests.size(); i++) {
            // Each row is deleted before its request is dispatched, so a request that fails again
            // returns as a new row rather than a duplicate.
            db.deleteRequest(requests.get(i).getId());
            //if network request is file upload it is passed on to the uploader
            if (requests.get(i).isFileUpload()) {
                DebugLog.log("getting from network Q = " + requests.get(i).getFileName()
                        + " formattedDate = " + requests.get(i).getFormattedDate());

                S3Uploader.uploadOrQueue(requests.get(i).getFileName(),
                        requests.get(i).getOutputFileName(),
                        requests.get(i).getUId(),
                        requests.get(i).getFormattedDate(),
                        context
                );
            }
            //network request is not file upload so we can simply send it
            else {
                DebugLog.log("getting from network Q = " + requests.get(i).getUrl() + " info = " + requests.get(i).getBody().toString());

                // The copy keeps url, body and attempts, and its file fields stay null. Its body
                // gains the platform key inside sendRequest, so a re-stored row includes it.
                final NetworkRequest networkRequest = new NetworkRequest(requests.get(i).getUrl(), requests.get(i).getBody(), true);
                networkRequest.setAttempts(requests.get(i).getAttempts());

                // Responses to resent requests are only logged; a failed one is stored again.
                sendRequest(networkRequest.getUrl(), networkRequest.getBody(), context, new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onError(Exception error) {
                        // Re-inserting gives the request a new row id.
                        new RequestDatabase(context).insertRequest(networkRequest);
                    }
                });
            }
        }
    }
}
