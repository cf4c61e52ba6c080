/*
 * Base class for jobs that send a JSON body with HTTP DELETE, retry within a bounded loop, and map
 * failures to error codes. Some of those codes also reset stored credentials or flags. The
 * constructor fixes the URL and builder. excute wraps internalExcute with delegate hooks and the
 * exception mapping. internalExcute checks a retry count kept in the job store, then generates,
 * sends and processes the request up to breakMaxTry times, asking couldBreakLoop whether to stop.
 * Subclasses supply genRequestString and processResponseBody, and may override couldBreakLoop.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public abstract class HTTPOmegaDeleteJob extends NetworkBaseJob {
    public static final String TAG = ServiceConfig.makeLogTag(HTTPPostJob.class);
    /**
     * A value of zero or less skips the stored retry check entirely, and subclasses set a positive
     * limit to enable it.
     */
    protected int maxRetry = -1;
    /**
     * Upper bound on send attempts within a single excute call.
     */
    protected int breakMaxTry = 2;
    protected Request request = null;
    protected String jobURL = null;
    /**
     * Cleared only when the loop ends through couldBreakLoop.
     */
    protected boolean happenException = true;
    protected Set<Integer> recoverableErrorSet = null;
    protected Request.Builder requestBuilder;
    protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<ExcutionDelegate>(3);

    /**
     * beforeExcution runs before each excute, and afterExcution runs in its finally block even on
     * failure.
     */
    public interface ExcutionDelegate {
        void beforeExcution();

        void afterExcution();
    }

    public Request getRequest() {
        return this.request;
    }

    public HTTPOmegaDeleteJob(Boolean bHasUI, Boolean isNetworkRequired, Boolean canDelay, String startAction, String successAction,
            String failedAction, String URL, String jobID) {
        super(startAction, successAction, failedAction, bHasUI, isNetworkRequired, canDelay, jobID);
        jobURL = URL;
        Log.e(TAG, "Job " + jobID + " URL is " + jobURL);
        // One builder is reused, and delete(body) swaps in the new body on each attempt.
        requestBuilder = new Request.Builder().url(jobURL);
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    @Override
    protected void excute() {
        try {
            for (ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null) {
                    delegate.beforeExcution();
                }
            }
            internalExcute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "parameter encoding error for " + jobID);
            handleUnRecoverableError(1010);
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
            handleRecoverableError(1009);
        } catch (IOException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (ServiceErrorException e) {
            e.printStackTrace();
            int errNo = e.errno();
            // A non-recoverable code may first update stored flags, but every such code still ends
            // in handleUnRecoverableError.
            if (recoverableErrorSet.contains(errNo) == true) {
                handleRecoverableError(errNo);
            } else {
                if (errNo == 95000507
                        || errNo == 95000506
                        || errNo == 93000007) {
                    // Need to delete authkey and re-register to get new authkey
                    Log.w(TAG, "Meet error delete authkey!");
                    serviceDelegate.prefHelper.setAuthKey("");
                    serviceDelegate.prefHelper.setGcmRegistrationID("");
                    serviceDelegate.prefHelper.setFinishRegister(false);
                } else if (errNo == 95000606) {
                    Log.w(TAG, "Meet EOL error!");
                    serviceDelegate.prefHelper.setEOL(true);
                } else if (errNo == 95000518
                        || errNo == 95000519) {
                    Log.w(TAG, "Meet EOS error!");
                    serviceDelegate.prefHelper.setEOS(true);
                }
                handleUnRecoverableError(errNo);
            }
        } catch (Exception e) {
            logException(request, jobID, e);
            handleUnRecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            for (ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null) {
                    delegate.afterExcution();
                }
            }
            unLockJobWake();
        }
    }

    protected void internalExcute() throws ServiceErrorException, UnsupportedEncodingException, JSONException,
            ResponseDecodingException, IOException {
        Log.d(TAG, "Set resquest post body for " + jobID);
        // The stored count is checked before it is incremented. With maxRetry 5, a count of 5
        // still passes and becomes 6, and the next run sees 6 > 5 and throws 1011.
        if (maxRetry > 0) {
            int retryTimes = serviceDelegate.jobStore.getRetryTimes(jobID);
            Log.d(TAG, "Current retry times is " + retryTimes + " for job " + jobID);
            if (retryTimes > maxRetry) {
                Log.w(TAG, "Exceed maxium retry time!");
                throw new ServiceErrorException(1011);
            }
            serviceDelegate.jobStore.addRetryTimes(jobID);
        }
        for (int i = 1; i <= breakMaxTry; ++i) {

            // The body is regenerated on each attempt, so it can reflect state changed by the
            // previous attempt's processResponseBody.
            String jsonContent = genRequestString();
            RequestBody body = RequestBody.create(jsonContent, JSON);
            request = requestBuilder.delete(body).build();
            Response response = HttpJobExcuter.internalExecute(request, jobID);
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                Log.e(TAG, "http response entity is null in " + jobID);
                throw new ServiceErrorException(1009);
            }

            String theString = responseBody.string();

            // The status code is passed along so subclasses can judge non-2xx replies themselves.
            String errorInfo = processResponseBody(response.code(), theString);
            response.close();
            // The default couldBreakLoop always returns true, so only one attempt is made unless a
            // subclass overrides it.
            if (couldBreakLoop(errorInfo)) {
                happenException = false;
                NetworkJobManager.resetBackoffMs();
                return;
            } else {
                Log.w(TAG, "Already try to recover, continue run job " + jobID);
                continue;
            }
        }

        Log.w(TAG, "Current job exceeds maxium recover retry times " + breakMaxTry);
        // Unless the recoverable set contains 95000507, excute treats this like the auth key
        // errors and clears the stored auth key, registration ID and finish flag.
        throw new ServiceErrorException(95000507);
    }

    /**
     * Receives the string returned by processResponseBody and may throw to end the job with that
     * error.
     */
    protected boolean couldBreakLoop(String error) throws ServiceErrorException {
        return true;
    }

    protected abstract String genRequestString() throws JSONException, ServiceErrorException;

    protected abstract String processResponseBody(int statusCode, String responseBody) throws JSONException,
            ResponseDecodingException, ServiceErrorException, UnsupportedEncodingException, IOException;

}
