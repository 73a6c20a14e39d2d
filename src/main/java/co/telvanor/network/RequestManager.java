/*
 * Lazily creates one process-wide Volley RequestQueue and hands requests to it.
 */
package co.telvanor.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
        private RequestQueue requestQueue;
        private static RequestManager instance;
        /**
         * Holds the context from the first getInstance call; later calls return the existing
         * instance and ignore their context.
         */
        private static Context appContext;

        private RequestManager(Context context) {
            appContext = context;
            requestQueue = getRequestQueue();
        }

        /**
         * Synchronized so concurrent first calls create one instance.
         */
        public static synchronized RequestManager getInstance(Context context) {
            if (instance == null) {
                instance = new RequestManager(context);
            }
            return instance;
        }

        public RequestQueue getRequestQueue() {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
            }
            return requestQueue;
        }

        public <T> void addToRequestQueue(Request<T> req) {
            getRequestQueue().add(req);
        }
    }
