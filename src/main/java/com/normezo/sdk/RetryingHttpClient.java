/*
 * Sends requests through a transport chosen once by platform level, and retries failures. send
 * starts at attempt 1, and sendWithRetry sleeps one second and recurses while the attempt counter
 * is below 3 and the request is enabled, so each request gets at most three attempts. An
 * unsuccessful response is returned after the last attempt, while an exception ends with null. One
 * BufferPool of 2048 bytes is shared by all requests on this client.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

class RetryingHttpClient {

	@TargetApi(Build.VERSION_CODES.FROYO)
	RetryingHttpClient() {

		// Above Froyo the URL connection transport is used, at Froyo the platform
		// AndroidHttpClient, and below Froyo a hand-built Apache client.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			transport = new UrlConnectionTransport();
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			transport = new ApacheTransport(AndroidHttpClient.newInstance(
					"normezo/0"));
		} else {
			// Connect and read timeouts are 30 s, the socket buffer is 8 KB, stale checking and
			// redirects are off, and the user agent matches the Froyo branch.
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);
			HttpProtocolParams.setUserAgent(httpParams,
					"normezo/0");

			// http and https are registered on ports 80 and 443, and the thread-safe connection
			// manager lets one client serve several threads.
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("http", sf, 80));
			SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", ssf, 443));

			HttpClientParams.setRedirecting(httpParams, false);
			final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);
			final DefaultHttpClient httpClient = new DefaultHttpClient(cm,
					httpParams);
			transport = new ApacheTransport(httpClient);
		}
		bufferPool = new BufferPool(bufferLimit);
	}

	private BufferPool bufferPool;

	private Transport transport;

	private static int bufferLimit = 2048;

	private Response sendWithRetry(final Request request, int retry) {
		Response result = null;
		try {
			result = transport.execute(request, bufferPool);
			// A null from the transport becomes an empty Response and is not retried.
			if (result == null) {
				result = new Response();
			} else {
				if (!result.isSuccess()) {
					// Trace from send: attempt 1 fails and sleeps, attempt 2 fails and sleeps,
					// attempt 3 fails and is reported, so there are two one-second waits.
					if (retry < 3 && request.isEnabled()) {
						try {
							if (Logger.isDebugEnabled()) {
								Logger.debug(new StringBuilder(String.valueOf(result
										.getStatusCode()))
										.append("-")
										.append(request.getUrl())
										.append(", going to sleep on retry ")
										.append(retry).toString(), null);
							}

							Thread.sleep(1000);
							retry++;
							result = sendWithRetry(request, retry);
						} catch (InterruptedException ie) {
							// An interrupt during the back-off returns null instead of retrying,
							// and stays set for the caller to see.
							result = null;
							Thread.currentThread().interrupt();
						}
					} else {

						// The failed response itself is still returned to the caller.
						Logger.reportMessage(new StringBuilder(String.valueOf(result
								.getStatusCode())).append("-")
								.append(request.getUrl()).toString());
					}
				}
			}
		} catch (final MalformedURLException e) {
			// This exception is caught before the IOException branch, so a malformed URL is
			// reported once and never retried; the result stays null.
			Logger.reportError(request.getUrl(), e);
		} catch (final Throwable t) {

			if (t instanceof IOException) {
				if (retry < 3 && request.isEnabled()) {
					result = null;
					try {

						if (Logger.isDebugEnabled()) {
							Logger.debug(
									new StringBuilder(t.getClass().getName())
											.append("-")
											.append(request.getUrl())
											.append(", retry ").append(retry)
											.append(" going to sleep")
											.toString(), null);
						}
						Thread.sleep(1000);
						retry++;
						result = sendWithRetry(request, retry);
					} catch (final InterruptedException ie) {
						// As above: null, with the interrupt kept for the caller.
						Thread.currentThread().interrupt();
					}
				} else {
					// Once retries are used up or the request is disabled, common network failures
					// are only logged in debug mode. SSL failures are reported with their message
					// but no stack trace, and other IO errors are reported with the throwable.
					if (t instanceof UnknownHostException
							|| t instanceof SocketTimeoutException
							|| t instanceof ConnectTimeoutException
							|| t instanceof SocketException
							|| t instanceof EOFException) {
						if (Logger.isDebugEnabled()) {
							Logger.debugError(t);
						}
					} else if (t instanceof SSLException) {
						Logger.reportError(
								new StringBuilder(t.getClass().getName())
										.append("-").append(t.getMessage())
										.append("-").append(request.getUrl())
										.toString(), null);
					} else {
						Logger.reportError(
								new StringBuilder(t.getClass().getName())
										.append("-").append(request.getUrl())
										.toString(), t);
					}

				}
			} else {
				// Non-IO throwables are reported and not retried, leaving the result null.
				Logger.reportError(request.getUrl(), t);
			}

		}
		return result;
	}

	Response send(final Request request) {
		// Starting at 1 against the limit of 3 is what allows exactly three attempts.
		return sendWithRetry(request, 1);
	}

	void close() {
		transport.close();
	}

}
