package com.pelsavio.service;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the network jobs that are waiting or running. Every job lives in memory, keyed by its job
 * ID, with its type, arguments, status and retry count; type, arguments and retry count are also
 * written to the SQLite table ServiceConfig.STORE_TABLE, so a job started before the process died
 * is run again after the service comes back (retore2MemoryJob).
 *
 * A job that is no longer in the store counts as cancelled: it was deleted, or filtered out when a
 * newer job of a single-job type was stored. That is why the jobs send their result broadcast
 * before they delete themselves.
 */
public class JobStore {
    public static final String TAG = ServiceConfig.makeLogTag(JobStore.class);

    private static final int DB_VERSION = 1;
    private static final String COLUMN_JOB_ID = "job_id";
    private static final String COLUMN_JOB_TYPE = "job_type";
    private static final String COLUMN_RETRY_TIMES = "retry_times";
    private static final String COLUMN_ARGUMENTS = "arguments";

    private static JobStore mInstance = null;

    private final Context mContext;
    private final JobStoreDbHelper mDbHelper;
    private SQLiteDatabase mDb = null;
    // Insertion order is kept, so waiting jobs are run again in the order they were started.
    private final Map<String, JobContext> mMemoryJobs = new LinkedHashMap<String, JobContext>();

    /**
     * One stored job. jobType is the start action (e.g. "com.pelsavio.start.GetLicenseRequest")
     * and arguments the constructor arguments of the job class, the job ID last.
     */
    public static class JobContext {
        public String jobType;
        public NetworkJobManager.JobArguments arguments;
        String jobID;
        String status;
        int retryTimes = 0;
        NetworkBaseJob job = null;

        JobContext(String jobID, String jobType, String status, NetworkJobManager.JobArguments arguments) {
            this.jobID = jobID;
            this.jobType = jobType;
            this.status = status;
            this.arguments = arguments;
        }
    }

    private JobStore(Context context) {
        mContext = context.getApplicationContext();
        mDbHelper = new JobStoreDbHelper(mContext);
    }

    public static synchronized JobStore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JobStore(context);
        }
        return mInstance;
    }

    /**
     * Opens the database if it is not open yet.
     */
    public synchronized void sureOpen(Context context) {
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    private SQLiteDatabase db() {
        sureOpen(mContext);
        return mDb;
    }

    public synchronized void storeJob(String jobID, String jobType, String status,
                                      NetworkJobManager.JobArguments arguments) {
        JobContext jobContext = new JobContext(jobID, jobType, status, arguments);
        mMemoryJobs.put(jobID, jobContext);

        byte[] data = serialize(arguments);
        if (data == null) {
            // The job still runs from memory; it is only not restored after a restart.
            Log.e(TAG, "Can not persist job " + jobID);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_JOB_ID, jobID);
        values.put(COLUMN_JOB_TYPE, jobType);
        values.put(COLUMN_RETRY_TIMES, 0);
        values.put(COLUMN_ARGUMENTS, data);
        db().insertWithOnConflict(ServiceConfig.STORE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d(TAG, "store job " + jobID + " for " + jobType);
    }

    /**
     * Loads the persisted jobs that are not in memory, as jobs waiting for retry, and sets the
     * retry alarm so they run. The service calls this each time it is created; jobs already in
     * memory (still queued or running in this process) keep their state.
     */
    public synchronized void retore2MemoryJob(AlarmManager am, Context context) {
        int restored = 0;
        List<String> brokenJobs = new ArrayList<String>();
        Cursor cursor = db().query(ServiceConfig.STORE_TABLE,
                new String[]{COLUMN_JOB_ID, COLUMN_JOB_TYPE, COLUMN_RETRY_TIMES, COLUMN_ARGUMENTS},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String jobID = cursor.getString(0);
                if (mMemoryJobs.containsKey(jobID)) {
                    continue;
                }
                NetworkJobManager.JobArguments arguments = deserialize(cursor.getBlob(3));
                if (arguments == null || arguments.arguments == null || arguments.arguments.length == 0) {
                    brokenJobs.add(jobID);
                    continue;
                }
                JobContext jobContext = new JobContext(jobID, cursor.getString(1),
                        ServiceConfig.STATUS_WAITRETRY, arguments);
                jobContext.retryTimes = cursor.getInt(2);
                mMemoryJobs.put(jobID, jobContext);
                restored++;
            }
        } finally {
            cursor.close();
        }

        for (String jobID : brokenJobs) {
            Log.w(TAG, "Drop unreadable job " + jobID);
            db().delete(ServiceConfig.STORE_TABLE, COLUMN_JOB_ID + " = ?", new String[]{jobID});
        }

        Log.d(TAG, "restored " + restored + " jobs");
        if (restored > 0) {
            NetworkBaseJob.scheduleJob(NetworkJobManager.getBackoffMs(), am, context);
        }
    }

    /**
     * Removes every job of this type, so that only the job stored next is left for it.
     */
    public synchronized void filterJobs(String jobType) {
        Iterator<Map.Entry<String, JobContext>> it = mMemoryJobs.entrySet().iterator();
        while (it.hasNext()) {
            JobContext jobContext = it.next().getValue();
            if (jobType.equals(jobContext.jobType)) {
                Log.d(TAG, "filter job " + jobContext.jobID + " for " + jobType);
                it.remove();
            }
        }
        db().delete(ServiceConfig.STORE_TABLE, COLUMN_JOB_TYPE + " = ?", new String[]{jobType});
    }

    public synchronized List<JobContext> getAllMemoryJobForStatus(String status) {
        List<JobContext> jobs = new ArrayList<JobContext>();
        for (JobContext jobContext : mMemoryJobs.values()) {
            if (status.equals(jobContext.status)) {
                jobs.add(jobContext);
            }
        }
        return jobs;
    }

    public synchronized boolean hasJob(String jobID) {
        return mMemoryJobs.containsKey(jobID);
    }

    /**
     * True when the store holds a job with this ID and this type.
     */
    public synchronized boolean hasJob(String jobType, String jobID) {
        JobContext jobContext = mMemoryJobs.get(jobID);
        return jobContext != null && jobType.equals(jobContext.jobType);
    }

    public synchronized boolean isCancelJob(String jobID) {
        return !mMemoryJobs.containsKey(jobID);
    }

    public synchronized void deleteJob(String jobID) {
        mMemoryJobs.remove(jobID);
        db().delete(ServiceConfig.STORE_TABLE, COLUMN_JOB_ID + " = ?", new String[]{jobID});
        Log.d(TAG, "delete job " + jobID);
    }

    public synchronized int getRetryTimes(String jobID) {
        JobContext jobContext = mMemoryJobs.get(jobID);
        return jobContext == null ? 0 : jobContext.retryTimes;
    }

    /**
     * The count is persisted, so a job that keeps failing does not get a fresh budget after a
     * restart.
     */
    public synchronized void addRetryTimes(String jobID) {
        JobContext jobContext = mMemoryJobs.get(jobID);
        if (jobContext == null) {
            return;
        }
        jobContext.retryTimes++;
        ContentValues values = new ContentValues();
        values.put(COLUMN_RETRY_TIMES, jobContext.retryTimes);
        db().update(ServiceConfig.STORE_TABLE, values, COLUMN_JOB_ID + " = ?", new String[]{jobID});
    }

    public synchronized void updateMemoryJob(String jobID, NetworkBaseJob job) {
        JobContext jobContext = mMemoryJobs.get(jobID);
        if (jobContext != null) {
            jobContext.job = job;
        }
    }

    public synchronized void updateMemoryJobStatus(String jobID, String status) {
        JobContext jobContext = mMemoryJobs.get(jobID);
        if (jobContext != null) {
            jobContext.status = status;
        }
    }

    private static byte[] serialize(NetworkJobManager.JobArguments arguments) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(arguments);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "serialize job arguments", e);
            return null;
        }
    }

    private static NetworkJobManager.JobArguments deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return (NetworkJobManager.JobArguments) object;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "deserialize job arguments", e);
            return null;
        }
    }

    private static class JobStoreDbHelper extends SQLiteOpenHelper {
        JobStoreDbHelper(Context context) {
            super(context, ServiceConfig.JOB_STORE_DB, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ServiceConfig.STORE_TABLE + " ("
                    + COLUMN_JOB_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_JOB_TYPE + " TEXT, "
                    + COLUMN_RETRY_TIMES + " INTEGER DEFAULT 0, "
                    + COLUMN_ARGUMENTS + " BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists so far.
        }
    }
}
