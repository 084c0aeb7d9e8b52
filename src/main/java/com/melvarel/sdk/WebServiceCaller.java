/*
 * Runs one HTTP request per execute call on a shared cached thread pool and hands the filled-in
 * CallReturn to WebServiceSyncCaller.handleResponse on the main looper. The user agent is set up
 * on the calling thread before the work is queued, and each request carries a bearer JWT built
 * from the SDK's private key, client id, the connection URL and the method. IOExceptions are not
 * thrown: they travel in the CallReturn's exception field, and the response code stays 0 when no
 * response came back.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Internal use only.
 * Calls the web service off the main thread and answers on the main thread.
 */
class WebServiceCaller {
    /**
     * A cached pool creates a thread when all are busy and reuses idle ones, so concurrent calls
     * do not queue behind each other.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public void execute(String url, String method, String body, String origin, String deviceId,
                        String idSuffix, Context context, SMCallback callback) {
        WebServiceSyncCaller.initUserAgent(context);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            CallReturn callReturn = call(url, method, body, origin, deviceId, idSuffix);
            // Posting through a Handler on the main looper makes the callback run on the UI
            // thread, whichever pool thread made the call.
            mainHandler.post(() -> WebServiceSyncCaller.handleResponse(callReturn, callback));
        });
    }

    private static CallReturn call(String url, String method, String body, String origin, String deviceId, String idSuffix) {
        CallReturn callReturn = new CallReturn();
        callReturn.origin = origin;
        HttpURLConnection connection = null;
        try {
            connection = WebServiceSyncCaller.openConnection(url, deviceId, idSuffix);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The token is built from the connection's own URL, so it covers the URL that
            // openConnection actually opened rather than the raw url argument.
            connection.setRequestProperty("Authorization", "Bearer " + CryptographyHelper.createJwtToken(
                    SMManager.privateKey, SMManager.clientId, connection.getURL().toString(), method));
            connection.setRequestProperty("User-Agent", SMManager.userAgent);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Only a POST with a non-null body opens the output stream; for other methods or a
            // null body nothing is written.
            if ("POST".equals(method) && body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // If opening, writing or this call throws an IOException, responseCode keeps its
            // default 0, which SMCallback documents as nothing sent.
            callReturn.responseCode = connection.getResponseCode();
            // From 400 up getInputStream throws, so the error stream is read instead; for a 503
            // the message holds the server's error body and the exception reads "HTTP 503".
            callReturn.message = read(callReturn.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (callReturn.responseCode >= 400) {
                callReturn.exception = new IOException("HTTP " + callReturn.responseCode);
            }
        } catch (IOException e) {
            callReturn.exception = e;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return callReturn;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when no error body exists, which gives an empty message
        // instead of an exception.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end, then decodes the whole buffer as
            // UTF-8 at once, so multi-byte characters split across chunks stay intact.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
