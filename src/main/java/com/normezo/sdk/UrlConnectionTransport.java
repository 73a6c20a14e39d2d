/*
 * Sends SDK requests over HttpURLConnection, opening a new connection for each call. execute opens
 * and configures the connection, sets the method and writes any JSON body, and reads the status
 * code. It then reads the body from the normal or the error stream and disconnects. Only a 200
 * with a body counts as success. Nothing is held between calls, so close has nothing to release.
 */
package com.normezo.sdk;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlConnectionTransport implements Transport {
    private HttpURLConnection openConnection(URL url) throws IOException
    {
        final HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();

        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(30000);
        httpURLConnection.setUseCaches(false);
        // This is a static setting, so it applies to every HttpURLConnection in the process, not
        // only this one.
        HttpURLConnection.setFollowRedirects(true);
        // Asks the server not to compress the reply.
        httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");

        return httpURLConnection;
    }

    /**
     * Must run before getResponseCode, because a POST body is written here and the request goes
     * out when the status is first read.
     */
    private void configureMethod(HttpURLConnection connection, Request request) throws IOException {
        switch(request.getType()) {
            case 1:
                connection.setRequestMethod("POST");
                writeBody(connection, request);
                break;
            case 2:
                connection.setRequestMethod("GET");
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private byte[] readBody(HttpURLConnection connection, BufferPool bufferPool) {
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            // error responses expose their body through the error stream
            stream = connection.getErrorStream();
        }

        // getContentLength is -1 when the reply gives no length.
        return IoUtils.readFully(stream, connection.getContentLength(), bufferPool);
    }

    private void writeBody(HttpURLConnection connection, Request request) throws IOException {
        BufferedOutputStream output = null;
        try
        {
            final byte[] body = request.getBody();
            if( body != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", "application/json");
                // Sets Content-Length from the byte count and streams the body without buffering
                // it all; it has to be called before getOutputStream.
                connection.setFixedLengthStreamingMode(body.length);
                output = new BufferedOutputStream(connection.getOutputStream());
                output.write(body);
                }
        }
        finally {
            // Closing the output ends the body; errors from closing are not reported.
            IoUtils.closeQuietly(output);
        }
    }

    @Override
    public Response execute(Request request, BufferPool bufferPool) throws IOException {
        final Response response = new Response();
        response.setSuccess(false);

        HttpURLConnection connection = null;
        try
        {
            connection = openConnection(new URL(request.getUrl()));
            configureMethod(connection, request);
            final int responseCode = connection.getResponseCode();
            response.setStatusCode(responseCode);

            final byte[] responseBody = readBody(connection, bufferPool);
            // A 200 without a body counts as a failure; other codes keep success false but still
            // pass any body on.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                if(responseBody == null) {
                    response.setSuccess(false);
                } else {
                    response.setBody(responseBody);
                    response.setSuccess(true);
                }
            } else if(responseBody != null) {
                    response.setBody(responseBody);
            }

        } finally {
            // Runs even when sending or reading throws, so a failed call does not leave its
            // connection open.
            if(connection != null) connection.disconnect();
        }

        return response;
    }

    @Override
    public void close() {

    }
}
