/*
 * Base for jobs that POST a JSON body to the URL given at construction. A run follows these steps:
 * before hooks, a retry-count check, up to breakMaxTry send-and-process passes, error mapping, and
 * a finally block that runs the after hooks and releases the wake lock. HttpJobExcuter.execute
 * returns the body as a string, so processResponseBody never sees the status code. A 401 or 403
 * reply to an action under the tellus prefix gets its own branch, which either deletes the job or
 * parks it to wait for a new session. Helpers read the account and vid from either in-memory or
 * stored values.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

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

import org.json.JSONException;

public abstract class HTTPPostJob extends NetworkBaseJob{
	public static final String TAG = ServiceConfig.makeLogTag(HTTPPostJob.class);
	
	//if 0 means don't throw exception, -1 means inifity
	protected int maxRetry = -1;
	//break loop when meet some conditions
	protected int breakMaxTry = 2;

	protected Request.Builder requestBuilder;
	/**
	 * Null until the first attempt builds it, so logException may receive null.
	 */
	protected Request request;
	protected String jobURL = null;
	protected boolean happenException = true;
    /**
     * Delegates are called in list order around every run; null entries are skipped.
     */
    protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<>(3);
    
    //added for any specific case handling
	protected Set<Integer> recoverableErrorSet = null;

    public HTTPPostJob(Boolean needForground, Boolean singleInstance, Boolean requriedNet, String jobNameForKeep, String jobNameForDeDuplicate, String jobTag, String jobURL, String jobGroupName){

    	super(jobNameForKeep, jobNameForDeDuplicate, jobTag, needForground, singleInstance, requriedNet, jobGroupName);
    	this.jobURL = jobURL;
    	Log.e(TAG, "Job " + jobGroupName + " URL is " + jobURL);
		// Built once here and reused by every attempt, which only swaps in a new POST body.
		requestBuilder = new Request.Builder()
            .url(jobURL);
        recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    public Request getRequest() {
		return request;
	}
    
    protected abstract String genRequestString() throws JSONException, ServiceErrorException;
    
	/**
	 * Receives only the body text; its return value is what couldBreakLoop judges.
	 */
	protected abstract String processResponseBody(String responseString)
			throws JSONException,ResponseDecodingException,
			ServiceErrorException, UnsupportedEncodingException, IOException;
    
	/**
	 * Returning true ends internalExcute after one pass; an override returning false makes it
	 * resend up to breakMaxTry times and then fail with 95000507.
	 */
	protected boolean couldBreakLoop(String responseString) throws ServiceErrorException {
		return true;
	}

	protected void excute() {
		try {
			for(ExcutionDelegate delegate : exctuionDelegateList) {
				if(delegate != null)
			        delegate.beforeExcution();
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
			int errno = e.errno();
			//handle those error code that need specific handling, not just normal handling that just send callback than retry
			//then call the base normal handling
			if(!TextUtils.isEmpty(startJobIntentAction) && startJobIntentAction.startsWith("com.pelsavio.mup.tellus")
                    && (e.statusCode() == 401 || e.statusCode() == 403)) {
                // If hasJob reports the update-protection action for this job, the job is deleted.
                // Otherwise it is marked status_waitcookie and a new tellus session fetch is
                // started.
                if("com.pelsavio.mup.tellus.UpdateProtectionStatusRequest".equals(startJobIntentAction) && serviceDelegate.jobStore.hasJob(startJobIntentAction, jobID)) {
                    Log.d(TAG, "remove failed update protection status job as memory already exist");
                    serviceDelegate.jobStore.deleteJob(jobID);
                } else {
                    serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitcookie");
                    NetworkJobManager.getInstance(serviceDelegate).startGetTellusSession(false);
                }
            } else {
                // Codes in the recoverable set are checked first, so they never trigger the
                // preference resets below.
                if (recoverableErrorSet.contains(errno)) {
                    handleRecoverableError(errno);
                } else {
                    if (errno == 95000507 || errno == 95000506 || errno == 93000007) {
                        Log.w(TAG, "Meet error delete authkey!");
                        serviceDelegate.prefHelper.setAuthKey("");
                        serviceDelegate.prefHelper.setGcmRegistrationID("");
                        serviceDelegate.prefHelper.setFinishRegister(false);
                    } else if (errno == 95000606) {
                        Log.w(TAG, "Meet EOL error!");
                        serviceDelegate.prefHelper.setEOL(true);
                    } else if (errno == 95000518 || errno == 95000519) {
                        Log.w(TAG, "Meet EOS error!");
                        serviceDelegate.prefHelper.setEOS(true);
                    }
                    // After any matching reset, the code is reported as unrecoverable under the
                    // same number.
                    handleUnRecoverableError(errno);
                }
            }
		} catch (Exception e) {
            // request is still null here if the failure came before the first build.
            logException(request, jobID, e);
			handleUnRecoverableError(1008);
		}
		finally {
            Log.d(TAG, "Job finally for " + jobID);
            // Runs on every exit, so every delegate's after hook runs and the wake lock is
            // released.
            for (ExcutionDelegate delegate : exctuionDelegateList) {
                if (delegate != null)
                    delegate.afterExcution();
            }
            unLockJobWake();
		}
    }

	public interface ExcutionDelegate {
		void beforeExcution();
		void afterExcution();
	}
    
    /**
     * True only for a non-empty account that ServiceUtil.isFakeAccount does not flag; null, empty
     * or fake accounts give false.
     */
    protected boolean isRealAccountMode(boolean isTemp) {
		String account = getAccount(isTemp);
		if((!TextUtils.isEmpty(account)) && !ServiceUtil.isFakeAccount(account)) {
			return true;
		}
		
		return false;
	}
    
    /**
     * A temporary account goes into the static ServiceUtil.account field and is not written to
     * prefHelper by this method; other accounts are saved through prefHelper.
     */
    protected void storeAccount(boolean isTemp, String account) {
		if(isTemp) {
			ServiceUtil.account = account;
		} else {
			serviceDelegate.prefHelper.setAccount(account);
		}
	}
    
    /**
     * Reads from the same place storeAccount writes for the same isTemp flag.
     */
    protected String getAccount(boolean isTemp) {
		return isTemp ? ServiceUtil.account : serviceDelegate.prefHelper.account();
	}
    
    protected String getVid(boolean isTemp) {
    	String vid = null;
		// ServiceUtil.newVid is used only when it is non-empty; for example, isTemp true with an
		// empty newVid still returns prefHelper.vid().
		if(isTemp && !TextUtils.isEmpty(ServiceUtil.newVid)) { 
			vid = ServiceUtil.newVid;
		} else {
			vid = serviceDelegate.prefHelper.vid();
		}
		
		return vid;
	}

    protected void internalExcute() throws ServiceErrorException,
            UnsupportedEncodingException, JSONException, ResponseDecodingException,
            IOException {
        String responseString;
        Log.d(TAG, "Set resquest post body for " + jobID);
        // Only a positive maxRetry enables the limit. The count is read before it is raised, so
        // maxRetry 2 allows runs at counts 0, 1 and 2 and fails the fourth with 1011.
        if(maxRetry > 0) {
            int times = serviceDelegate.jobStore.getRetryTimes(jobID);
            Log.d(TAG, "Current retry times is " + times + " for job " + jobID);
            if(times > maxRetry) {
                Log.w(TAG, "Exceed maxium retry time!");
                throw new ServiceErrorException(1011);
            }
            serviceDelegate.jobStore.addRetryTimes(jobID);
        }

        for (int i = 1; i <= breakMaxTry; i++) {
            // The body is regenerated on each pass, so state changed by processResponseBody can
            // alter the next request.
            RequestBody body = RequestBody.create(genRequestString(), JSON);
            request = requestBuilder.post(body).build();
            // execute has already read the body and closed the response; non-success codes arrive
            // as a ServiceErrorException instead.
            responseString = HttpJobExcuter.execute(request, jobID);
            boolean flag = couldBreakLoop(processResponseBody(responseString));
            if (flag) {
                happenException = false;
                NetworkJobManager.resetBackoffMs();
                return;
            }
            Log.w(TAG, "Already try to recover, continue run job " + jobID);
        }
        Log.w(TAG, "Current job exceeds maxium recover retry times " + breakMaxTry);
        throw new ServiceErrorException(95000507);
    }
}
