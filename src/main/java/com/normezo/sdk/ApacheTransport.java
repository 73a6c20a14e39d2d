/*
 * Sends SDK requests through an Apache HttpClient and turns each reply into a Response. execute
 * builds a POST or GET with createRequest, sets 30-second connect and read timeouts, runs it, and
 * reads the whole body with readBody before the entity is released. Only a 200 with a body counts
 * as success; other codes keep their body and status. After close sets the closed flag, execute no
 * longer sends anything.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class ApacheTransport implements Transport {
    private final HttpClient client;
    /**
     * Volatile so that a close on one thread is seen by execute on another; once set to true it is
     * never reset.
     */
    private volatile boolean closed;

    ApacheTransport(HttpClient client) {
        this.client = client;
        closed = false;
    }

    /**
     * An entity is attached only when the request has a body, so a POST with no params goes out
     * without one.
     */
    private static void setRequestBody(HttpEntityEnclosingRequestBase method, Request request) {
        final byte[] body = request.getBody();

        if(body != null) {
            method.setEntity(new ByteArrayEntity(body));
        }
    }

    /**
     * The entity is consumed in finally so the connection is released even when reading throws.
     * Errors from that release are only logged, so they never replace the read result or
     * exception. The length is narrowed to int, and an unknown length arrives as -1. A reply
     * without an entity (such as a 204) has no body: null.
     */
    private byte[] readBody(HttpResponse response, BufferPool bufferPool) throws IOException {
        HttpEntity entity = null;

        try {
            entity = response.getEntity();

            return entity == null ? null : IoUtils.readFully(entity.getContent(), (int) entity.getContentLength(), bufferPool);
        } finally {
            try {
                if(entity != null) entity.consumeContent();
            } catch (Throwable throwable) {
                Logger.logError(throwable);
            }
        }
    }

    @Override
    public Response execute(Request request, BufferPool bufferPool) throws IOException {
        final Response response = new Response();

        // After close, the new Response is returned as it is: success false, no body, status 0.
        if(closed)   return response;

        final HttpUriRequest httpRequest = createRequest(request);
        final HttpParams httpParams = httpRequest.getParams();

        // Both timeouts are in milliseconds and are set on this request's own params.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        final HttpResponse httpResponse = client.execute(httpRequest);
        // Without a status line no body is read, and the Response keeps status 0 and success
        // false.
        if (httpResponse.getStatusLine() != null) {
            final byte[] responseBody = readBody(httpResponse, bufferPool);
            if(httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                // A 200 whose reply has no entity counts as a failure, so success always comes
                // with a body.
                if(responseBody == null) {
                    response.setSuccess(false);
                } else {
                    response.setBody(responseBody);
                    response.setSuccess(true);
                }
            } else if(responseBody != null) {
                    // Other status codes keep success false but still pass any body on to the
                    // caller.
                    response.setBody(responseBody);
            }
            response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        }

        return response;
    }

    HttpUriRequest createRequest(Request request) {
        final HttpUriRequest httpRequest;

        // Type 1 becomes a JSON POST with caching turned off and type 2 a GET; any other type
        // throws before anything is sent.
        switch(request.getType()) {
            case 1:
                httpRequest = new HttpPost(request.getUrl());
                httpRequest.addHeader("Content-Type", "application/json");
                httpRequest.addHeader("Cache-Control", "no-cache");
                setRequestBody((HttpPost)httpRequest, request);
                break;
            case 2:
                httpRequest = new HttpGet(request.getUrl());
                break;
            default:
                throw new IllegalStateException("Unknown request method.");
        }

        return httpRequest;
    }

    @Override @TargetApi(Build.VERSION_CODES.FROYO)
    public void close() {
        // From Froyo on, only an AndroidHttpClient is closed here; on older releases the client's
        // connection manager is shut down instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (AndroidHttpClient.class.isInstance(client)) {
                ((AndroidHttpClient) client).close();
            }
        } else {
            client.getConnectionManager().shutdown();
        }
        closed = true;
    }
}
