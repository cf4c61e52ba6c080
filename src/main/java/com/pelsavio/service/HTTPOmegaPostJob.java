/*
 * Base class for jobs that send a JSON POST whose body comes from genRequestString, and let a
 * subclass read each reply. excute calls every registered ExcutionDelegate's beforeExcution, then
 * runs internalExcute and maps each exception type to recoverable or unrecoverable handling. Its
 * finally calls every afterExcution and releases the wake lock. internalExcute may check a stored
 * per-job retry count in jobStore, then posts up to breakMaxTry times until couldBreakLoop accepts
 * what processResponseBody returned. Certain unrecoverable error numbers also reset stored
 * registration data or set stored end flags.
 */
package com.pelsavio.service;

import android.text.TextUtils;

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

abstract public class HTTPOmegaPostJob extends NetworkBaseJob {
    public static final String TAG = ServiceConfig
            .makeLogTag(HTTPPostJob.class);
    protected Request request = null;
    /**
     * Cap on stored runs of this job; any value of zero or less, the default among them, skips the
     * check.
     */
    protected int maxRetry = -1;
    /**
     * Number of posts allowed in one run; when all are used up without acceptance, internalExcute
     * throws 95000507.
     */
    protected int breakMaxTry = 2;
    protected String jobURL = null;
    protected Request.Builder requestBuilder;
    /**
     * Cleared only after couldBreakLoop accepts a reply; it stays true whenever the run fails.
     */
    protected boolean happenException = true;
    /**
     * Delegates called around excute in list order; null entries are skipped.
     */
    protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<>(3);
    protected Set<Integer> recoverableErrorSet = null;

    public HTTPOmegaPostJob(Boolean doesNetwork, Boolean doesWakeLock,
                            Boolean doesReportWhenFinish, String startJobIntentAction,
                            String restartJobIntentAction, String emitEventAction, String url,
                            String jobType) {
        super(startJobIntentAction, restartJobIntentAction, emitEventAction,
                doesNetwork, doesWakeLock, doesReportWhenFinish, jobType);
        Log.e(TAG, "Job " + jobType + " URL is " + url);

        // With an empty url nothing is built here, and a subclass must call setRequest before the
        // job runs.
        setRequest(url);
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    /**
     * Reads the status and body and returns a value for couldBreakLoop; throwing
     * ServiceErrorException routes the job by its errno.
     */
    abstract protected String processResponseBody(int statusCode,
                                                  String responseBody)
            throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException;

    public Request getRequest() {
        return request;
    }

    /**
     * Called once for every post in the loop, so each repeat sends a newly built body.
     */
    abstract protected String genRequestString() throws JSONException,
            ServiceErrorException;

    protected void setRequest(String jobURL) {
        if (!TextUtils.isEmpty(jobURL)) {
            this.jobURL = jobURL;
            requestBuilder = new Request.Builder().url(jobURL);
        }
    }

    protected void excute() {

        try {
            // An exception from a delegate here skips internalExcute, but the finally still calls
            // every afterExcution.
            for (ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null) delegate.beforeExcution();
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
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (IOException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (ServiceErrorException e) {
            e.printStackTrace();
            int errorCode = e.errno();
            if (recoverableErrorSet.contains(errorCode)) {
                handleRecoverableError(errorCode);
            } else {
                // These numbers clear the stored auth key, the registration ID and the registered
                // flag before the job fails. The loop below throws 95000507 when it runs out, so
                // exhausting breakMaxTry also clears them unless the recoverable set contains that
                // number.
                if (errorCode == 95000507
                        || errorCode == 95000506
                        || errorCode == 93000007) {
                    Log.w(TAG, "Meet error delete authkey!");
                    serviceDelegate.prefHelper.setAuthKey("");
                    serviceDelegate.prefHelper.setGcmRegistrationID("");
                    serviceDelegate.prefHelper.setFinishRegister(false);
                } else if (errorCode == 95000606) {
                    Log.w(TAG, "Meet EOL error!");
                    serviceDelegate.prefHelper.setEOL(true);
                } else if (errorCode == 95000518
                        || errorCode == 95000519) {
                    Log.w(TAG, "Meet EOS error!");
                    serviceDelegate.prefHelper.setEOS(true);
                }
                handleUnRecoverableError(errorCode);
            }
        } catch (Exception e) {
            logException(request, jobID, e);
            handleUnRecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobID);
            // Called on every path, so each delegate can release what its beforeExcution took.
            for (ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null) delegate.afterExcution();
            }
            unLockJobWake();
        }
    }

    protected void internalExcute() throws ServiceErrorException,
            UnsupportedEncodingException, JSONException,
            ResponseDecodingException, IOException {

        Log.d(TAG, "Set resquest post body for " + jobID);

        // Example with maxRetry 2: runs that find stored counts 0, 1 and 2 proceed and add one
        // each, so the fourth run finds 3 and throws 1011.
        if (maxRetry > 0) {
            int currentTurn = serviceDelegate.jobStore.getRetryTimes(jobID);
            Log.d(TAG,
                    "Current retry times is " + currentTurn + " for job "
                            + jobID);
            if (currentTurn > maxRetry) {
                Log.w(TAG, "Exceed maxium retry time!");
                throw new ServiceErrorException(1011);
            } else {
                serviceDelegate.jobStore.addRetryTimes(jobID);
            }
        }

        int currentTurn = 0;
        // make sure job retry will never exceed maximum count breakMaxTry
        while (++currentTurn <= breakMaxTry) {
            RequestBody requestBody = RequestBody.create(genRequestString(), JSON);
            request = requestBuilder.post(requestBody).build();
            Response response = HttpJobExcuter.internalExecute(request, jobID);
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                Log.e(TAG, "http response entity is null in " + jobID);
                throw new ServiceErrorException(1009);
            }
            String body = responseBody.string();

            // The subclass's return value is used only to decide whether this post ends the run.
            String recoverType = processResponseBody(response.code(), body);
            response.close();
            if (couldBreakLoop(recoverType)) {
                happenException = false;
                NetworkJobManager.resetBackoffMs();
                return; // break recover loop
            } else {
                Log.w(TAG, "Already try to recover, continue run job " + jobID);
            }
        }
        Log.w(TAG, "Current job exceeds maximum retry times " + breakMaxTry);
        throw new ServiceErrorException(95000507);
    }

    /**
     * The default accepts every reply, so a run posts once; a subclass returns false to post
     * again, up to breakMaxTry times.
     */
    protected boolean couldBreakLoop(String recoverType) {
        return true;
    }

    /**
     * Hooks called around each excute; afterExcution runs whether the job succeeds or fails.
     */
    public interface ExcutionDelegate {
        public void beforeExcution();

        public void afterExcution();
    }
}
