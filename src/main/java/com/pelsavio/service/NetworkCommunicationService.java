/*
 * Runs network jobs for the app inside a JobIntentService. onHandleWork sorts each intent by
 * action: push messages become a stored confirm-command job, and the retry, network-recovery and
 * cookie-ready actions replay stored jobs with a given status. Any other action holding
 * "com.pelsavio" starts a new job from its "job_run" extras. All paths go through
 * executeJobWithTrafficLimit into excuteJob, which builds a NetworkBaseJob through JobFactory,
 * checks connectivity, updates the job's status in the shared JobStore, takes a static partial
 * wake lock and hands the job to a static thread pool. Job argument arrays hold the retry flag
 * first and the job ID last; results go back as broadcasts limited to this package.
 */
package com.pelsavio.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Service for push messages and network job intents.
 * New requests are queued here and run on a worker thread pool.
 * 
 * Request Life Cycle:
 * 1. A failed job can be rescheduled with an AlarmManager timer
 * 2. The timer sends a retry broadcast, and the waiting jobs are executed again
 * 
 */

public class NetworkCommunicationService extends JobIntentService{

	private static final String WAKELOCK_KEY = "NETWORK_JOB";

	public static final String TAG = ServiceConfig
			.makeLogTag(NetworkCommunicationService.class);

	/**
	 * Shared by every instance and every job; created lazily by createWakeLock and left null until
	 * then, so acquire and release do nothing before the first job is queued.
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	/**
	 * Synchronizing on the class keeps two threads from each creating a lock; only the first call
	 * creates one.
	 */
	public static void createWakeLock(Context ctx) {
		synchronized (NetworkCommunicationService.class) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) ctx
						.getSystemService(POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						WAKELOCK_KEY);
			}
		}
	}

	/**
	 * Acquires with no timeout; by default a wake lock is reference counted, so each acquire needs
	 * a matching release before the CPU may sleep.
	 */
	public static void acquireWakeLock() {
		synchronized (NetworkCommunicationService.class) {
			if (mWakeLock == null) {
				return;
			}
			mWakeLock.acquire();
		}
	}

	public static void releaseWakeLock() {
		synchronized (NetworkCommunicationService.class) {
			if (mWakeLock == null) {
				return;
			}

			// The isHeld check and the catch both keep an unmatched release from throwing out of
			// the caller, which here is often a finally block.
			if (mWakeLock.isHeld()) {
				try {
					mWakeLock.release();
				} catch (Exception ex) {
					Log.w(TAG, "Try to release empty wakeLock!!");
					ex.printStackTrace();
				}

			} else {
				Log.w(TAG, "Try to release empty wakeLock!");
			}
		}
	}



	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(
	);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "Network Service Worker Thread #"
					+ mCount.getAndIncrement());
		}
	};

	/**
	 * The work queue is an unbounded LinkedBlockingQueue, so ThreadPoolExecutor never adds threads
	 * past the core size of 1: jobs run one at a time in the order they were queued, and the
	 * maximum of 10 and the 10 second keep-alive do not apply.
	 */
	private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1,
			10, 10, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

	/**
	 * The running service, for jobs built outside it; empty while no instance has been created.
	 */
	public static WeakReference<NetworkCommunicationService> mContext = new WeakReference<>(null);

	public PreferenceHelper prefHelper = null;
	public AlarmManager am = null;
	/**
	 * Set in initService during onCreate; every job branch uses it, so intents are only handled
	 * after onCreate has run.
	 */
	public JobStore jobStore = null;

	private Boolean isInit = false;

	@Override
	public void onCreate() {
	    super.onCreate();
		Log.d(TAG, "Network Service onCreate");
		initService();
		mContext = new WeakReference<>(this);
	
	}

	/**
	 * The isInit flag makes a second call on the same instance return at once. The store is opened
	 * and its saved jobs restored into memory before any job is handled.
	 */
	private void initService() {
		synchronized (isInit) {
			if (isInit) {
				return;
			}
			isInit = true;
			
			ServiceConfig.initString(this.getApplicationContext());
			Context ctx = this.getApplicationContext();
			am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
			prefHelper = PreferenceHelper.getInstance(ctx);
			jobStore = JobStore.getInstance(ctx);
			jobStore.retore2MemoryJob(am, ctx);
			
		}

	}
	

	
	/**
	 * The isRetry flag given here only reaches the traffic check; excuteJob reads its own retry
	 * flag from the first job argument.
	 */
	private void executeJobWithTrafficLimit(String jobType, String jobID, boolean isRetry, Object ... jobArguments) {
		if (!isNeedToLimitRequestTraffic(jobType, jobID, isRetry)) {
			excuteJob(jobType, jobArguments);
		} else {
			// delete job after traffic limit
			jobStore.deleteJob(jobID);
		}
	}
	
	/**
	 * Always false, so every job reaches excuteJob and the delete branch in
	 * executeJobWithTrafficLimit is never taken.
	 */
	private boolean isNeedToLimitRequestTraffic(String jobType, String jobID, boolean isRetry) {
		return false;
	}

	@Override
	protected void onHandleWork(Intent intent) {
		try {
			Context ctx = getApplicationContext();

			String intentAction = intent.getAction();

			 Log.d(TAG, "Handling intent for action " + intentAction);
			if (intentAction == null) {
				return;
			}
		 if (intentAction.equals("com.google.android.c2dm.intent.RECEIVE")) {
			 // 1.check if push notification
			 handleMessage(ctx, intent);
		 } else if (intentAction
		 .equals("com.pelsavio.job.retry")) {
			 // 2.check if retry job
			 // for all types of job
			 synchronized (jobStore) {
				 List<JobStore.JobContext> retryJobList =
								 jobStore.getAllMemoryJobForStatus("status_waitretry");
				 for (JobStore.JobContext retryJob : retryJobList) {
					 // The job ID is read from the last stored argument, following the same layout
					 // storeAndExcuteJob uses when it saves the job.
					 String retryJobID = (String) retryJob.arguments.arguments[retryJob.arguments.arguments.length - 1];
					 executeJobWithTrafficLimit(retryJob.jobType, retryJobID, true, retryJob.arguments.arguments);
				 }
			 }
		 } else if (intentAction.equals("com.pelsavio.job.recovery.network")) {
			 synchronized (jobStore) {
				 List<JobStore.JobContext> recoveryJobList =
								 jobStore.getAllMemoryJobForStatus("status_waitnetwork");
				 // Network recovery also replays jobs waiting for the retry alarm, so restored
				 // connectivity does not have to wait for that alarm.
				 recoveryJobList.addAll(jobStore.getAllMemoryJobForStatus("status_waitretry"));
				 for (JobStore.JobContext retryJob : recoveryJobList) {
					 String recoveryJobID = (String) retryJob.arguments.arguments[retryJob.arguments.arguments.length - 1];
					 executeJobWithTrafficLimit(retryJob.jobType, recoveryJobID, true, retryJob.arguments.arguments);
				 }
			 }

		 } else if (intentAction
		 .equals("com.pelsavio.job.mup.cookie.ready")) {
			 List<JobStore.JobContext> cookieRetryList = jobStore
			 .getAllMemoryJobForStatus("status_waitcookie");
			 for (JobStore.JobContext cookieRetry : cookieRetryList) {
				 String recoverJobID = (String) cookieRetry.arguments.arguments[cookieRetry.arguments.arguments.length - 1];
				 executeJobWithTrafficLimit(cookieRetry.jobType, recoverJobID, false, cookieRetry.arguments.arguments);
			 }
		 } else if (intentAction.contains("com.pelsavio")) {
			 Log.i(TAG, "start to handle intent with com.pelsavio");
			 // 4.new job/retry job, notice here, we will send com.pelsavio broadcast only for triggering job
			 Bundle dataBundle = intent.getExtras();
			 if (dataBundle != null) {
				 Serializable dataSerial = dataBundle
						 .getSerializable("job_run");
				 // The extra is cast without a type check; a missing "job_run" entry leaves
				 // jobArguments null and makes the next line throw.
				 NetworkJobManager.JobArguments jobArguments =
						 (NetworkJobManager.JobArguments) dataSerial;
				 String jobID = (String) jobArguments.arguments[jobArguments.arguments.length - 1];
				 executeJobWithTrafficLimit(intentAction, jobID, false, jobArguments.arguments);
			 }
		 } else {
			 Log.e(TAG, "undefined Intent!!");
		 }
		}finally {
			// Runs however the branch above ends and releases one hold on the shared lock.
			if(mWakeLock == null){
				Log.d(TAG, "mWakeLock is null");
			} else {
				releaseWakeLock();
			}
		}
	}

	/*
	 * general process:
	 * 1. exit if the job does not exist in store
	 * 2. check if network connection is available. if not, wait for network when retry is allowed,
	 *    otherwise remove it from store and send onError intent action
	 * 3. have internet connection available, will execute it.
	 */

	private void excuteJob(String jobType, Object ... jobArguments) {
		// Layout example: arguments {true, cmd, "id"} give isRetry true and jobID "id". The first
		// argument must be a Boolean, or the cast throws ClassCastException.
		String jobID = (String) jobArguments[jobArguments.length - 1];
		boolean isRetry = (Boolean) jobArguments[0];
		Log.d(TAG, "will execute job " + jobID + " isRetry " + isRetry);

		if (!jobStore.hasJob(jobID)) {
			Log.w(TAG, "Execute no exist job: " + jobID);
			return;
		}

		NetworkBaseJob job = JobFactory.createJobContext(jobType, jobArguments);
		if (job == null) {
			Log.e(TAG, "Wrong createJob Context!");
			// remove for corresponding job
			jobStore.deleteJob(jobID);
			return;
		}
		// The built job is stored before the network check, so a job parked in
		// "status_waitnetwork" keeps its job object in memory.
		jobStore.updateMemoryJob(jobID, job);

		if (!Utils.isNetAvailable(this)) {
			Log.w(TAG, "Network is unavailable when executing job " + jobID);
			// A retry job is parked until the network-recovery action replays it. A first-time job
			// is deleted and fails with error 1001, sent only when the job has an error action.
			if (isRetry) {
				Log.d(TAG, "Will execute job after network available for " + jobID);
				jobStore.updateMemoryJobStatus(jobID, "status_waitnetwork");
				return;
			} else {
				Log.w(TAG, "No retry for job " + jobID + "will delete it");
				jobStore.deleteJob(jobID);
				String errorActionString = job.onErrorIntentAction;
				Log.d(TAG, "job's errorActionString is " + errorActionString);
				if (errorActionString != null) {
					sendErrorBroadCast(jobID, 1001,
							errorActionString,
							this.getApplicationContext());
				}
				return;
			}
		}

		jobStore.updateMemoryJobStatus(jobID, "status_run");
		// The delegate is set before the job is queued because the job's callbacks reach the store
		// and alarm manager through it.
		job.setServiceDelegate(this);
		Log.d(TAG, "get lock for normal job");
		NetworkCommunicationService.createWakeLock(this);
		NetworkCommunicationService.acquireWakeLock();
		sExecutor.execute(job);
	}


	/**
	 * The transaction ID is read from "transactionid", falling back to "TransactionID". Nothing
	 * runs when neither is present or when NetworkJobManager reports no earlier login.
	 */
	private void handleMessage(Context context, Intent intent) {
		Log.d(TAG, "Receive C2DM message!");
		String confirmCMD = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			confirmCMD = extras.getString("transactionid");
			Log.d(TAG, "Receiving transaction ID from GCM " + confirmCMD);
			if (confirmCMD == null) {
				Log.w(TAG, "Maybe message from C2DM");
				// maybe message from other service, i.e. C2DM
				confirmCMD = extras.getString("TransactionID");
			}
		}
		if (confirmCMD == null) {
			Log.e(TAG, "Empty push notification message!");
			return;
		}

		if (!NetworkJobManager.getInstance(this)
				.isLogin4Eariler()) {
			// first time we can not send confirm command
			Log.e(TAG, "Still not login yet when receiving C2DM!");
			return;
		}

		try {
			// The command is only stored when parsing fails: a string that parses as a JSON object
			// creates no job. Both cases still reset the backoff below.
			new JSONObject(confirmCMD);
		} catch (JSONException ex) {
			// should use previous way to send confirm command
			storeAndExcuteJob("com.pelsavio.start.ConfirmCommandRequest",
					new Object[]{true, confirmCMD,
							NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.PUSH)});
		}
		NetworkJobManager.resetBackoffMs();
	}
	
	/**
	 * The last element of jobArguments must be the job ID string; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void storeAndExcuteJob( String jobType, Object[] jobArguments) {
		NetworkJobManager.JobArguments dataArguments = new NetworkJobManager.JobArguments();
		dataArguments.arguments = jobArguments;
		String jobID = (String) jobArguments[jobArguments.length - 1];
		Log.d(TAG, "Will execute " + jobID + " for " + jobType);

		// 1. store it
		jobStore.sureOpen(getApplicationContext());
		// Types in SINGLE_JOB_SET have their stored jobs filtered before the new one is saved with
		// "status_initial"; the job then runs at once as a first attempt.
		if (ServiceConfig.SINGLE_JOB_SET.contains(jobType)) {
			jobStore.filterJobs(jobType);
		}
		jobStore.storeJob(jobID, jobType,
				"status_initial", dataArguments);

		// 2. execute it
		executeJobWithTrafficLimit(jobType, jobID, false, jobArguments);
	}

	/**
	 * Wraps the bare code in a JobResult<Integer> so error receivers read the same "job_result"
	 * extra as success receivers.
	 */
	public static void sendErrorBroadCast(String jobID, int errorCode, String commandIntentAction,
										  Context context) {
		JobResult<Integer> errorJobResult = new JobResult<>();
		errorJobResult.result = errorCode;

		Log.w(TAG,
				"send error [" + errorCode + "] to action "
						+ commandIntentAction);
		sendBroadCastJobResult(jobID, errorJobResult, commandIntentAction, context);
	}

	public static void sendBroadCastJobResult(String jobID, JobResult<?> jobResult, 
			String commandIntentAction, Context context) {
		Log.d(TAG, "send broadcast job result for " + commandIntentAction);
		Intent broadcastIntent = new Intent(commandIntentAction);
		broadcastIntent.addCategory(context.getPackageName());
		// setPackage limits delivery to receivers in this app; the category and package name must
		// also match a receiver's filter.
		broadcastIntent.setPackage(context.getPackageName());
		broadcastIntent.putExtra("job_result", jobResult);
		broadcastIntent.putExtra("job_id", jobID);
		context.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static public void enqueueWork(Context context, Intent work) {
		// JobIntentService expects one fixed job ID per service class, so every enqueue here uses
		// 100.
		enqueueWork(context, NetworkCommunicationService.class, 100, work);
	}
	
}
