/*
 * Base class for jobs that send one HTTP GET and pass the status code and body text to a
 * subclass's processResponseBody. A constructor or setRequest stores the URL and creates
 * requestBuilder, and the header overload adds headers to that builder. excute then builds the
 * request, runs it through HttpJobExcuter and sorts each kind of failure into
 * handleRecoverableError or handleUnRecoverableError. On success it resets the shared backoff in
 * NetworkJobManager and records an execute time for startJobIntentAction.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

abstract public class HTTPOmegaGetJob extends NetworkBaseJob {

    /**
     * Returns null until excute has built a request; after that it returns the last GET that was
     * built.
     */
    public Request getRequest() {
        return request;
    }

    public static final String TAG = ServiceConfig.makeLogTag(HTTPOmegaGetJob.class);
    protected Request request = null;
    protected Request.Builder requestBuilder;
    protected String jobURL = null;
    /**
     * Error numbers that excute hands to handleRecoverableError; any other ServiceErrorException
     * number goes to handleUnRecoverableError.
     */
    protected Set<Integer> recoverableErrorSet = null;

    public HTTPOmegaGetJob(Boolean doesNetwork, Boolean doesWakeLock,
                           Boolean doesReportWhenFinish,
                           String startJobIntentAction, String restartJobIntentAction,
                           String emitEventAction, String jobType) {
        super(startJobIntentAction, restartJobIntentAction, emitEventAction, doesNetwork, doesWakeLock,
                doesReportWhenFinish, jobType);
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    /**
     * Calls the other constructor first so the recoverable set is in place, then sets the URL; an
     * empty URL leaves requestBuilder unset.
     */
    public HTTPOmegaGetJob(Boolean doesNetwork, Boolean doesWakeLock,
                           Boolean doesReportWhenFinish,
                           String startJobIntentAction, String restartJobIntentAction,
                           String emitEventAction, String jobURL, String jobType) {
        this(doesNetwork, doesWakeLock, doesReportWhenFinish,
                startJobIntentAction, restartJobIntentAction,
                emitEventAction, jobType);

        setRequest(jobURL);
    }

    /**
     * A null or empty URL is ignored and keeps any earlier URL and builder; each accepted URL
     * replaces the builder, which drops headers added before it.
     */
    protected void setRequest(String jobURL) {
        if (!TextUtils.isEmpty(jobURL)) {
            this.jobURL = jobURL;
            Log.d(TAG, "Job " + jobID + " URL is " + jobURL);
            requestBuilder = new Request.Builder().url(jobURL);
        }
    }

    /**
     * Headers are added to the builder made by setRequest(jobURL), so a non-empty URL must be set
     * now or earlier; an empty map adds nothing.
     */
    protected void setRequest(String jobURL, Map<String, String> headerMap) {
        setRequest(jobURL);
        if (headerMap.size() > 0) {
            Iterator setIterator = headerMap.keySet().iterator();
            while (setIterator.hasNext()) {
                String key = (String) setIterator.next();
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
    }

    protected void excute() {
        Log.d(TAG, "Begin excute job for " + jobID);
        // This runs before the try, so requestBuilder must already exist; the catches and the
        // finally cover only what follows.
        request = requestBuilder.get().build();
        // Try-with-resources closes the response on success and on every exception path.
        try (Response response = HttpJobExcuter.internalExecute(request,
                jobID)) {

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                Log.e(TAG, "http resonse entity is null in " + jobID);
                throw new ServiceErrorException(1009);
            }
            // The body is read in full before processResponseBody runs; that method can throw to
            // pick one of the error branches below.
            String body = responseBody.string();
            int statusCode = response.code();

            Log.d(TAG, "After excute job for " + jobID);

            processResponseBody(statusCode, body);

            // Reached only when processResponseBody returns without throwing.
            NetworkJobManager.resetBackoffMs();
            ServiceUtil.markRequestExecuteTimes(
                    serviceDelegate.getApplicationContext(),
                    startJobIntentAction);

        } catch (ResponseDecodingException e) {
            e.printStackTrace();
            Log.e(TAG, "parameter decoding error for " + jobID);
            handleRecoverableError(1009);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            handleRecoverableError(1001);
        } catch (SocketException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout is recorded as an execute attempt before the recoverable retry, which the
            // other network failures are not.
            ServiceUtil.markRequestExecuteTimes(
                    serviceDelegate.getApplicationContext(),
                    startJobIntentAction);
            handleRecoverableError(1009);
        } catch (IOException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (ServiceErrorException e) {
            e.printStackTrace();
            int errorCode = e.errno();
            // Only error numbers above 1099 are recorded as an execute attempt; for example 1100
            // is recorded but 1009 is not.
            if (errorCode > 1099) {
                ServiceUtil.markRequestExecuteTimes(
                        serviceDelegate.getApplicationContext(),
                        startJobIntentAction);
            }
            // For actions under this prefix, a 401 or 403 status skips the recoverable-set check.
            // The job either waits in memory for a session cookie or goes through recoverable
            // handling, a new session fetch starts, and the early return still runs the finally.
            if (!TextUtils.isEmpty(startJobIntentAction)
                    && startJobIntentAction.startsWith("com.pelsavio.mup.tellus")) {
                if (e.statusCode() == 401 || e.statusCode() == 403) {
                    if (isRetryWhenPossible)
                        serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitcookie");
                    else
                        handleRecoverableError(errorCode);
                    NetworkJobManager.getInstance(serviceDelegate).startGetTellusSession(false);
                    return;
                }
            }
            if (recoverableErrorSet.contains(errorCode)) {
                handleRecoverableError(errorCode);

            } else {
                handleUnRecoverableError(errorCode);
            }
        } catch (Exception e) {
            // Any other exception, including runtime ones from the subclass, ends the job as
            // unrecoverable 1008.
            logException(request, jobID, e);
            handleUnRecoverableError(1008);

        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            unLockJobWake();
        }
    }

    /**
     * Parses the reply. Throwing ServiceErrorException routes the job by its errno, and throwing
     * ResponseDecodingException retries it as 1009.
     */
    abstract protected String processResponseBody(int statusCode, String responseBody)
            throws JSONException,
            ResponseDecodingException, ServiceErrorException, IOException;
}
