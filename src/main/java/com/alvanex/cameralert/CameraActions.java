/*
 * Shows one camera's stored details, a map image and six actions, and records the user's
 * submissions about that camera. onResume reads the camera id from shared preferences, loads its
 * row from the Cameras table, copies fields back into preferences for the follow-up activities and
 * rebuilds the action list. A list click either starts another activity or, for 'seen again' and
 * 'remove', asks for confirmation and writes a row into the Submissions table. A background task
 * downloads a static map sized to the image view. Two delayed runnables on one handler close the
 * dialogs after five seconds.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class CameraActions extends Activity {
	static final String TAG = "CA_CameraActions";
	/**
	 * alert is the confirmation dialog built by submitCamera and alert2 the thank-you note from
	 * showThankYou; the delayed runnables and onDestroy act on them.
	 */
	AlertDialog alert, alert2;
	TextView t_cameraDetails;
	ImageView i_cameraIcon, i_cameraMap;
	ListView l_cameraActions;
	RelativeLayout.LayoutParams lp_small, lp_large;
	ArrayList<String> a_cameraActions;
	CustomListAdapter ad_cameraActions;
	/**
	 * idCam is reloaded from preferences in each onResume, and a negative value marks a user's own
	 * camera, shown as MY# plus its absolute value. oldHeight is the map height of the last
	 * successful download, and 0 forces the next fetch.
	 */
	int idCam, dip, oldHeight = 0;
	/**
	 * Centre of the static map, taken from the camera row while maps are not switched off.
	 */
	float myLatitude, myLongitude;
	RelativeLayout mainView;
	/**
	 * True while the icon and map fill the screen; it picks both the layout and the map size to
	 * fetch.
	 */
	boolean isLarge = false;
	SharedPreferences settings;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.cameraactions);
    	// Set here and cleared in onDestroy, so other code can tell this screen is open.
    	CamerAlert.isShowingCamDetails = true;
    	
    	settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	
    	mainView = (RelativeLayout) findViewById(R.id.camera_actions_main);
		
		// Adding 0.5 before the cast rounds to the nearest pixel: with a scale of 1.5, 121 * 1.5 +
		// 0.5 = 182, so the small map is 182 by 182.
		dip = (int) (121 * CamerAlert.scale + 0.5f);
		lp_small = new RelativeLayout.LayoutParams(dip, dip);
		lp_small.addRule(RelativeLayout.BELOW, R.id.camera_actions);
		
    	// Icon and map share these params, so in the large state both fill the whole parent.
    	lp_large = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

    	a_cameraActions = new ArrayList<String>();
    	
    	t_cameraDetails = (TextView) findViewById(R.id.camera_details);
    	i_cameraIcon = (ImageView) findViewById(R.id.i_logo);
    	i_cameraMap = (ImageView) findViewById(R.id.i_map);
    	i_cameraIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Toggles icon and map together between the small square and full size, then
				// fetches a map for the new size, whose height fetchStaticMap compares with the
				// last one it downloaded.
				if (isLarge) {
					i_cameraIcon.setLayoutParams(lp_small);
					i_cameraMap.setLayoutParams(lp_small);
				} else {
					i_cameraIcon.setLayoutParams(lp_large);
					i_cameraMap.setLayoutParams(lp_large);
				}
				isLarge = (isLarge ? false : true);
				new fetchStaticMap().execute(getApplication());
			}
    	});
    	
    	l_cameraActions = (ListView) findViewById(R.id.camera_actions_list);
    	l_cameraActions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
    			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    			
    			SharedPreferences.Editor editor = settings.edit();
    			
    			// Positions follow the cameraActions string array: 0 opens SubmitCameraType, 1 and
    			// 2 confirm a 'seen again' (4) or 'remove' (3) submission, and 3 to 5 set one flag
    			// in preferences before opening SubmitCameraDirection.
    			switch (position) {
    				case 0: startActivityForResult(new Intent(CameraActions.this, SubmitCameraType.class), 0);
    					break;
    				case 1: submitCamera(4);
    					break;
    				case 2: submitCamera(3);
    					break;
    				case 3:
    					// The flag is committed before the activity starts so it can be read from
    					// preferences there; onResume sets all three back to false.
    					editor.putBoolean("doVoiceNote", true);
    					editor.commit();
                    	startActivityForResult(new Intent(CameraActions.this, SubmitCameraDirection.class), 0);
    					break;
    				case 4:
    					editor.putBoolean("doPhoto", true);
    					editor.commit();
        				startActivityForResult(new Intent(CameraActions.this, SubmitCameraDirection.class), 0);
    					break;
    				case 5:
    					editor.putBoolean("doCamera", true);
    					editor.commit();
        				startActivityForResult(new Intent(CameraActions.this, SubmitCameraDirection.class), 0);    					
    					break;
    			}
    		}
    	});
    	
    	ad_cameraActions = new CustomListAdapter(getApplication(), 0, 0, a_cameraActions);
    	l_cameraActions.setAdapter(ad_cameraActions);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the full-size map depends on the screen size, so only then is a new one fetched
		// after a configuration change.
		if (isLarge) new fetchStaticMap().execute(getApplication());
	}
	
    public void submitCamera(final int action) {
    	// A user's own camera (negative id) cannot be reported as seen again; onResume marks that
    	// list row '(no action)'.
    	if (idCam < 0 && action == 4) return;
    	
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);

		// Example: 1234 shows as '1234' and -12 as 'MY#12'; 0 also takes the MY# form, as 'MY#0'.
		final String idText = (idCam > 0 ? "" + idCam : "MY#" + Math.abs(idCam));
		
		builder.setTitle("Confirm submission");
		builder.setIcon(R.drawable.icon);
		builder.setMessage("Message: " + "Camera " + idText + (action == 4 ? " was seen again." : " should be removed."));
	       
		builder.setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
	        		   SQLiteDatabase db = CameraDbHelper.openDataBase();
	        		   
	        		   // Submissions keys on idCam, so any earlier entry for this camera is
	        		   // removed before a new one is inserted.
	        		   db.execSQL("DELETE FROM Submissions WHERE idCam = " + idCam);
	        		   // The action is read back from preferences, where submitCamera stored it
	        		   // before showing the dialog. Removing a user's own camera deletes it
	        		   // locally and closes the screen without writing a submission.
	        		   if (idCam < 0 && settings.getInt("action", 4) == 3) {
	        			   db.execSQL("DELETE FROM Cameras WHERE idCam = " + idCam);
	        			   db.close();
	        			   cancelOut();
	        		   } else {
	        			   // Values come from preferences filled by onResume or the follow-up
	        			   // activities, with defaults 4, 'unknown', 0 and '7.000' when a key is
	        			   // missing; the speed is cut to an integer.
	        			   db.execSQL("INSERT INTO Submissions" +
	        					   " (idCam,Action,SubmitDate,GPSspeed,dbVersion,Status) VALUES (" + 
	        					   idCam + "," + settings.getInt("action", 4) + ",'" + 
	        					   settings.getString("camTime", "unknown") + "','" + 
	        					   (int) settings.getFloat("camSpeed", 0f) + "','" +
	        					   settings.getString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "7.000") + "','" +
	        					   "Ready for upload')");
	        			   db.close();
	        			   
		        		   // Flags to the rest of the app that a row is waiting for upload.
		        		   CamerAlert.hasPendingSubmissions = true;
		        		   showThankYou();
	        		   }
		           }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
		alert = builder.create();
		
		// Committed before the dialog can be answered, because the Yes handler takes the action
		// from preferences rather than from the parameter.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("action", action);
		editor.commit();
		alert.show();
		
		// Every call restarts the 5 s auto-cancel. It only acts if the dialog is still showing then.
		mHandler.removeCallbacks(cancelDialog);
		mHandler.postDelayed(cancelDialog, 5000);
    }
    
    void showThankYou() {
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);

		// The text depends on whether transmission is allowed at the moment the note is built.
		builder.setMessage(CamerAlert.canTransmit ? "Thank you for your submission. It will be uploaded to our server as soon as possible." :
			"Thank you for your submission. It will be uploaded after you switch 'Allow transmission' on in the settings." )
	           .setCancelable(false)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	   public void onClick(final DialogInterface dialog, final int id) {
	        		   cancelOut();
		           }
	           });
		alert2 = builder.create();
		
		alert2.show();
		
		// After five seconds closeDialog closes the note and this screen, as the OK button would.
		mHandler.postDelayed(closeDialog, 5000);
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	
        // If no Cameras row matches this id, the list is hidden and the text keeps the 'No
        // details' message.
        idCam = settings.getInt("idCam", 0);
        t_cameraDetails.setText("No details found for camera " + idCam);
        
    	SQLiteDatabase db;
    	Cursor cursor;
    	
    	db = CameraDbHelper.openDataBase();
    	// Column numbers below follow the Cameras schema: 1 camType, 3 lat, 4 lng, 5 pending, 7
    	// speed, 8 heading, 9 direction, 10 specsStatus.
    	cursor = db.rawQuery("SELECT * FROM cameras WHERE idCam=" + idCam, null);
    	if (cursor.moveToFirst()) {
    		// show camera details
    		i_cameraIcon.setImageResource(getApplication().getResources().getIdentifier(
    				((CamerAlert)getApplication()).cameraIcon(cursor, 0, false), "drawable", getApplication().getPackageName()));
    		t_cameraDetails.setText(((CamerAlert)getApplication()).cameraTitle(cursor, 0, false) + "\n" +
    				((CamerAlert)getApplication()).cameraSubTitle(cursor, 0) + "\n\n" +
    				"Latitude:  " + cursor.getDouble(3) + "\n" +
    			    "Longitude:  " + cursor.getDouble(4));
    		SharedPreferences.Editor editor = settings.edit();
    		// also set shared preferences for use by the direction activity
    		editor.putFloat("camLatitude", cursor.getFloat(3));
    		editor.putFloat("camLongitude", cursor.getFloat(4));
    		editor.putString("camRecSpeed", cursor.getString(7));
    		editor.putInt("camType", cursor.getInt(1));
    		editor.putString("camTitle", "new");
    		editor.putString("camSpecsStatus", cursor.getString(10));
    		editor.putBoolean("camPending", cursor.getInt(5) > 0);
    		editor.putInt("camDirection", cursor.getInt(9));
    		editor.putBoolean("doPhoto", false);
    		editor.putBoolean("doVoiceNote", false);
    		editor.putBoolean("doCamera", false);
    		// Time of this visit, later stored as SubmitDate of a submission.
    		editor.putString("camTime", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
    		// Keeps a course that is already set; only a zero course is filled from the camera's
    		// heading column.
    		if (settings.getFloat("camCourse", 0f) == 0f) editor.putFloat("camCourse", cursor.getFloat(8));
    		editor.commit();
    		if (settings.getString("show_map", "Always").equalsIgnoreCase("Never") == false) {
    			// center the static map on the camera position; another position is fetched anew
    			if (myLatitude != cursor.getFloat(3) || myLongitude != cursor.getFloat(4)) oldHeight = 0;
    			myLatitude = cursor.getFloat(3);
    			myLongitude = cursor.getFloat(4);
    		}
    		l_cameraActions.setVisibility(View.VISIBLE);
    	} else {
    		l_cameraActions.setVisibility(View.GONE);
    	}
    	cursor.close();
    	db.close();
    	
    	// The list is rebuilt only when the camera was found; each entry is one
    	// semicolon-separated string of icon, label and fixed trailing fields for
    	// CustomListAdapter.
    	if (l_cameraActions.getVisibility() == View.VISIBLE) {
    		a_cameraActions.clear();
    		for (int i = 0; i < 6; i++) {
    			String action = getApplication().getResources().getStringArray(R.array.cameraActions)[i];
    			// Matches the early return in submitCamera for a user's own camera.
    			if (i == 1 && idCam < 0) action += " (no action)";
    			String icon = getApplication().getResources().getStringArray(R.array.cameraActionIcons)[i];
    			a_cameraActions.add(icon + ";    " + action + "; ;-;0;0");
    		}
    		// refresh
    		MainScreen.notifyCustomDataSetChanged(ad_cameraActions);
    		if (settings.getString("show_map", "Always").equalsIgnoreCase("Never") == false) {
    			new fetchStaticMap().execute(getApplication());
    		}
    	}
    }

    /**
     * Closes the screen with RESULT_CANCELED; used by the dialogs, the thank-you timer and
     * onActivityResult.
     */
    void cancelOut() {
    	setResult(Activity.RESULT_CANCELED);
		finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A follow-up activity that ends cancelled takes this screen down with it; other results
		// leave it open for onResume to reload.
		if (resultCode == Activity.RESULT_CANCELED) {
			cancelOut();
		} 
    }
    
    /**
     * Downloads the static map off the main thread and returns 'good', 'bad' or 'nope' for
     * onPostExecute to act on.
     */
    protected class fetchStaticMap extends AsyncTask<Context, String, String> {
		Drawable drawable;
		
	    protected String doInBackground(Context... args) {
	    	// Small mode asks for a square of dip pixels, large mode for the current size of the
	    	// main layout, for example 480x800.
	    	int width = dip, height = dip;
	    	
	    	if (isLarge) {
		    	width = mainView.getWidth();
				height = mainView.getHeight();
	    	}
			// Skips the download when the height has not changed since the last good fetch. "nope"
			// leaves the current image in place.
			if (height == oldHeight) return "nope";
			
		    String url = "http://maps.google.com/maps/api/staticmap?center=" + myLatitude + "," + myLongitude +
		    			 "&zoom=15" +
		    			 "&size=" + width + "x" + height + "&sensor=false";
			try {
				URL newurl = new URL(url); 
				InputStream is = (InputStream)newurl.getContent();
				drawable = Drawable.createFromStream(is, "CamerAlert");
				is.close();
				// Stored only after success, so a failed download is tried again on the next call.
				oldHeight = height;
				return "good";
			} catch (Exception e) {
				e.printStackTrace();
				return "bad";
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return "bad";
			}
		}
	    
	    @Override
	    protected void onPreExecute() {
		  super.onPreExecute();
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Only "good" replaces the image. "bad" and "nope" keep the one already shown, and a
	    	// screen that is gone shows nothing.
	    	if (result.equals("good") && i_cameraMap != null) i_cameraMap.setImageDrawable(drawable);
	    	super.onPostExecute(result);
	    }
	}
    
    /**
     * Created with the activity on the main thread, so both runnables run there.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable cancelDialog = new Runnable() {
        public void run() {
			// The dialog may already have been answered; then nothing happens.
			if (alert.isShowing()) {
				try {
					alert.dismiss();
				} catch (Exception e) {}
				Toast.makeText(CameraActions.this, "Submission canceled.", Toast.LENGTH_LONG).show();
			}
        }
    };
    
    final Runnable closeDialog = new Runnable() {
        public void run() {
			// If OK was already pressed the screen is finishing, and nothing more is done.
			if (alert2.isShowing()) {
				try {
					alert2.dismiss();
				} catch (Exception e) {}
		    	cancelOut();
			}
        }
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	CamerAlert.isShowingCamDetails = false;
    	
    	// Dialogs and pending runnables are cleared so none of them touches this activity after it
    	// is gone.
    	if (alert != null && alert.isShowing()) alert.dismiss();
    	if (alert2 != null && alert2.isShowing()) alert2.dismiss();
    	mHandler.removeCallbacks(cancelDialog);
    	mHandler.removeCallbacks(closeDialog);
    	
		// Dropping the views lets a map task that finishes later see a null image view and skip
		// it.
		t_cameraDetails = null;
		i_cameraIcon = null;
		i_cameraMap = null;
		l_cameraActions = null;
		mainView = null;
		  
		// Empties any web view found in the layout before it is released.
		WebView w = (WebView) findViewById(R.id.web_engine);
		if (w != null) {
		  w.getSettings().setJavaScriptEnabled(false);
		  w.clearCache(true);
		  w.clearHistory();
		  w.loadUrl("about:blank");
		}

		Log.d(TAG, "CameraActions activity destroyed");
    }
}
