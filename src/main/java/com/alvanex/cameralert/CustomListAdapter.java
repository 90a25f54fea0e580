package com.alvanex.cameralert;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each item is a ';'-separated row. Fields used: 0 icon drawable name, 1 description, 2 details, 3
 * bearing drawable name or a leading '-', 4 rotation in degrees, 5 background colour, 6 camera id,
 * 7 and 8 compared against 300 and 15.
 */
public class CustomListAdapter extends ArrayAdapter<String> {
	private static final String TAG = "CA_CustomListAdapter";
	ArrayList<String> items;
	private Context ctx;
	Matrix mat = new Matrix();

	public CustomListAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<String> list) {
		super(context, layoutResourceId, textViewResourceId, list);
		items = list;
		ctx = context;
	}

	/**
	 * Records a yes (1) or no (0) answer for a camera as its one pending submission and flags
	 * submissions for upload.
	 */
	public void confirmAction(int idCam, int action) {
		// Remember the last reported camera and action
		CamerAlert.lastMobileReportedCamera = idCam;
		CamerAlert.lastMobileReportedAction = action;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Report action against the client's database version
		SQLiteDatabase db = CamerAlert.getCamerasDb();
		// Delete any other entry for this item
		db.execSQL("DELETE FROM Submissions WHERE idCam = " + idCam);
		// The stored action is 6 minus the given action, so yes is stored as 5 and no as 6. The
		// earlier DELETE keeps at most one row per camera. dbVersion falls back to "7.000" when
		// none is stored.
		db.execSQL("INSERT INTO Submissions (idCam,Action,dbVersion,Status) VALUES (" + idCam + "," + (6 - action) + ",'"
				+ prefs.getString(CamerAlert.SETTINGS_DB_VERSION_CLIENT, "7.000") + "','Ready for upload')");
		CamerAlert.hasPendingSubmissions = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.customlistcell, null);
		}
		ImageView cameraIcon = (ImageView) v.findViewById(R.id.cameraIcon);
		ImageView cameraBearing = (ImageView) v.findViewById(R.id.cameraBearing);
		TextView cameraDescription = (TextView) v.findViewById(R.id.cameraDescription);
		TextView cameraDetails = (TextView) v.findViewById(R.id.cameraDetails);
		ImageButton yesButton = (ImageButton) v.findViewById(R.id.yesButton);
		ImageButton noButton = (ImageButton) v.findViewById(R.id.noButton);
		// Hide the yes/no buttons; only a nearby mobile camera's row shows them, below
		if (!(CamerAlert.isShowingList || CamerAlert.isShowingMap)) {
			yesButton.setVisibility(View.INVISIBLE);
			noButton.setVisibility(View.INVISIBLE);
		} else {
			yesButton.setFocusable(true);
			yesButton.setVisibility(View.INVISIBLE);
			noButton.setFocusable(true);
			noButton.setVisibility(View.INVISIBLE);
		}
		// A row that fails these checks keeps whatever a recycled view last showed.
		if (items != null && position < items.size() && items.get(position) != null) {
			final String[] data = items.get(position).split(";");
			// Rows with 6 or more fields are displayed
			if (data.length >= 6) {
				cameraIcon.setImageResource(getContext().getResources()
						.getIdentifier(data[0], "drawable", getContext().getPackageName()));
				cameraDescription.setText(data[1]);
				if (data[2].length() > 1) {
					cameraDetails.setVisibility(View.VISIBLE);
					cameraDetails.setText(data[2]);
					// Set an explicit text colour
					cameraDetails.setTextColor(Color.WHITE);
				} else
					cameraDetails.setVisibility(View.GONE);

				// Parsed as a signed decimal ARGB value, so an opaque colour is negative, e.g.
				// opaque white is -1.
				int colour = Integer.parseInt(data[5]);
				v.setBackgroundColor(colour);
				// Invert colour for maximum visibility
				colour = -1 - (colour & 0x00FFFFFF); // -1 is same as 0xFFFFFFFF
				cameraDescription.setTextColor(colour);
				// Display bearing if we have one
				if (data[3].startsWith("-"))
					cameraBearing.setVisibility(View.INVISIBLE);
				else {
					cameraBearing.setImageResource(getContext().getResources().getIdentifier(data[3],
							"drawable", getContext().getPackageName()));
					if (data[3].startsWith("arrow")) {
						// arrow images are the same, so we must rotate
						// according to bearing
						cameraBearing.setAlpha(150);
						// Rotate the arrow around its center point
						cameraBearing.setScaleType(ImageView.ScaleType.MATRIX);
						// The pivot is half the view's current size, e.g. a 48x48 view rotates
						// about (24, 24).
						mat.setRotate(Float.parseFloat(data[4]), cameraBearing.getWidth() >> 1, cameraBearing.getHeight() >> 1);
						cameraBearing.setImageMatrix(mat);
						
						// If it's a nearby mobile camera, add an additional textual status
						if (CamerAlert.isActive && CamerAlert.canTransmit && data[0].contains("mobile")
								&& (Float.parseFloat(data[8]) < 15 || Float.parseFloat(data[7]) < 300)) {
							yesButton.setVisibility(View.VISIBLE);
							noButton.setVisibility(View.VISIBLE);
							// If we reported this one, show the info
							if (CamerAlert.lastMobileReportedCamera == Integer.parseInt(data[6])) {
								// Action 1 is the yes answer passed by the yes button below.
								if (CamerAlert.lastMobileReportedAction == 1)
									cameraDetails.setText("Confirmed as active");
								else
									cameraDetails.setText("Not currently active");
							}
						}
						// Create listeners for typical menu options dealing with mobile cameras
						yesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								confirmAction(Integer.parseInt(data[6]), 1);
							}
						});
						noButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								confirmAction(Integer.parseInt(data[6]), 0);
							}
						});
					}
					cameraBearing.setVisibility(View.VISIBLE);
				}
			}
		}
		return v;
	}
}
