package com.pelsavio.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's part of NetworkCommunicationService (a JobIntentService), played as Android's
 * JobScheduler plays it: the work that enqueueWork hands to the JobScheduler is kept here
 * (Robolectric's own JobScheduler keeps only the JobInfo) and delivered to the service's
 * onHandleWork. Add it with @Config(shadows = JobHost.class), then call deliver() or runUntil().
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Queue<Intent> sWork = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        sWork.add(work.getIntent());
        return super.enqueue(job, work);
    }

    /** Hands each enqueued work item to a created NetworkCommunicationService; returns how many. */
    public static int deliver() {
        NetworkCommunicationService service = null;
        int delivered = 0;
        for (Intent work = sWork.poll(); work != null; work = sWork.poll()) {
            if (service == null) {
                service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
            }
            service.onHandleWork(work);
            delivered++;
        }
        return delivered;
    }

    /**
     * Runs the main looper (broadcasts, alarms' receivers) and delivers work until done holds, for
     * at most timeoutMs; returns whether it came to hold. Jobs themselves run on the service's pool.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
