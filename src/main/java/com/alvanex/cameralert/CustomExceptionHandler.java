/*
 * Writes a plain-text crash report for each uncaught exception to a fixed folder on external
 * storage. It then stores that report's path in the default shared preferences under
 * "newCrashLog". Last, it passes the exception to whichever default handler was set when this
 * object was built. The report holds the version name, the exception and its stack, then the
 * direct cause and its stack if there is one.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final String TAG = "CA_UncaughtException";
	String path = Environment.getExternalStorageDirectory() + "/Android/data/com.alvanex.cameralert/files";

	private Thread.UncaughtExceptionHandler defaultUEH;
	private String appVersion;
	private Context ctx;

	public CustomExceptionHandler(String versionName, Context context) {
		// Captured once, at construction; uncaughtException always ends by delegating to it, so
		// the platform's usual crash handling still runs after the report.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		appVersion = versionName;
		ctx = context;
	}

	public void uncaughtException(Thread t, Throwable e) {
		// The pattern gives two-digit year, month and day, then hour (kk runs 1–24), minutes and
		// seconds. Two crashes within the same second share a file name, so the later one
		// overwrites the earlier.
		final String timestamp = DateFormat.format("yyMMdd kkmmss", new Date()).toString();
		StackTraceElement[] stackTrace = e.getStackTrace();

		String stacktrace = appVersion + "\n\n";
		stacktrace += e.toString() + "\n\n";
		stacktrace += "--------- Stack trace ---------\n\n";
		for (StackTraceElement element : stackTrace) {
			stacktrace += "    " + element.toString() + "\n";
		}
		stacktrace += "-------------------------------\n\n";

		Throwable cause = e.getCause();
		// Include the cause and its stack trace, if any
		if (cause != null) {
			stacktrace += "--------- Cause ---------\n\n";
			stacktrace += cause.toString() + "\n\n";
			for (StackTraceElement element : cause.getStackTrace()) {
				stacktrace += "    " + element.toString() + "\n";
			}
			stacktrace += "-------------------------------\n\n";
		}

		// Write stacktrace to file
		File f = new File(path);
		// The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream below
		// throws FileNotFoundException, and the preference is then never saved.
		f.mkdirs();

		File reportFile = new File(path + "/Crash report " + timestamp + ".txt");
		try {
			FileOutputStream trace = new FileOutputStream(reportFile);
			try {
				trace.write(stacktrace.getBytes());
			} finally {
				// Closes the stream even when write throws; that IOException then jumps past the
				// preference update.
				trace.close();
			}
			// Save reference to file so it can be uploaded
			SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			preferencesEditor.putString("newCrashLog", path + "/Crash report " + timestamp + ".txt");
			// commit writes synchronously, so the path is stored before the default handler ends
			// the process.
			preferencesEditor.commit();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Reached whether the report was written or not.
		defaultUEH.uncaughtException(t, e);
	}
}
