/*
 * Base class for jobs that send an HTTP GET and sort each outcome into recoverable or
 * unrecoverable error handling. Constructors choose the normal recoverable set and can prepare a
 * request builder with URL and headers. excute runs the delegates' beforeExcution hooks, builds
 * the GET, runs it through HttpJobExcuter and hands the body to the subclass's
 * processResponseBody. It then maps each exception type to an error code. The finally block runs
 * afterExcution hooks and releases the job wake lock on every path.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

public abstract class HTTPGetJob extends NetworkBaseJob {
    public static final String TAG = ServiceConfig.makeLogTag(HTTPGetJob.class);
    protected Request request = null;
    private Request.Builder requestBuilder;
    protected String jobURL = null;
    protected Set<Integer> recoverableErrorSet = null;
    /**
     * Uses the delegate interface declared on HTTPPostJob. The list starts empty, so no hooks run
     * unless a subclass adds some.
     */
    protected List<HTTPPostJob.ExcutionDelegate> exctuionDelegateList = new ArrayList<HTTPPostJob.ExcutionDelegate>();

    public Request getRequest() {
        return this.request;
    }

    public HTTPGetJob(Boolean bHasUI, Boolean isNetworkRequired, Boolean canDelay, String startAction, String successAction,
            String failedAction, String jobID) {
        super(startAction, successAction, failedAction, bHasUI, isNetworkRequired, canDelay, jobID);
        // Subclasses may replace this set after construction.
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    public HTTPGetJob(Boolean bHasUI, Boolean isNetworkRequired, Boolean canDelay, String startAction, String successAction,
            String failedAction, String URL, String jobID) {
        this(bHasUI, isNetworkRequired, canDelay, startAction, successAction, failedAction, jobID);
        setRequest(URL);
    }

    public HTTPGetJob(Boolean bHasUI, Boolean isNetworkRequired, Boolean canDelay, String startAction, String successAction,
            String failedAction, String URL, String jobID, Map<String, String> headers) {
        this(bHasUI, isNetworkRequired, canDelay, startAction, successAction, failedAction, jobID);
        setRequest(URL, headers);
    }

    protected void setRequest(String URL) {
        // A null or empty URL leaves jobURL and the builder unset. excute then fails when
        // building, which falls to the generic 1008 path.
        if (!TextUtils.isEmpty(URL)) {
            jobURL = URL;
            Log.d(TAG, "Job " + jobID + " URL is " + jobURL);
            requestBuilder = new Request.Builder().url(jobURL);
        }
    }

    /**
     * Headers depend on the builder created by setRequest(URL), so a non-empty URL must come
     * first. OkHttp's addHeader appends, so repeated names are sent more than once.
     */
    protected void setRequest(String URL, Map<String, String> headers) {
        setRequest(URL);
        if (headers.size() > 0) {
            for (String hName : headers.keySet()) {
                requestBuilder.addHeader(hName, headers.get(hName));
            }
        }
    }

    @Override
    protected void excute() {
        try {
            try {
                for (HTTPPostJob.ExcutionDelegate delegate : exctuionDelegateList) {
                    if (delegate != null) {
                        delegate.beforeExcution();
                    }
                }
                Log.d(TAG, "Begin excute job for " + jobID);
                // A fresh Request is built on each run and stored, so getRequest and logException
                // see the one actually sent.
                request = requestBuilder.get().build();
                String taskResult = HttpJobExcuter.execute(request, jobID);
                Log.d(TAG, "After excute job for " + jobID);
                processResponseBody(taskResult);
                // Backoff is reset and the execute time marked only when processResponseBody
                // returns without throwing.
                NetworkJobManager.resetBackoffMs();
                ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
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
            } catch (java.net.SocketTimeoutException e) {
                e.printStackTrace();
                ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
                handleRecoverableError(1009);
            } catch (IOException e) {
                e.printStackTrace();
                handleRecoverableError(1009);
            } catch (ServiceErrorException e) {
                e.printStackTrace();
                int errNo = e.errno();
                // Codes above 1099 mark the execute time, while the local codes 1001–1011 used in
                // this class do not.
                if (errNo > 1099) {
                    ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
                }
                // A 401 or 403 on a tellus action parks the job as waiting for a cookie when
                // retries are allowed, or else treats it as recoverable. Either way a new session
                // is requested.
                if (!TextUtils.isEmpty(startJobIntentAction)
                        && startJobIntentAction.startsWith("com.pelsavio.mup.tellus")
                        && (e.statusCode() == 401 || e.statusCode() == 403)) {
                    if (isRetryWhenPossible) {
                        serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitcookie");
                    } else {
                        handleRecoverableError(errNo);
                    }
                    NetworkJobManager.getInstance(serviceDelegate).startGetTellusSession(false);
                } else if (recoverableErrorSet.contains(errNo) == true) {
                    handleRecoverableError(errNo);
                } else {
                    handleUnRecoverableError(errNo);
                }
            } catch (Exception e) {
                // Any other exception, such as a missing builder, ends as unrecoverable 1008.
                logException(request, jobID, e);
                handleUnRecoverableError(1008);
            }
        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            for (HTTPPostJob.ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null) {
                    delegate.afterExcution();
                }
            }
            unLockJobWake();
        }
    }

    protected abstract String processResponseBody(String httpBody) throws ResponseDecodingException, ServiceErrorException;

}
