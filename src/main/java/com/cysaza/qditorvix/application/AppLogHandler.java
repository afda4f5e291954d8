/*
 * A single shared instance is installed as the default uncaught-exception handler by init, which
 * keeps the handler that was there before. On a crash it logs to logcat, appends a timestamp, the
 * thread name and the stack trace to crash.log, and then passes the crash to the earlier handler.
 * init must run first, because it sets the log file.
 */
package com.cysaza.qditorvix.application;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * App-wide handler of uncaught exceptions: appends the crash to files/crash.log, then lets the
 * system's handler end the app as before.
 */
public class AppLogHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "AppLogHandler";
	private static AppLogHandler sInstance;

	private File mLogFile;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static synchronized AppLogHandler getInstance() {
		if (sInstance == null) {
			sInstance = new AppLogHandler();
		}
		return sInstance;
	}

	public void init(Context appContext) {
		mLogFile = new File(appContext.getFilesDir(), "crash.log");
		// Re-running init doesn't store this handler as its own predecessor, which would make it
		// call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "crash in " + thread.getName(), ex);
		try {
			// Opened in append mode, so each crash adds to the file.
			PrintWriter writer = new PrintWriter(new FileWriter(mLogFile, true));
			writer.println(new Date() + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + mLogFile, e);
		}
		// With no earlier handler, the crash is only logged and written to the file.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
