/*
 * Presents the speeds resource array as two side-by-side lists, with even indices on the left and
 * odd ones on the right, so row i shows entries 2i and 2i+1. Picking a speed stores its text in
 * "camRecSpeed". It then opens SubmitCameraAverageType when the stored "camType" is 4, and
 * SubmitCameraDirection otherwise. Scroll listeners keep the two lists aligned: when one stops
 * scrolling, the other jumps to the same first row and pixel offset. onResume rebuilds both lists
 * with the stored speed highlighted, and a cancel from a later screen unwinds this one too.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SubmitCameraSpeed extends Activity {
	
	ArrayList<String> left_results;
	ArrayList<String> right_results;
	TextView selectedCamera;
	ListView left_speeds;
	ListView right_speeds;
	Button b_cancel;
	static boolean semaphore = false;
	SharedPreferences settings;
	//Push this activity back
	int popBack;
	int cellbackground;
	StringBuilder sb;
	
	static final String TAG = "CA_SubmitCameraSpeed";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submitcameraspeed);
        
        left_results = new ArrayList<String>();
        right_results = new ArrayList<String>();
        
        sb = new StringBuilder();
        
        //Init our preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplication());

        selectedCamera = (TextView) findViewById(R.id.selected_camera_type);
        
        left_speeds = (ListView) findViewById(R.id.leftSpeedList);
        right_speeds = (ListView) findViewById(R.id.rightSpeedList);
        left_speeds.setOnItemClickListener(
    		new OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            	SharedPreferences.Editor editor = settings.edit();
	            	// Left position p maps to array index 2p, so row 3 stores speeds[6].
	            	editor.putString("camRecSpeed", getApplication().getResources().getStringArray(R.array.speeds)[position * 2]);
	            	//Save settings
	            	editor.commit();
	            	if (settings.getInt("camType", 0) == 4)
	            	{
	            		// Type 4 gets the extra average-type step, and every other type goes
	            		// straight to the direction screen.
	            		startActivityForResult(new Intent(SubmitCameraSpeed.this, SubmitCameraAverageType.class), popBack);
	            	}
	            	else
	            	{
	            		startActivityForResult(new Intent(SubmitCameraSpeed.this, SubmitCameraDirection.class), popBack);
	            	}
	    		}
	    	}
        );
        left_speeds.setOnScrollListener(
    		new OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					//do nothing!
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Alignment is only applied once scrolling has stopped, not on every scroll
					// step.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						View v = view.getChildAt(0);
						// getTop of the first visible child is its pixel offset, which is zero or
						// negative when the child is partly scrolled off. With no children the
						// offset is 0.
						int offset = (v == null) ? 0 : v.getTop();
						right_speeds.setSelectionFromTop(view.getFirstVisiblePosition(), offset);
					}	
				}
    		}
        );

        right_speeds.setOnItemClickListener(
        	new OnItemClickListener() {
            	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            	{
            		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                	SharedPreferences.Editor editor = settings.edit();
                	// Right position p maps to index 2p+1, so row 3 stores speeds[7].
                	editor.putString("camRecSpeed", getApplication().getResources().getStringArray(R.array.speeds)[position * 2 + 1]);
                	//Save settings
                	editor.commit();
                	if (settings.getInt("camType", 0) == 4)
                	{
                		startActivityForResult(new Intent(SubmitCameraSpeed.this, SubmitCameraAverageType.class), popBack);
                	}
                	else
                	{
                		startActivityForResult(new Intent(SubmitCameraSpeed.this, SubmitCameraDirection.class), popBack);
                	}
            	}
        	}
        );
        right_speeds.setOnScrollListener(
        	new OnScrollListener() {
    			@Override
    			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    				//do nothing!
    			}
    			@Override
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
    					View v = view.getChildAt(0);
    					int offset = (v == null) ? 0 : v.getTop();
    					left_speeds.setSelectionFromTop(view.getFirstVisiblePosition(), offset);
    				}	
    			}    		
        	}
        );
        b_cancel= (Button) findViewById(R.id.cancel);
        b_cancel.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
               cancelOut();
            }
        });
        
        // RESULT_OK is the default, so the back key steps back one screen while cancelOut unwinds
        // the whole chain.
        setResult(RESULT_OK);
        
        left_speeds.setAdapter(new CustomListAdapter(getApplication(), 0, 0, left_results));
        right_speeds.setAdapter(new CustomListAdapter(getApplication(), 0, 0, right_results));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
    	String sSpeed = settings.getString("camRecSpeed", "0");
    	int idCam = settings.getInt("idCam", 0);
    	String sIdCam = "";
    	if (idCam > 0) {
    		sIdCam =  "" + idCam;
    	}
    	else {
    		sIdCam = "MY#" + Math.abs(idCam);
    	}
    	// A nonzero idCam means an existing camera is being edited. A new camera shows its type
    	// name from camTypes instead.
    	if (idCam != 0)
        {
        	selectedCamera.setText("Edit " + sIdCam + "      ");
        }
        else
        {
    		selectedCamera.setText(getApplication().getResources().getStringArray(R.array.camTypes)[settings.getInt("camType", 0)] + "      ");
    		}
    	
    	left_results.clear();
        right_results.clear();
    	
    	// The row count is half the array length rounded down, so an odd-length array never shows
    	// its last entry. For example, 13 entries give 6 rows.
    	for(int i=0; i<getApplication().getResources().getStringArray(R.array.speeds).length / 2; i++)
		{
			String add = "";
			String uom = "";
			// Row 0 shows the word "speed" as its unit label instead of the unit of measure.
			if (i == 0) {
				uom = "speed";
			}
			else {
				uom = settings.getString("unit_of_measure", "mph");
			}
			// cellbackground is a field shared by both cells in the row, so it is reset to 0
			// before each one. Without the reset, a highlight would carry over to the next cell.
			cellbackground = 0;

			String aspeed = getApplication().getResources().getStringArray(R.array.speeds)[i * 2];
			// The match against the stored speed ignores case, and the matching cell gets dark
			// green.
			if (aspeed.equalsIgnoreCase(sSpeed))
			{
				cellbackground = Color.rgb(0, 68, 0);
			}
			// The first field is "s_" plus the speed lowercased with Locale.US, so it does not
			// change with the device language. The last field is the colour value.
			add = "s_" + aspeed.toLowerCase(Locale.US) + ";" + aspeed + ";" + uom + ";-;0;" + cellbackground;
			left_results.add(add);

			add = "";
			cellbackground = 0;
			String aspeed2 = getApplication().getResources().getStringArray(R.array.speeds)[i * 2 + 1];
			if(aspeed2.equalsIgnoreCase(sSpeed))
			{
				cellbackground = Color.rgb(0, 68, 0);
			}
			add = "s_" + aspeed2.toLowerCase(Locale.US)	+ ";" + aspeed2 + ";" + uom + ";-;0;" + cellbackground;
			right_results.add(add);
		}
    	
		//Reset the ListAdapter
    	MainScreen.notifyBaseDataSetChanged((BaseAdapter) left_speeds.getAdapter());
        MainScreen.notifyBaseDataSetChanged((BaseAdapter) right_speeds.getAdapter());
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
        	cancelOut();
        }
    }
}
