/*
 * Shows the log of camera submissions, newest first, by joining the Submissions and Cameras tables
 * and turning each row into a semicolon-separated string for CustomListAdapter. Field 6 of every
 * row string holds the camera id. The click, context menu and clear-all paths all split that id
 * back out to act on it. Tapping a row or choosing modify stores the id in the shared "idCam"
 * preference and opens CameraActions. Deleting removes the database row plus the camera's photo
 * and voice note files, and refreshList then rebuilds the list from the database.
 */
package com.alvanex.cameralert;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

public class Submissions extends ListActivity {
	
	ArrayList<String> a_submissions;
	CustomListAdapter ad_submissions;
	Button b_clear;
	SharedPreferences settings;

	StringBuilder sb;

	static final String TAG = "CA_Submissions";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submissions);
        
        SQLiteDatabase myDB;
		myDB = CameraDbHelper.openDataBase();
		// Submissions whose camera no longer exists are purged first. refreshList joins on
		// Cameras, so such rows could never be shown or deleted from this screen.
		myDB.execSQL("DELETE FROM Submissions WHERE NOT idCam IN (SELECT idCam FROM Cameras)");
		myDB.close();
		
		b_clear = (Button) findViewById(R.id.delete_all);
		b_clear.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	showClearDialog();
		    }
	    });
		//Init our preferences
		settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
		//Get our camera submissions list
		
		a_submissions = new ArrayList<String>();
        
        //When we click an item in this list we want to edit it.
        getListView().setOnItemClickListener(
        	new OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        	{
	        		//Split the string, we want the camera idCam.
	        		String[] camDetails = ad_submissions.getItem(position).split(";");
	        		//Setup settings
	            	SharedPreferences.Editor editor = settings.edit();
	            	// Field 6 is the id appended last in refreshList. The camera goes to
	            	// CameraActions through the shared "idCam" preference, not through intent
	            	// extras.
	            	editor.putInt("idCam", CamerAlert.parse(camDetails[6]));
	            	//Save settings
	            	editor.commit();
	            	//And here we go
	            	startActivity(new Intent(Submissions.this, CameraActions.class));
	        	}
        	}
        );
        
        getListView().setOnCreateContextMenuListener(
			new OnCreateContextMenuListener() {
		        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		          menu.setHeaderTitle("Available actions:");
		          menu.add(0, CONTEXTMENU_DELETEITEM, 0, "Delete submission");
		          menu.add(0, CONTEXTMENU_EDITITEM, 0, "Modify submission");
		        }
		      }
        );

        // The adapter wraps a_submissions directly, so refreshList refills that same list in place
        // and then only needs to notify the adapter.
        ad_submissions = new CustomListAdapter(getApplication(), 0, 0, a_submissions);
        getListView().setAdapter(ad_submissions);
        refreshList();
    }
	
	protected static final int CONTEXTMENU_DELETEITEM = 0;
	protected static final int CONTEXTMENU_EDITITEM = 1;
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
	   // menuInfo carries the long-pressed position, and the row string at that position is split
	   // the same way as in the click handler.
	   AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
	   //Split the string, we want the camera idCam.
	   String[] camDetails = ad_submissions.getItem(info.position).split(";");
	   switch (aItem.getItemId()) {
	      case CONTEXTMENU_DELETEITEM:
             deleteSubmission(camDetails[6]);
	         // The list is rebuilt from the database so the deleted row disappears and positions
	         // stay in step with the table.
	         refreshList();
	         return true;
	      case CONTEXTMENU_EDITITEM:
             //Setup settings
           	SharedPreferences.Editor editor = settings.edit();
           	editor.putInt("idCam", CamerAlert.parse(camDetails[6]));
           	//Save settings
           	editor.commit();
           	//And here we go
           	startActivity(new Intent(Submissions.this, CameraActions.class));
	         return true;
	   }
	   // Any other menu item id is left unhandled.
	   return false;
	 }
	
	/**
	 * aCam is the id text taken from field 6 and is used both in the SQL and in the file names.
	 * For example, "-3" deletes the row with idCam -3 and the files camera-3.jpg and
	 * voicenote-3.3gp from the app's private files directory. Files that do not exist are skipped.
	 */
	public void deleteSubmission(String aCam) {
		SQLiteDatabase myDB;
		myDB = CameraDbHelper.openDataBase();
		myDB.execSQL("DELETE FROM Submissions WHERE idCam=" + aCam);
		myDB.close();
		File file = new File(getFilesDir(), "camera" + aCam + ".jpg");
    	if (file.exists()) {
    		file.delete();
    	}
    	file = new File(getFilesDir(), "voicenote" + aCam + ".3gp");
    	if (file.exists()) {
    		file.delete();
    	}
	}
	
	public void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Submissions.this);
    	// With setCancelable(false), the dialog can only be left through Yes or No, not with the
    	// back key.
    	builder.setMessage("Are you sure you want to delete all submission log entries? This will also cancel any pending submission requests you may have.")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // Each pass deletes whatever is at position 0 and then requeries, so the
    	        	   // next remaining submission moves to position 0. The loop ends once the
    	        	   // refreshed list is empty.
    	        	   while (!ad_submissions.isEmpty()) {
    	        		   String[] camDetails = ad_submissions.getItem(0).split(";");
    	               	   deleteSubmission(camDetails[6]);
    	               	   refreshList();
    	        	   }
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	}
    
	public void refreshList() {
		// The list is cleared first so entries from earlier calls are not duplicated when the rows
		// are added again.
		a_submissions.clear();
		
		SQLiteDatabase myDB;
		myDB = CameraDbHelper.openDataBase();
        //Get the camera submissions log
        Cursor submissionsCursor = myDB.rawQuery("SELECT * FROM submissions,cameras WHERE submissions.idCam=cameras.idCam ORDER BY SubmitDate DESC", null);
        while(submissionsCursor.moveToNext()) {
        	// Column 0 is read as the camera id, and column 1 as an index into the submitActions
        	// string array.
        	int idCam = submissionsCursor.getInt(0);
        	//Handle real and handmade camera ID's
        	String sIdCam = "";
        	// Positive ids are shown as they are, so 1234 gives " (1234)". Zero or negative ids
        	// get the MY# prefix with the sign removed, so -7 gives " (MY#7)".
        	if (idCam > 0) {
        		sIdCam = " (" + idCam + ")";
        	}
        	else {
        		sIdCam = " (MY#" + Math.abs(idCam) + ")";
        	}        	
        	String sAction = getApplication().getResources().getStringArray(R.array.submitActions)[submissionsCursor.getInt(1)] + ":";
        	String sCameraDetails = submissionsCursor.getString(6) + "\n" + submissionsCursor.getString(2);
        	
        	// Row layout is icon; action, title and id; details; -; 0; 0; idCam. That makes seven
        	// fields, so the id lands at index 6, which every handler above relies on.
        	a_submissions.add(
        			((CamerAlert) getApplication()).cameraIcon(submissionsCursor, 7, true) +
        			";" +
        			sAction +
        			((CamerAlert) getApplication()).cameraTitle(submissionsCursor, 7, true) +
        			sIdCam +
        			";" +
					sCameraDetails +
					" " +
        			";" + 
        			"-;" + 
        			"0;0;" +
        			idCam
        	);
        }
        submissionsCursor.close();
        myDB.close();
        //Reset the listadapter
        MainScreen.notifyCustomDataSetChanged(ad_submissions);
        // The clear-all button is hidden when there is nothing to delete.
        if (ad_submissions.isEmpty()) {
        	b_clear.setVisibility(View.GONE);
        }
	}
	
}
