/*
 * Starts a task on AsyncTask.THREAD_POOL_EXECUTOR; like execute, it throws IllegalStateException
 * if the task was already started.
 */
package com.nordelin.common;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so that several downloads and tracking calls go at once
 * instead of one after another on the serial executor.
 */
public class AsyncTasks {
    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
