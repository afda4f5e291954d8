package com.cysaza.qditorvix.asynctask;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask with an executor of two threads, for loading thumbnails two at a time.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
