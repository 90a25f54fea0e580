/*
 * Shows how many points the Tracks table holds and exports them as one CSV entry inside
 * tracklog.zip on external storage. The zip is offered to other apps through a share chooser, and
 * the table and zip can be cleared after a confirmation. Export runs in an AsyncTask. The isSaving
 * flag it sets keeps the once-a-second updater, started in onResume and stopped in onPause, from
 * touching the count or buttons mid-export. Save and clear buttons are shown only when rows exist;
 * share is shown only when the zip file exists.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EmailTrackLog extends Activity {
	static final String TAG = "CA_EmailTrackLog";
	SQLiteDatabase tracksDb;
	TextView recordCount, status;
	String path = Environment.getExternalStorageDirectory() + "/Android/data/com.alvanex.cameralert/files";
	String zipFile = path + "/tracklog.zip";
	ProgressBar p_wheel;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, which is also where
	 * the updater runs.
	 */
	boolean isSaving = false;
	Button b_save_to_sd, b_email_track_log, b_clear_log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emailtracklog);

		// Retrieve tracklog db so we can set the amount of recorded points
		tracksDb = ((CamerAlert) getApplication()).getTracksDb();
		recordCount = (TextView) findViewById(R.id.track_count);
		status = (TextView) findViewById(R.id.track_status);
		p_wheel = (ProgressBar) findViewById(R.id.p_wheel);
		b_save_to_sd = (Button) findViewById(R.id.b_save_to_card);
		// Once the zip is saved, the email button will be made visible
		b_email_track_log = (Button) findViewById(R.id.b_send_email);
		b_clear_log = (Button) findViewById(R.id.b_clear_log);

		b_save_to_sd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without mounted storage, only an error status is shown and no task is started.
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					status.setText("ERROR: Cannot write to SD card. Please check.");
				else
					new saveToSdCard().execute(getApplication());
			}
		});

		b_email_track_log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share the zipped track log through a chooser
				Intent send = new Intent(Intent.ACTION_SEND);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
				// With no "track_email" preference the recipient is an empty string, and the
				// chooser still opens.
				String mailto = prefs.getString("track_email", "");
				send.putExtra(Intent.EXTRA_EMAIL, new String[] { mailto });
				send.putExtra(Intent.EXTRA_SUBJECT, "CamerAlert Track Log");
				send.putExtra(Intent.EXTRA_TEXT,
						"This is my CamerAlert track log. You can display it with a variety of tools.\nCheck http://GPSVisualizer.com for conversion options.");
				send.setType("application/zip");
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipFile)));
				startActivity(Intent.createChooser(send, "Share track log via:"));
			}
		});

		b_clear_log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDialog();
			}
		});

		// Sets the initial count and buttons; mUpdateTimeTask repeats this same query every
		// second.
		SQLiteStatement statement = tracksDb.compileStatement("SELECT count(1) FROM Tracks");
		long record_count = statement.simpleQueryForLong();
		statement.close();
		recordCount.setText("" + record_count);
		// Buttons are only ever shown here and in the updater. They are hidden again only by the
		// clear dialog or onPreExecute.
		if (record_count > 0) {
			b_save_to_sd.setVisibility(View.VISIBLE);
			b_clear_log.setVisibility(View.VISIBLE);
		}
		// If zip file is present, something was saved in previous sessions
		// and should be shared or deleted
		if (hasZip())
			b_email_track_log.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		// Once paused, stop the updater. It will be restarted on resume
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Start dedicated updater
		mHandler.postDelayed(mUpdateTimeTask, 1000);
		super.onResume();
	}

	public void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to clear the track log?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// delete all records
						tracksDb.execSQL("DELETE FROM tracks");
						status.setText("Track log cleared.");
						// delete previous zip file, if present
						File tracklog = new File(zipFile);
						if (hasZip())
							tracklog.delete();
						b_save_to_sd.setVisibility(View.GONE);
						b_email_track_log.setVisibility(View.GONE);
						b_clear_log.setVisibility(View.GONE);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean hasZip() {
		File f = new File(zipFile);
		return f.exists();
	}

	/**
	 * Runs the export off the UI thread. The returned string becomes the status text in
	 * onPostExecute.
	 */
	protected class saveToSdCard extends AsyncTask<Context, String, String> {

		@Override
		protected String doInBackground(Context... ctx) {
			String result = null;
			Cursor c = null;
			byte[] buffer = new byte[1024];
			StringBuilder sb = new StringBuilder();
			try {
				// A failed query returns before any file is touched. Any older zip was already
				// deleted in onPreExecute, so the share button stays hidden.
				c = tracksDb.rawQuery("SELECT * FROM tracks", null);
			} catch (Exception e) {
				result = "Cannot read from tracks database.";
				e.printStackTrace();
				return result;
			}
			// An empty table creates no zip. Result stays null, so "Track log saved to storage."
			// is shown, but the share button stays hidden because no file exists.
			if (c.moveToFirst()) {
				File d = new File(path);
				d.mkdirs();
				File f = new File(zipFile);
				ZipOutputStream zipStream = null;
				try {
					// Writes go through an 8 KB buffer into a single entry named tracklog.csv.
					zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f), 8192));
					ZipEntry zipEntry = new ZipEntry("tracklog.csv");
					zipStream.putNextEntry(zipEntry);
				} catch (Exception e) {
					result = "Error writing to storage. Check available space.";
					e.printStackTrace();
					c.close();
					return result;
				}
				// Add raw values for utc timestamp and speed instead of pretty formats
				sb.append("UTC time,Speed (m/s)|Heading|Comment,Latitude,Longitude\r\n");
				do {
					// Note the difference between straight commas and pipes
					sb.append(c.getString(1)).append(",");
					sb.append(c.getString(4)).append("|").append(c.getString(5)).append("|").append(c.getString(6));
					sb.append(",").append(c.getString(2)).append(",").append(c.getString(3)).append("\r\n");
					// copy chars from the StringBuilder straight into the byte buffer
					for (int i = 0; i < sb.length(); i++) {
						// Each char is cast to one byte, keeping only its low 8 bits; ASCII
						// characters pass through unchanged.
						buffer[i] = (byte) sb.charAt(i);
					}
					try {
						// write only as many bytes as the current row holds
						zipStream.write(buffer, 0, sb.length());
					} catch (IOException e) {
						// A failed row write records the error but the loop goes on with later
						// rows. The non-null result then causes the zip to be deleted below.
						result = "Error writing to storage. Check available space.";
						e.printStackTrace();
					}
					// Empties the builder so each row is converted and written on its own from
					// index 0.
					sb.setLength(0);
				} while (c.moveToNext());
				try {
					// finish writes the zip's closing directory; without it the archive would not
					// be readable.
					zipStream.finish();
					zipStream.flush();
					zipStream.close();
				} catch (IOException e) {
					result = "Error writing to storage. Check available space.";
					e.printStackTrace();
				}
			}
			// Closes the cursor on every path that gets this far. The earlier storage-error return
			// closes it itself.
			c.close();
			// A write error above keeps its message, and the broken zip is not offered
			if (result == null)
				result = "Track log saved to storage.";
			else
				new File(zipFile).delete();
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It hides all buttons and deletes the
			// old zip, so a failed export can never leave an earlier zip offered.
			p_wheel.setVisibility(View.VISIBLE);
			b_save_to_sd.setVisibility(View.GONE);
			b_email_track_log.setVisibility(View.GONE);
			b_clear_log.setVisibility(View.GONE);
			isSaving = true;
			status.setText("Saving track log to storage...");
			// delete previous zip file, if present
			File tracklog = new File(zipFile);
			if (hasZip())
				tracklog.delete();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			status.setText(result);
			isSaving = false;
			p_wheel.setVisibility(View.GONE);
			// The share button returns only when the export produced a file, that is, at least one
			// row and no error.
			if (hasZip())
				b_email_track_log.setVisibility(View.VISIBLE);
		}

	}

	// Listener for frequent updates
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// While saving, the count and buttons are left alone, so the updater can't re-show
			// save or clear mid-export.
			if (!isSaving) { // Only update if we're not saving
				SQLiteStatement s = tracksDb.compileStatement("SELECT count(1) FROM Tracks");
				long record_count = s.simpleQueryForLong();
				s.close();
				recordCount.setText("" + record_count);
				if (record_count > 0) {
					b_save_to_sd.setVisibility(View.VISIBLE);
					b_clear_log.setVisibility(View.VISIBLE);
				}
			}
			// Re-schedule
			mHandler.postDelayed(mUpdateTimeTask, 1000);
		}
	};
}
