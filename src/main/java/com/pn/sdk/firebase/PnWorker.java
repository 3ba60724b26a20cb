/*
 * Defines the WorkManager job that the messaging service's scheduleJob queues; doWork only logs
 * and reports success, so each run finishes at once and is never retried.
 */
package com.pn.sdk.firebase;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

public class PnWorker extends Worker {
    private static final String TAG = "AlraLor PnWorker";

    public PnWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        PnLog.d(TAG, "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
