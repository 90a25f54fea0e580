/*
 * Lets the user pick one of four average-type entries for the camera being submitted, then moves
 * on to SubmitCameraDirection. Only the first character of the chosen entry is stored, in the
 * "camSpecsStatus" preference. Each onResume rebuilds the four rows from resources and highlights
 * the entry whose text starts with the stored character. A cancel coming back from the next
 * screen, or from the cancel button, finishes this screen with RESULT_CANCELED so the whole submit
 * chain unwinds.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SubmitCameraAverageType extends Activity {
	
	ArrayList<String> results;
	TextView selectedCamera;
	ListView averages;
	Button b_cancel;
	CustomListAdapter ad_type;
	SharedPreferences settings;
	
	//Push this activity back
	int popBack;
	
	String UOM;
	String specsStatus;
	
	static final String TAG = "CA_SubmitCameraAverageType";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submitcameraaveragetype);
        
        results = new ArrayList<String>();
        
        //Init our preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        
        selectedCamera = (TextView) findViewById(R.id.selected_camera_type_speed);
        
        UOM = settings.getString("unit_of_measure", "mph");
        
        averages = (ListView) findViewById(R.id.averageTypeList);
        averages.setOnItemClickListener(
        	new OnItemClickListener() {
            	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            	{
            		SharedPreferences.Editor editor = settings.edit();
                	// Only the first character is kept, so an entry "X something" stores "X".
                	// onResume matches it back with startsWith.
                	editor.putString("camSpecsStatus", Character.toString(getApplication().getResources().getStringArray(R.array.averageTypes)[position].charAt(0)));
                	//Save settings
                	editor.commit();
            		// popBack is never assigned, so the request code is always 0. Only the result
            		// code matters in onActivityResult.
            		startActivityForResult(new Intent(SubmitCameraAverageType.this, SubmitCameraDirection.class), popBack);
            	}
        	}
        );
        
        b_cancel= (Button) findViewById(R.id.cancel);
        b_cancel.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
               cancelOut();
            }
        });
        
        // RESULT_OK is the default result, so leaving with the back key steps back one screen
        // only. cancelOut's RESULT_CANCELED makes every parent close as well.
        setResult(RESULT_OK);
        
        ad_type = new CustomListAdapter(getApplication(), 0, 0, results);
        averages.setAdapter(ad_type);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		int idCam = settings.getInt("idCam", 0);
    	String sIdCam = "";
    	if (idCam > 0) {
    		sIdCam =  "" + idCam;
    	}
    	else {
    		sIdCam = "MY#" + Math.abs(idCam);
    	}
    	
    	// For a new camera the header is the stored camType name plus the stored speed, such as
    	// the type name followed by " 50". An existing camera (nonzero idCam) shows "Edit" and its
    	// id instead.
    	String camType = getApplication().getResources().getStringArray(R.array.camTypes)[settings.getInt("camType", 0)];
		camType += " " + settings.getString("camRecSpeed", "0");
		
    	if (idCam != 0)
        {
        	selectedCamera.setText("Edit " + sIdCam + "      ");
        }
        else
        {
    		selectedCamera.setText(camType + "      ");
        }
    	
    	results.clear();
    	
        specsStatus = settings.getString("camSpecsStatus", "U");

        // An empty stored value would make startsWith true for every entry and highlight all four
        // rows, so it is replaced by a space.
        if (specsStatus.length() == 0) {
    		specsStatus = " ";
        }
    	
    	// Exactly four entries are read from averageTypes, so that array must hold at least four.
    	for(int i=0; i<4; i++) {
			String averageType = getApplication().getResources().getStringArray(R.array.averageTypes)[i];
			int camTypeBackground = 0;

			if (averageType.startsWith(specsStatus)) {
				camTypeBackground = Color.rgb(0, 68, 0);
			}

			// Each row has six semicolon fields, and the last is the colour value: dark green for
			// the matching entry and 0 otherwise. The padding spaces are part of the displayed
			// text.
			results.add("average;   " + averageType + ";       " + camType + " " + UOM + ";-;0;" + camTypeBackground);
		}
    	
		//Reset the listadapter
    	MainScreen.notifyCustomDataSetChanged(ad_type);
	}
	
	void cancelOut() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (resultCode)
        {
        case RESULT_CANCELED:
        	// Only a cancel from the next screen is passed up. Any other result leaves this screen
        	// open.
        	cancelOut();
        }
    }
}
