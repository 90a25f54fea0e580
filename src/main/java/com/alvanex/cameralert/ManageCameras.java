/*
 * Screen for the local camera database: it shows client and server database versions, checks the
 * account's subscription status, downloads and imports the camera list, and lets the user delete
 * their own captured cameras. On create, a plain thread asks the application for the server
 * version, and GetSubscriptionStatus queries the server. Only a SUCCESS reply, with no download or
 * update running, reveals the download button. DownloadDatabase fetches a zip, replaces the
 * server's rows inside one transaction, saves the version and count in preferences, then reruns
 * the subscription check. Static flags on CamerAlert (isDownloading, isUpdatingDatabase,
 * isShowingManageCameras) are shared with other code and reset in onDestroy unless the activity is
 * being recreated.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.ZipInputStream;

public class ManageCameras extends Activity {

    private static final String TAG = "CA_ManageCameras";
    /**
     * Assigned in onCreate after the click listeners are set but before any can fire; the
     * background work and callbacks read it.
     */
    SharedPreferences settings;
    /**
     * One buffer is reused for every INSERT statement; it is emptied before each line is appended.
     */
    StringBuilder sb;
    TextView status, t_server, t_client, t_own;
    ProgressBar p_wheel, p_bar;
    Button b_download, b_purge, b_subscribe, b_linkaccount;
    /**
     * The '|'-separated server version string from preferences; field 1 is the version and field 4
     * the camera count.
     */
    String dbVersionServer;
    /**
     * Used only to turn the import line number into a percentage; it stays 0 if the server version
     * was never read, and the bar then shows 0.
     */
    int dbCamCountServer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.managecameras);
        CamerAlert.isShowingManageCameras = true;

        status = (TextView) findViewById(R.id.t_status);
        t_server = (TextView) findViewById(R.id.t_server);
        t_client = (TextView) findViewById(R.id.t_client);
        p_wheel = (ProgressBar) findViewById(R.id.p_wheel);
        p_bar = (ProgressBar) findViewById(R.id.p_bar);
        sb = new StringBuilder();

        b_download = (Button) findViewById(R.id.b_download_database);
        b_download.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Ignores clicks while a fetch is marked as running.
                if (CamerAlert.isDownloading)
                    return;
                new DownloadDatabase().execute(getApplication());
            }
        });
        // Stays hidden until the subscription check returns SUCCESS.
        b_download.setVisibility(View.INVISIBLE);

        b_purge = (Button) findViewById(R.id.purgeOwn);
        b_purge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

        t_own=(TextView) findViewById(R.id.ownCamCount);
        long ownCamCount=0;
        try {
            // Cameras captured by the user are stored with a negative idCam; if the query fails
            // the count stays 0 and the purge button stays hidden.
            SQLiteStatement stmt = CamerAlert.getCamerasDb().compileStatement("SELECT count(1) FROM Cameras WHERE idCam <0");
            ownCamCount = stmt.simpleQueryForLong();
            stmt.close();
        }
        catch (Exception e) {}
        b_purge.setVisibility(ownCamCount == 0 ? View.INVISIBLE : View.VISIBLE);
        t_own.setText("Own cameras on device : " + ownCamCount);

        // Handler for account linking button
        b_linkaccount = (Button) findViewById(R.id.b_linkaccount);
        b_linkaccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), LinkUserAccount.class));
            }
        });
        // Shown later only when the subscription reply has code 1001 or 1003, or a SUCCESS status.
        b_linkaccount.setVisibility(View.GONE);

        // Handler for subscription button
        b_subscribe = (Button) findViewById(R.id.b_subscribe);
        b_subscribe.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The op name comes from the first word of the button label, e.g. a label
                // beginning "Register " gives op=scRegister.
                String setURL = "https://www.camdata.example/" + CamerAlert.serverPage + "?op=sc" + b_subscribe.getText().toString().split(" ")[0]
                        + "&Device=" + CamerAlert.DEVICE_ID + "&Serial=" + CamerAlert.Android_ID + "&Os=" + CamerAlert.sdkVersion
                        + "&Language=" + Locale.getDefault();

                // Store the selected URL in preferences
                SharedPreferences.Editor localEditor = settings.edit();
                // commit writes synchronously, so the URL is saved before the next activities
                // start.
                localEditor.putString("URL", setURL);
                localEditor.commit();
                // Start the About page and open the URL
                startActivity(new Intent(getApplication(), About.class));
                // Started after About, so the browser opens on top of it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(setURL)));
                // Finish the ManageCameras Activity
                finish();
            }

        });
        b_subscribe.setVisibility(View.GONE);

        // Get saved app preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Read the information from the saved settings
        status.setText("No connection to the server. Please try again later.");
        // The fallbacks are shown until a completed download saves a version and a count.
        t_client.setText(settings.getString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "7.000") + " (" + settings.getInt("dbCamCount", 26806) + ")");
        t_server.setText("Unknown");

        // Get the server version of the camera database
        new Thread(new Runnable(){
            public void run(){
                // A one-element array lets the UI runnable read a result set here, since captured
                // locals must be effectively final.
                boolean[] serverVersionSuccess = {false};

                try {
                    // Get the Full details
                    ((CamerAlert)getApplication()).getServerVersion();
                    // The UI step reads the server version back from preferences rather than from
                    // this call's result.
                    serverVersionSuccess[0] = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    serverVersionSuccess[0] = false;
                }

                runOnUiThread(new Runnable(){
                    public void run(){
                        // After a failure the display keeps "Unknown" and the connection message.
                        if (!serverVersionSuccess[0])
                            return;
                        // Get the version detail and current number of cameras
                        dbVersionServer = settings.getString(CamerAlert.SETTINGS_DB_VERSION_SERVER, CamerAlert.SETTINGS_DB_VERSION_SERVER_DEFAULT_VALUE);
                        // E.g. "a|8.1|b|c|27000" shows "8.1 (27000)".
                        String[] retArray = dbVersionServer.split("\\|");
                        t_server.setText(retArray[1] + " (" + retArray[4] + ")");
                        // The "0" prefix makes an empty count field parse as 0; "27000" becomes
                        // "027000", which parses to 27000.
                        dbCamCountServer = Integer.parseInt("0" + retArray[4]);
                        // Update the status screen
                        if (((CamerAlert)getApplication()).needsUpdate)
                            status.setText("Local database is out of date");
                        else
                            status.setText("Up to date");
                    }
                });

            }
        }).start();

        // Check the subscription status
        new GetSubscriptionStatus().execute(getApplication());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set focus to b_download button
        if (!CamerAlert.isDownloading && !CamerAlert.isUpdatingDatabase)
            b_download.requestFocus();
        else
            b_download.setVisibility(View.INVISIBLE);
    }

    /**
     * Reply fields: 0 is the status word, 1 a numeric code, 2 the message and an optional field 3
     * the account name.
     */
    protected class GetSubscriptionStatus extends AsyncTask <Context, String, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            // Check if a connection can be made to the host
            if (!CamerAlert.canReachHost(getApplication(), "https://www.camdata.example"))
                return "NO CONNECTION";

            String subscriptionStatusURL = "https://www.camdata.example/" + CamerAlert.serverPage + "?op=scValidate&Device=" + CamerAlert.DEVICE_ID + "&Serial="
                    + CamerAlert.Android_ID + "&Os=" + CamerAlert.sdkVersion + "&Language=" + Locale.getDefault();
            // The whole reply is turned into one string with the platform charset before
            // splitting.
            String subscriptionStatus = new String(((CamerAlert)getApplication()).getURLWithRetry(subscriptionStatusURL, 3));
            // Log the URL hit after we get the result
            Log.v(TAG, subscriptionStatusURL + "\n" + subscriptionStatus);
            return subscriptionStatus;
        }


        /**
         * Runs on the UI thread before doInBackground, so the wheel and message appear while the
         * request is pending.
         */
        protected void onPreExecute() {
            // Hide the subscribe button while we hit the Web Service
            b_subscribe.setVisibility(View.GONE);
            p_wheel.setVisibility(View.VISIBLE);
            status.setText("Getting subscription status");
            super.onPreExecute();
        }

        protected void onPostExecute(String subscriptionStatus) {
            super.onPostExecute(subscriptionStatus);
            p_wheel.setVisibility(View.GONE);
            String[] retArray = subscriptionStatus.split("\\|");
            // An unreachable host or a reply with fewer than three fields shows the no-connection
            // message and leaves every button hidden.
            if (subscriptionStatus.startsWith("NO CONNECTION") || retArray.length < 3) {
                status.setText(R.string.no_connection);
                return;
            }
            b_subscribe.setVisibility(View.VISIBLE);
            // Show the current status of the service
            // If a fourth item is present, append the current account
            SharedPreferences.Editor localEditor = settings.edit();
            // E.g. "SUCCESS|0|Active|acct" shows "Active (acct)" and saves "acct"; without a
            // fourth field "No" is saved, which LinkUserAccount displays.
            if (retArray.length > 3) {
                status.setText(retArray[2] + " (" + retArray[3] + ")");
                localEditor.putString("currentUser", retArray[3]);
            }
            else {
                status.setText(retArray[2]);
                localEditor.putString("currentUser", "No");
            }
            localEditor.commit();

            // Update the buttons according to the status code returned by the Web Service
            if (retArray[1].startsWith("1002")) {
                b_subscribe.setText("Register at CamData");
            }
            else if (retArray[1].startsWith("1001")) {
                b_linkaccount.setVisibility(View.VISIBLE);
            }
            else if (retArray[1].startsWith("1003")) {
                b_linkaccount.setVisibility(View.VISIBLE);
            }
            else if (retArray[0].startsWith("SUCCESS")) {
                // Status should be SUCCESS
                b_linkaccount.setVisibility(View.VISIBLE);
                // Show option to download new data
                if (!CamerAlert.isDownloading && !CamerAlert.isUpdatingDatabase) {
                    // Only here does the download button become visible.
                    b_download.setVisibility(View.VISIBLE);
                    b_download.requestFocus();
                }
                else
                    status.setText("A database update is currently in progress. Please try again later.");
            }
        }

    }

    /**
     * Fetches the database zip, clears server rows, inserts each text line as a row in one
     * transaction, fixes categories, rebuilds the index and saves the new version and count.
     */
    protected class DownloadDatabase extends AsyncTask <Context, String, String> {

    	@Override
    	protected String doInBackground(Context... contexts){

            // Returning "NO CONNECTION" skips the download; onPostExecute shows it and reruns the
            // subscription check.
            if (!CamerAlert.canReachHost(getApplication(), "www.camdata.example"))
                return "NO CONNECTION";
    		String line;
            // This flag covers only the fetch; isUpdatingDatabase takes over for the import.
            CamerAlert.isDownloading = true;

    		publishProgress("Downloading data");
            String downloadPage = "https://www.camdata.example/" + CamerAlert.serverPage + "?op=scDatabaseDownload&Device=" + CamerAlert.DEVICE_ID + "&Serial=" + CamerAlert.Android_ID
                    + "&Os=" + CamerAlert.sdkVersion + "&Language=" + Locale.getDefault();
            byte[] data = ((CamerAlert)getApplication()).getURLWithRetry(downloadPage, 3);
            // A reply under 1000 bytes is taken as a server message and returned for display
            // instead of being unzipped.
            CamerAlert.isDownloading = false;
            // Check if the result is short and try to unzip it
            if (data.length < 1000)
                return new String(data);

            // Create a ZipInputStream to read the zip file
            publishProgress("Unpacking data");
            String result = "Database update complete";
            ZipInputStream zis = null;
            try {

                zis = new ZipInputStream(new ByteArrayInputStream(data));
                // Only the first zip entry is read; an archive with no entry leaves the database
                // untouched.
                if (zis.getNextEntry() == null) {
                    CamerAlert.isUpdatingDatabase = false;
                    return "Database update complete";
                }

                // Prepare to read the text file entry from the zip file
                BufferedReader reader = new BufferedReader(new InputStreamReader(zis), 8192);
                CamerAlert.isUpdatingDatabase = true;
                // Delete database tables
                publishProgress("Cleaning local database");
                SQLiteDatabase writingDB = CameraDbHelper.openDataBase();
                try {
                    // Delete existing records from tables and db version variables
                    writingDB.execSQL("PRAGMA synchronous = 0;");
                    writingDB.execSQL("PRAGMA temp_store = 2;");
                    // Only server rows (positive idCam) are removed; the user's own cameras are
                    // kept.
                    writingDB.execSQL("DELETE FROM Cameras WHERE idCam>0");
                    SharedPreferences.Editor localEditor = settings.edit();
                    // Clear the previously set value on client's preferences for the dbVersion
                    localEditor.putString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "None");
                    localEditor.putInt("dbCamCount", 0);
                    localEditor.commit();

                    // Prepare the database by dropping the index, vacuum it and start inserts in a transaction
                    writingDB.execSQL("DROP INDEX IF EXISTS main.latlon");
                    writingDB.execSQL("VACUUM");
                    // Start importing the data into the Database
                    publishProgress(new String[] {"Starting data import", "0"});
                    writingDB.execSQL("BEGIN TRANSACTION;");
                    // Create an index counter to keep track of inserted records
                    int index = 0;
                    while ((line = reader.readLine()) != null) {
                        if (index % 500 == 0)
                            publishProgress(new String[] {"Processing line " + index, "" + (dbCamCountServer > 0 ? index * 100 / dbCamCountServer : 0) });
                        sb.setLength(0);
                        // Each line must be comma-separated values in this column order, since it
                        // is pasted directly as the VALUES list.
                        sb.append("INSERT INTO Cameras(idCam,camType,CamCategory,lat,lng,pending,temporary,speed,heading,direction,specsStatus) VALUES (")
                                .append(line)
                                .append(");");
                        // A line that fails is logged and skipped without counting, so the saved
                        // count matches the rows inserted.
                        try {
                            writingDB.execSQL(sb.toString());
                            index++;
                        }
                        catch (SQLiteException e) {
                            // Bad data found in query
                            Log.e(TAG, "Bad data: " + line + "  for item: " + index);
                        }
                    }

                    publishProgress("Completing data import");
                    writingDB.execSQL("COMMIT TRANSACTION;");
                    // Set the preferences for completing synchronizing with server
                    dbVersionServer = settings.getString(CamerAlert.SETTINGS_DB_VERSION_SERVER, CamerAlert.SETTINGS_DB_VERSION_SERVER_DEFAULT_VALUE);
                    // Save the version reported from the server
                    localEditor.putString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, dbVersionServer.split("\\|")[1]);
                    // Save the current camera count to Preferences
                    localEditor.putInt("dbCamCount", index);
                    localEditor.commit();

                    // Now create the index if it was deleted
                    publishProgress(("Optimising database"));
                    // Order matters: X rows become A with spec E first, so the next statement only
                    // gives M to A rows whose spec was empty, and pending rows become P last,
                    // overriding any earlier category.
                    writingDB.execSQL("UPDATE Cameras SET CamCategory='A', specsStatus='E' WHERE CamCategory='X';");
                    writingDB.execSQL("UPDATE Cameras SET specsStatus='M' WHERE CamCategory='A' AND specsStatus='' ;");
                    writingDB.execSQL("UPDATE Cameras SET CamCategory='P' WHERE pending=1;");

                    writingDB.execSQL("CREATE INDEX IF NOT EXISTS main.latlon ON Cameras(lat, lng);");
                    writingDB.close();
                    // Set only after a full import.
                    CamerAlert.shouldShowCompletionToast = true;

                } catch (RuntimeException e) {
                    // SQLite errors are RuntimeExceptions, so a failure opening or writing the
                    // database lands here.
                    result = "Cannot connect to database. Please clear data in Android Apps Settings.";
                    publishProgress(result);
                } finally {
                    // Closing also ends a transaction that an error left open
                    writingDB.close();
                }

            } catch (IOException e) {
                // Errors reading the zip stream end up here, with the message shown as the result.
                result = "ERROR: " + e.getMessage();
                publishProgress(new String[]{result});
            } finally {
                // Close the stream when done
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        publishProgress("ERROR: " + e.getMessage());
                    }
                }
            }

            // Reached after every import attempt, whether or not it succeeded; the early returns
            // above exit before the flag is set.
            CamerAlert.isUpdatingDatabase = false;
            return result;
    	}

		/**
		 * The client version reads "None" until onPostExecute reloads it from preferences.
		 */
		protected void onPreExecute() {
            // Hide downloaded button, website button, linking account button and show progress wheel
			b_download.setVisibility(View.INVISIBLE);
            b_subscribe.setVisibility(View.GONE);
            b_linkaccount.setVisibility(View.GONE);
            p_wheel.setVisibility(View.VISIBLE);
            t_client.setText("None");
            super.onPreExecute();
		}

	    /**
	     * progress[0] is the status text; an optional progress[1] is a percent, and a call with
	     * only the text hides the bar.
	     */
	    protected void onProgressUpdate(String... progress) {
	        super.onProgressUpdate(progress);
	        // Update the status with the input string
	    	status.setText(progress[0]);
	    	// Update the progress bar if we have a progress number passed in
	    	if (progress.length > 1) {
	    		p_bar.setVisibility(View.VISIBLE);
	    		p_bar.setProgress(Integer.parseInt(progress[1]));
	    	}
	    	else {
	    		p_bar.setVisibility(View.GONE);
	    	}
	    }

		/**
		 * Runs on the UI thread with doInBackground's return value, which the next subscription
		 * check soon replaces in the status line.
		 */
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			p_wheel.setVisibility(View.GONE);
			status.setText(result);
			// After a successful import this shows the new version and the count of inserted rows.
			t_client.setText(settings.getString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "7.000") + " (" + settings.getInt("dbCamCount", 26806) + ")");
			new GetSubscriptionStatus().execute(getApplication());
		}

	}

    /**
     * Asks for confirmation and can't be dismissed without a choice; Yes deletes rows with
     * negative idCam from Cameras and Submissions and hides the purge button.
     */
    public void showClearDialog() {
        AlertDialog.Builder bDialog = new AlertDialog.Builder(this);
        bDialog.setIcon(R.drawable.icon);
        bDialog.setTitle("Removal confirmation");
        bDialog.setMessage("Please confirm that you want to remove all the cameras that you have captured.").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CamerAlert.getCamerasDb().execSQL("DELETE FROM Cameras WHERE idCam<0;");
                        CamerAlert.getCamerasDb().execSQL("DELETE FROM Submissions WHERE idCam<0;");
                        b_purge.setVisibility(View.INVISIBLE);
                        t_own.setText("Own cameras on device : " + 0);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog delAlert = bDialog.create();
        delAlert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here mirrors setting it in onCreate.
        CamerAlert.isShowingManageCameras = false;
        Log.d(TAG, "ManageCameras activity is being destroyed");
        // Check if an existing download is in progress... (a rotation's new screen finds it still running)
        if (CamerAlert.isDownloading && !isChangingConfigurations())
            CamerAlert.isDownloading = false;
        // ...or an existing update is in progress
        if (CamerAlert.isUpdatingDatabase && !isChangingConfigurations())
            CamerAlert.isUpdatingDatabase = false;

        // The running flags are kept during a configuration change such as rotation, because the
        // task keeps going and the new screen finds it still running.
        Log.d(TAG, "ManageCameras destroyed");
    }

}
