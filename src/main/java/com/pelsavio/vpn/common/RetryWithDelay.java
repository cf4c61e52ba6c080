package com.pelsavio.vpn.common;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Handler for retryWhen: each upstream error waits delayMills, then resubscribes, up to maxRetries
 * times.
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>,Observable<?>> {
    private final int maxRetries;
    private final int delayMills;
    private static final String TAG = "RetryWithDelay";

    /**
     * Never reset, so one instance allows maxRetries retries in total, even across separate
     * subscriptions.
     */
    private int retryCount;
    public RetryWithDelay(int maxRetries, int delayMills) {
        this.maxRetries = maxRetries;
        this.delayMills = delayMills;
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> observable) throws Throwable {
        return observable.flatMap(throwable -> {
            // With maxRetries 2, the third error is passed on; with 0 or less, the first.
            if (++retryCount <= maxRetries) {
                // When this Observable calls onNext, the original
                // Observable will be retried (i.e. re-subscribed).
                return Observable.timer( delayMills, TimeUnit.MILLISECONDS);
            }
            // Max retries hit. Just pass the error along.
            return Observable.error(throwable);
        });
    }
}
