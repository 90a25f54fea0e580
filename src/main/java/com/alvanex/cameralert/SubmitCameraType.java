/*
 * First screen of the submit-camera flow, listing five camera types from resources. The chosen
 * type's id from subCamTypeIds is stored in "camType". Position 1 then opens
 * SubmitCameraDirection, and every other position opens SubmitCameraSpeed. onResume puts the
 * static CamerAlert flags into submit mode and rebuilds the rows with the stored type highlighted.
 * Unless "show_map" is "Never" or the screen is too short, it also starts fetchStaticMap to load a
 * small map image around the stored camera coordinates. Cancels from later screens propagate back
 * through onActivityResult.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class SubmitCameraType extends Activity {
	
	ArrayList<String> results;
	ListView l_cameras;
	TextView t_title;
	CustomListAdapter ad_cameras;
	SharedPreferences settings;
	ImageView i_cameraMap;
	
	int sHeight;
	//Push this activity back
	int popBack;
	
	StringBuilder sb;
	
	final Handler mHandler = new Handler();
	
	static final String TAG = "CA_SubmitCameraType";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submitcameratype);
        
        //We are in "Submit camera" mode here.
        CamerAlert.isShowingSubmit = true;
        
        // Screen height is in pixels. At 240 or less, the map and comment views are hidden and no
        // map is fetched.
        sHeight = getWindowManager().getDefaultDisplay().getHeight();

        results = new ArrayList<String>();
        
        sb = new StringBuilder();
        
        //Init our preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        
        i_cameraMap = (ImageView) findViewById(R.id.i_logo);
        if (sHeight < 241){
        	i_cameraMap.setVisibility(View.GONE);
        	findViewById(R.id.i_comment).setVisibility(View.GONE);
        }
        t_title = (TextView) findViewById(R.id.submit_camera_type);
        
        l_cameras = (ListView) findViewById(R.id.submit_camera_type_list);
        l_cameras.setOnItemClickListener(
            new OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        	{
	        		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            	SharedPreferences.Editor editor = settings.edit();
	            	// The stored value is the id at this position in subCamTypeIds, not the
	            	// position itself.
	            	editor.putInt("camType", getApplication().getResources().getIntArray(R.array.subCamTypeIds)[position]);
	            	//Save settings
	            	editor.commit();
	            	//And go to the next page
	            	//if position = 1
	            	if (position == 1)
	            	{
	            		// Position 1 skips the speed step and goes straight to direction.
	            		startActivityForResult(new Intent(SubmitCameraType.this, SubmitCameraDirection.class), popBack);
	            	}
	            	else
	            	{
	            		startActivityForResult(new Intent(SubmitCameraType.this, SubmitCameraSpeed.class), popBack);
	            	}
	        	}
            }
        );
        
        ad_cameras = new CustomListAdapter(getApplication(), 0, 0, results);
        l_cameras.setAdapter(ad_cameras);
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
    	
    	//Obtain existing camera type
    	int camTypeId = settings.getInt("camType", 0);
    	// The stored camType indexes camTypes. The name found there is later compared with the
    	// subCamTypes names to choose the row to highlight.
    	String stringCamType = getApplication().getResources().getStringArray(R.array.camTypes)[camTypeId];
    	        	
    	//Change header
		if (idCam != 0)
        {
        	t_title.setText("Edit " + sIdCam);
        }
        else
        {
        	t_title.setText(getString(R.string.submit_camera));
        }
    	
    	//We are in "Submit camera" mode here.
        CamerAlert.isShowingSubmit = true;
        // These flags are set again on every resume, not only in onCreate, so submit mode is in
        // force whenever this screen returns to the front.
        CamerAlert.isShowingMap = false;
        CamerAlert.isShowingList = false;
    	
    	results.clear();
    	
    	// Exactly five rows are built. subCamTypes and subCamDescriptions must each hold at least
    	// five entries that line up by index.
    	for(int i=0; i<5; i++) {
			String camType = getApplication().getResources().getStringArray(R.array.subCamTypes)[i];
			String camTypeExplain = getApplication().getResources().getStringArray(R.array.subCamDescriptions)[i];
			int camTypeBackground = 0;
			//Highlight the current camera type
			if (stringCamType.equalsIgnoreCase(camType)) {
				camTypeBackground = Color.rgb(0, 68, 0);
			}
			// Row fields are the lowercased name, the name, the description, "-", 0, and the
			// colour value.
			results.add(camType.toLowerCase(Locale.US) + ";" + camType + ";" + camTypeExplain + ";-;0;" + camTypeBackground);
		}
    	
		//Reset the listadapter
    	MainScreen.notifyCustomDataSetChanged(ad_cameras);
    	
    	// A new fetch starts on every resume while the setting allows it, and the default "Always"
    	// counts as allowed.
    	if (!settings.getString("show_map", "Always").equalsIgnoreCase("Never") && (sHeight > 240)){
			//create a thread to fetch the map in background
			new fetchStaticMap().execute(getApplication());
		}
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
	
	protected class fetchStaticMap extends AsyncTask<Context, String, String> {
		Drawable layerMap;
    	@Override
    	protected String doInBackground(Context... context) {
    		// The map side in pixels is 121 times the scale, rounded. A scale of 1.5 gives 181.5 +
    		// 0.5 = 182, and a scale of 0.75 gives 91.25, truncated to 91.
    		int mapSize = (int) ((121 * CamerAlert.scale + 0.5f));
    		StringBuilder sb = new StringBuilder();
    		// Builds a Google Static Maps request centred on the stored camera coordinates at zoom
    		// 15, with a blue marker on the same point. Missing coordinates default to 0,0.
    		sb.append("https://maps.google.com/maps/api/staticmap?center=");
    		sb.append(settings.getFloat("camLatitude", 0));
    		sb.append(",");
    		sb.append(settings.getFloat("camLongitude", 0));
    		sb.append("&zoom=15&size=");
    		sb.append(mapSize);
    		sb.append("x");
    		sb.append(mapSize);
    		sb.append("&sensor=false&markers=color:blue|");
    		sb.append(settings.getFloat("camLatitude", 0));
    		sb.append(",");
    		sb.append(settings.getFloat("camLongitude", 0));
    		
    		// Any exception from the URL or the decoding reports "bad". So does an
    		// OutOfMemoryError, which is an Error rather than an Exception and so needs its own
    		// catch. layerMap is only set on success.
    		try {
    			URL url = new URL(sb.toString());
    			InputStream is = (InputStream) url.getContent();
    			layerMap = Drawable.createFromStream(is, "CamerAlert");
    			is.close();
    			return "good";
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			return "bad";
    		}
    		catch (OutOfMemoryError ooe)
    		{
    			ooe.printStackTrace();
    			return "bad";
    		}
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		//Show the fetched map
    		if (result.equals("good")) i_cameraMap.setImageDrawable(layerMap);
    		// Only a "good" result replaces the image. The scale type is set either way,
    		// stretching whatever image is shown to the view's bounds.
    		i_cameraMap.setScaleType(ScaleType.FIT_XY);
    		super.onPostExecute(result);
    	}
    	
	}
}
