/*
 * Sends job requests through one shared OkHttpClient with 45-second connect and read timeouts,
 * built when the class loads. internalExecute runs a request synchronously and returns the open
 * response only for success codes. TLS handshake and peer-verification failures become error 1012,
 * and other status codes become 1009 carrying the status code. execute builds on it to return the
 * body text, and enqueueRequest sends asynchronously on the same client.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpJobExcuter {
    public static final String TAG = ServiceConfig.makeLogTag(HttpJobExcuter.class);
    private static OkHttpClient client = null;

    static {
        init();
    }

    /**
     * Replaces the static client used by every later call in this class.
     */
    public static void init() {
        client = new OkHttpClient.Builder()
                .connectTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .build();
    }

    public static Response internalExecute(Request request, String jobID) throws IOException,
            ServiceErrorException {
        return internalExecute(client, request, jobID);
    }

    /**
     * Other IOExceptions, such as timeouts, pass through to the caller unchanged.
     */
    public static Response internalExecute(OkHttpClient client, Request request, String jobID) throws IOException,
            ServiceErrorException {
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (SSLHandshakeException she) {
            Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + request.url());
            Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + she.getMessage());
            Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + she.toString());
            throw new ServiceErrorException(1012);
        }
        catch(SSLPeerUnverifiedException she){
            Log.d(TAG, "internalExecute: " + she);
            throw new ServiceErrorException(1012);
        }

        int statusCode = response.code();
        Log.d(TAG, "http job response status code: " + statusCode + " # " + request.url() + " # jobID " + jobID);
        // isSuccessful covers codes 200 to 299; the response is closed here because the caller
        // never receives it.
        if (!response.isSuccessful()) {
            Log.e(TAG, "http code error in " + jobID);
            response.close();
            throw new ServiceErrorException(1009, statusCode);
        }

        // The caller owns the returned response and must close it.
        return response;
    }

    public static String execute(Request request, String jobID) throws IOException, ServiceErrorException {
        Response response = internalExecute(request, jobID);
        ResponseBody resBody = response.body();
        if (resBody == null) {
            Log.e(TAG, "http response entity is null in " + jobID);
            throw new ServiceErrorException(1009);
        }

        // string() reads the whole body into memory before the response is closed.
        String result = resBody.string();
        response.close();
        return result;
    }

    /**
     * The callback receives the raw outcome, without the status-code or TLS mapping done above.
     */
    public static void enqueueRequest(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
