/*
 * Uploads a local file by HTTP PUT to a key built from the user id, a folder name and a file name,
 * or records the same four values for a later attempt while offline. uploadOrQueue decides which
 * at call time; upload streams the file and only logs the outcome. The key is built here and not
 * returned, so callers must build any address they share from the same values, with the folder
 * name from generateUniqueFileName.
 */
package co.telvanor.utils;

import android.content.Context;

import co.telvanor.network.NetworkRequest;
import co.telvanor.network.RequestDatabase;
import co.telvanor.network.RequestSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Puts a user's file in the uploads bucket as bucket/uId/formattedDate/outputFileName, the address
 * that shared messages carry. Offline, the upload is stored in RequestDatabase and
 * RequestSender.resendStoredRequests passes it back here once the network returns.
 */
public class S3Uploader {

    /**
     * Base of every upload key; the trailing slash lets the user id follow directly.
     */
    public static final String BUCKET_URL = "https://s3-eu-west-1.amazonaws.com/example-user-uploads/";

    /**
     * A folder name made from the current time, down to the millisecond.
     */
    public static String generateUniqueFileName() {
        // Two calls in the same millisecond give the same name, and so the same folder.
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
    }

    /**
     * Returns at once: the upload runs on its own thread.
     */
    public static void uploadOrQueue(final String localPath, final String outputFileName, final String uId,
                                     final String formattedDate, Context context) {
        // Connectivity is checked once, here. Losing it during an upload only fails the PUT, which
        // is logged and not queued.
        if (RequestSender.isNetworkAvailable(context)) {
            // The address is built on the calling thread, so the thread below needs only strings
            // and no Context.
            final String url = RequestSender.address(context, BUCKET_URL + uId + "/" + formattedDate + "/" + outputFileName);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(localPath, url);
                }
            }).start();
        } else {
            DebugLog.log("No internet connection. Store upload of: " + localPath);
            // Only the four pieces of the key are stored, so the later attempt rebuilds the same
            // address; the file must still exist at localPath by then.
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.setFileName(localPath);
            networkRequest.setOutputFileName(outputFileName);
            networkRequest.setUId(uId);
            networkRequest.setFormattedDate(formattedDate);
            // Marks the stored request as a file upload, which is how it comes back here rather
            // than as a JSON post.
            networkRequest.setFileUpload(true);
            new RequestDatabase(context).insertRequest(networkRequest);
        }
    }

    static void upload(String localPath, String url) {
        File file = new File(localPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A PUT with a body; setDoOutput is what allows writing one.
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The type is guessed from the extension at the end of the address, so .jpg gives
            // image/jpeg; an unknown extension sends application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(url);
            connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
            // The length is fixed from the file size, so the body streams without being buffered;
            // the bytes written must match it.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Asking for the response code completes the request; any status, error codes
            // included, is only logged.
            DebugLog.log("Upload of " + localPath + " to " + url + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            // Failures, including a missing file, are logged and not queued again.
            DebugLog.log("Upload of " + localPath + " failed: " + e);
        }
    }
}
