/*
 * Base for jobs that send a JSON body with an HTTP PUT to one URL and react to the reply. excute
 * calls each registered delegate's beforeExcution and then internalExcute. internalExcute checks
 * the stored retry count, builds and sends the request through HttpJobExcuter, and hands the
 * status code and body to the subclass. excute then maps each kind of exception to a recoverable
 * or unrecoverable error code, and its finally block runs the after hooks and releases the job
 * wake lock. Subclasses supply the request text and the response handling, and may override
 * couldBreakLoop to ask for another attempt.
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

public abstract class HTTPOmegaPutJob extends NetworkBaseJob{
	public static final String TAG = ServiceConfig.makeLogTag(HTTPOmegaPutJob.class);
	
	//if 0 means don't throw exception, -1 means inifity
	protected int maxRetry = -1;
	//break loop when meet some conditions
	protected int breakMaxTry = 2;
	/**
	 * Holds the URL given to setRequest; each attempt attaches a new PUT body to it and rebuilds
	 * request.
	 */
	protected Request.Builder requestBuilder;
	/**
	 * Last request built, still null until the first attempt, so the generic catch in excute may
	 * pass null to logException.
	 */
	protected Request request = null;
	protected String jobURL = null;
	/**
	 * Starts true and is cleared only when internalExcute ends because couldBreakLoop returned
	 * true.
	 */
	protected boolean happenException = true;
	/**
	 * Delegates are called in list order around every run; null entries are skipped.
	 */
	protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<>(3);
	//added for any specific case handling
	protected Set<Integer> recoverableErrorSet = null;
	
	public interface ExcutionDelegate {
		void beforeExcution();
		void afterExcution();
	}

    public HTTPOmegaPutJob(Boolean needForground, Boolean singleInstance, Boolean requriedNet, String jobNameForKeep, String jobNameForDeDuplicate,String jobTag,String jobURL,String jobGroupName){

    	super(jobNameForKeep, jobNameForDeDuplicate, jobTag, needForground, singleInstance, requriedNet, jobGroupName);
    	Log.e(TAG, "Job " + jobGroupName + " URL is " + jobURL);
    	// A null or empty URL leaves requestBuilder unset, so setRequest must get a real URL
    	// before internalExcute runs.
    	setRequest(jobURL);
    	// Defaults to the shared set from ServiceConfig; a subclass can assign its own set after
    	// construction to change which codes count as recoverable.
    	recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
    }

    public Request getRequest() {
		return request;
	}
    
    protected void setRequest(String jobURL) {
		if(!TextUtils.isEmpty(jobURL)) {
            this.jobURL = jobURL;
			requestBuilder = new Request.Builder()
	            .url(jobURL);
		}
	}
    
    protected void internalExcute() throws ServiceErrorException,
            UnsupportedEncodingException, JSONException, ResponseDecodingException,
            IOException {
        Log.d(TAG, "Set resquest post body for " + jobID);
        // Only a positive maxRetry enables the limit; 0 and -1 skip it. The count is read before
        // it is raised, so with maxRetry 3 the stored counts 0 to 3 pass and the fifth run, seeing
        // 4, fails with 1011.
        if(maxRetry > 0) {
            int times = serviceDelegate.jobStore.getRetryTimes(jobID);
            Log.d(TAG, "Current retry times is " + times + " for job " + jobID);
            if(times > maxRetry) {
                Log.w(TAG, "Exceed maxium retry time!");
                throw new ServiceErrorException(1011);
            }
            serviceDelegate.jobStore.addRetryTimes(jobID);
        }

        // The body is regenerated on each pass, so state changed by processResponseBody can alter
        // the next request; with breakMaxTry 2 at most two PUTs go out per run.
        for (int i = 1; i <= breakMaxTry; i++) {
            RequestBody body = RequestBody.create(genRequestString(), JSON);
            request = requestBuilder.put(body).build();
            // HttpJobExcuter throws 1009 with the status code for non-success replies, so
            // processResponseBody only receives success codes.
            Response response = HttpJobExcuter.internalExecute(request, jobID);
            ResponseBody resBody = response.body();
            if (resBody == null) {
                Log.e(TAG, "http response entity is null in " + jobID);
                throw new ServiceErrorException(1009);
            }
            String responseString = resBody.string();
            String processed = processResponseBody(response.code(), responseString);
            response.close();
            // With the default couldBreakLoop, the first processed reply ends the run and resets
            // the manager's backoff.
            if (couldBreakLoop(processed)) {
                happenException = false;
                NetworkJobManager.resetBackoffMs();
                return;
            }
            Log.w(TAG, "Already try to recover, continue run job " + jobID);
        }
        Log.w(TAG, "Current job exceeds maxium recover retry times " + breakMaxTry);
        // Reached only when every pass asked to continue; excute then clears the auth key and
        // registration state unless recoverableErrorSet holds this code.
        throw new ServiceErrorException(95000507);
    }
    
    protected abstract String genRequestString() throws JSONException, ServiceErrorException;
    
	/**
	 * Gets the HTTP status code as well as the body text; its return value is what couldBreakLoop
	 * judges.
	 */
	protected abstract String processResponseBody(int statusCode, String responseString)
			throws JSONException,ResponseDecodingException,
			ServiceErrorException, UnsupportedEncodingException, IOException;
    
	protected boolean couldBreakLoop(String responseString) throws ServiceErrorException {
		return true;
	}

	protected void excute() {
		try {
			// The before hooks run inside the try, so an exception from one skips internalExcute
			// but still goes through the catches and the finally.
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
			if(recoverableErrorSet.contains(errno)) {
				handleRecoverableError(errno);
			} else {
				if(errno == 95000507 || errno == 95000506 || errno == 93000007) {
					Log.w(TAG, "Meet error delete authkey!");
					serviceDelegate.prefHelper.setAuthKey("");
					serviceDelegate.prefHelper.setGcmRegistrationID("");
					serviceDelegate.prefHelper.setFinishRegister(false);
				} else if(errno == 95000606) {
                    Log.w(TAG, "Meet EOL error!");
					serviceDelegate.prefHelper.setEOL(true);
				} else if(errno == 95000518 || errno == 95000519) {
                    Log.w(TAG, "Meet EOS error!");
                    serviceDelegate.prefHelper.setEOS(true);
                }
				// After any matching reset, the code is reported as unrecoverable under the same
				// number.
				handleUnRecoverableError(errno);
			}
		} catch (Exception e) {
			// Anything else, including runtime exceptions thrown by subclass code, is reported as
			// 1008.
			logException(request, jobID, e);
			handleUnRecoverableError(1008);
		}
		finally {
				Log.d(TAG, "Job finally for " + jobID);
				// Runs on every exit, including the normal return, so every delegate's after hook
				// runs and the wake lock is released.
				for(ExcutionDelegate delegate : exctuionDelegateList) {
					if(delegate != null)
						delegate.afterExcution();
				}
				unLockJobWake();
		}
	}

}
