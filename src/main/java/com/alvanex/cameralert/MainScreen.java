/*
 * Redraws speed, average line, map and camera list from CamerAlert's static fields each time
 * LOCATION_UPDATE_ACTION arrives, so the broadcast carries no data of its own. onCreate must fill
 * those fields and open both databases before it inflates the layout and builds the list. The map
 * and the LocationUpdates service start there only if location permission is already held. The
 * receiver is registered in onResume and removed in onPause, so the screen changes only while it
 * is in front. onStop hands the service to the foreground unless Exit has set isExiting first.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The start screen: map, speed and the nearest cameras, refreshed by the location service's
 * broadcast. It opens the databases, sets CamerAlert's shared state and runs the permission chain.
 */
public class MainScreen extends Activity {
	static final String TAG = "CA_MainScreen";
	SharedPreferences settings;
	Intent locationUpdates;
	Permissions permissions;
	/**
	 * Backing list owned by ad_cameras; the receiver refills this same instance instead of
	 * replacing it, so the adapter keeps seeing the current rows.
	 */
	ArrayList<String> cameraRows = new ArrayList<String>();
	CustomListAdapter ad_cameras;
	TextView t_speed, t_average, t_tip;
	MapView mapView;
	/**
	 * Null until getMapAsync delivers the map, and stays null when Play services are missing,
	 * which is why the receiver checks it.
	 */
	GoogleMap map;

	// Runs once, 6 s after the permission chain ends; afterwards getHideSplashScreenRunnable gives null.
	Runnable hideSplashScreen = new Runnable() {
		public void run() {
			hideSplashScreen = null;
			findViewById(R.id.splash).setVisibility(View.GONE);
			// The GPS question waits until the splash is gone, so it never appears on top of it.
			if (!GpsUtils.isGpsEnabled(MainScreen.this)) {
				new AlertDialog.Builder(MainScreen.this)
						.setMessage("GPS is switched off. Open the location settings?")
						.setPositiveButton("Yes", (dialog, which) -> GpsUtils.enableGps(MainScreen.this))
						.setNegativeButton("No", null)
						.show();
			}
			// Values are "package,activity"; "none,none" starts nothing.
			String[] app = settings.getString("launch_application", "none,none").split(",");
			if (!app[0].equals("none")) {
				// FLAG_ACTIVITY_NEW_TASK opens the chosen launcher activity in its own task,
				// separate from this screen.
				startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(app[0], app[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	};

	final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing and refilling in place, then notifying, keeps the list and adapter in step;
			// rows are semicolon-separated strings.
			cameraRows.clear();
			cameraRows.addAll(CamerAlert.orderedListDisplay);
			notifyCustomDataSetChanged(ad_cameras);
			String uom = settings.getString("unit_of_measure", "mph");
			// Any unit beginning with "m" converts metres per second to mph and every other unit
			// to km/h; 15 m/s gives 33.55, truncated to "33 mph", or 54 km/h.
			float factor = uom.startsWith("m") ? 2.237f : 3.6f;
			CamerAlert.myDisplaySpeed = (int) (CamerAlert.mySpeed * factor);
			t_speed.setText(CamerAlert.myDisplaySpeed + " " + uom);
			// The text is rewritten on every update but shown only while averaging; 20 m/s under a
			// limit of 30 reads "Average 44 (30)".
			t_average.setVisibility(CamerAlert.isAveraging ? View.VISIBLE : View.GONE);
			t_average.setText("Average " + (int) (CamerAlert.averageSpeed * factor) + " (" + CamerAlert.averageLimit + ")");
			if (map != null)
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(CamerAlert.myLatitude, CamerAlert.myLongitude)));
			// RotateView turns the map by the new heading when it redraws
			findViewById(R.id.widget30).invalidate();
			showTip();
			// needsUpdate is set after the background version fetch, so the update check runs on
			// whichever later broadcast sees it.
			if (((CamerAlert) getApplication()).needsUpdate)
				checkForUpdates();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before anything else here touches CamerAlert; settings is taken from CamerAlert on
		// the next line.
		CamerAlert.initCompatibility(this);
		settings = CamerAlert.settings;
		CamerAlert.appVersion = BuildConfig.VERSION_NAME;
		CamerAlert.Android_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		CamerAlert.scale = getResources().getDisplayMetrics().density;
		// A screen created again after an earlier Exit in the same process starts with the flag
		// cleared, so onStop can again move the service to the foreground.
		CamerAlert.isExiting = false;
		// Databases open before setContentView, so the shared handles exist before any list row or
		// menu action can use them.
		openDatabases();

		setContentView(R.layout.main);
		t_speed = (TextView) findViewById(R.id.speed);
		t_average = (TextView) findViewById(R.id.avgtext);
		t_tip = (TextView) findViewById(R.id.tipText);
		ad_cameras = new CustomListAdapter(this, 0, 0, cameraRows);
		ListView cameraList = (ListView) findViewById(R.id.cameralist);
		cameraList.setAdapter(ad_cameras);
		// Field 6 of a row is the camera id
		cameraList.setOnItemClickListener((parent, v, position, id) -> {
			// commit() writes synchronously, so CameraActions reads the new idCam when it starts.
			settings.edit().putInt("idCam", CamerAlert.parse(cameraRows.get(position).split(";")[6])).commit();
			startActivity(new Intent(this, CameraActions.class));
		});

		permissions = new Permissions(this);
		permissions.requestPermissions();
		// On a first run permission is not yet held; the service is then started later by the
		// permission chain, as MainScreenTest shows.
		if (permissions.hasLocationPermissions()) {
			initializeMapFragment();
			locationUpdates = new Intent(this, LocationUpdates.class);
			startService(locationUpdates);
		}
	}

	/**
	 * A failure to create the cameras database is only logged, and the method still goes on to
	 * open it and the tracks database.
	 */
	void openDatabases() {
		CameraDbHelper cameraDbHelper = new CameraDbHelper(this);
		try {
			cameraDbHelper.createDataBase();
		} catch (IOException e) {
			Log.e(TAG, "Cannot create the cameras database", e);
		}
		CamerAlert app = (CamerAlert) getApplication();
		app.setCamerasDb(CameraDbHelper.openDataBase());
		// Columns as EmailTrackLog reads them: 1 UTC time, 2 lat, 3 lng, 4 speed, 5 heading, 6 comment
		SQLiteDatabase tracksDb = openOrCreateDatabase("tracks.db", MODE_PRIVATE, null);
		// IF NOT EXISTS keeps existing track rows across launches.
		tracksDb.execSQL("CREATE TABLE IF NOT EXISTS Tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, UTC INTEGER, "
				+ "lat DOUBLE, lng DOUBLE, speed FLOAT, heading FLOAT, comment TEXT)");
		app.setTracksDb(tracksDb);
	}

	public Runnable getHideSplashScreenRunnable() {
		return hideSplashScreen;
	}

	/**
	 * getServerVersion fetches in the background; its answer reaches this screen through needsUpdate
	 * on a later location broadcast. ManageCameras opens once.
	 */
	public void checkForUpdates() {
		// skipManageCameras is set before the activity starts, so repeated broadcasts that still
		// see needsUpdate open it at most once.
		if (((CamerAlert) getApplication()).getServerVersion() && !CamerAlert.skipManageCameras) {
			CamerAlert.skipManageCameras = true;
			startActivity(new Intent(this, ManageCameras.class));
		}
	}

	void showTip() {
		// Called from onResume and from every broadcast; the flag is cleared even when the stored
		// text has fewer than three fields, so a malformed tip is dropped rather than retried.
		if (settings.getBoolean("newTip", false)) {
			// Stored as SUCCESS|<number>|<message>
			String[] tip = settings.getString("tipText", "").split("\\|");
			if (tip.length > 2) {
				t_tip.setText(tip[2]);
				t_tip.setVisibility(View.VISIBLE);
			}
			settings.edit().putBoolean("newTip", false).apply();
		}
	}

	/**
	 * The map needs Google Play services; without them the map area stays empty.
	 */
	public void initializeMapFragment() {
		// The null check stops a second MapView from being added when this is called again.
		if (mapView != null || GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
			return;
		mapView = new MapView(this);
		((ViewGroup) findViewById(R.id.mapscreen)).addView(mapView);
		// The MapView needs onCreate before the lifecycle calls that onStart, onResume and the
		// others forward to it.
		mapView.onCreate(null);
		mapView.getMapAsync(googleMap -> map = googleMap);
	}

	/**
	 * Thin wrappers that just call notifyDataSetChanged on the given adapter.
	 */
	public static void notifyCustomDataSetChanged(CustomListAdapter adapter) {
		adapter.notifyDataSetChanged();
	}

	public static void notifyBaseDataSetChanged(BaseAdapter adapter) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissionList, grantResults);
		// The permission answer is handed on to Permissions, which drives the rest of the chain.
		permissions.handleRequestPermissionsResult(requestCode, permissionList, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mapView != null)
			mapView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are read on every resume, so a change made on the Preferences screen applies
		// when the user returns.
		CamerAlert.isActive = true;
		CamerAlert.isShowingMap = true;
		// Read here so that a return from Settings applies them
		CamerAlert.canTransmit = settings.getBoolean("allow_transmission", true);
		CamerAlert.isMirroring = settings.getBoolean("mirror_display", false);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from this app.
		registerReceiver(locationReceiver, new IntentFilter(CamerAlert.LOCATION_UPDATE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		if (mapView != null)
			mapView.onResume();
		showTip();
	}

	@Override
	protected void onPause() {
		CamerAlert.isActive = false;
		// Pairs with the registration in onResume; while paused, warnings come only from the
		// service.
		unregisterReceiver(locationReceiver);
		if (mapView != null)
			mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each MapView lifecycle call is skipped when no map was created.
		if (mapView != null)
			mapView.onStop();
		// Leaving the front: the service carries on in the foreground when background alerts are allowed
		if (!CamerAlert.isExiting && locationUpdates != null && settings.getBoolean("AllowBackgroundAlerts", true))
			startService(new Intent(locationUpdates).putExtra("foreground", true));
	}

	@Override
	protected void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.submit:
				// A new camera at the current position, with no speed, average flag or direction chosen yet
				settings.edit().putInt("idCam", 0)
						.putFloat("camLatitude", CamerAlert.myLatitude)
						.putFloat("camLongitude", CamerAlert.myLongitude)
						.putFloat("camCourse", CamerAlert.myHeading)
						.putFloat("camSpeed", CamerAlert.mySpeed)
						.putString("camTime", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString())
						.putBoolean("doPhoto", false).putBoolean("doCamera", false).putBoolean("doVoiceNote", false)
						.remove("camRecSpeed").remove("camSpecsStatus").remove("camDirection")
						.commit();
				startActivity(new Intent(this, SubmitCameraType.class));
				return true;
			case R.id.manage_cameras:
				startActivity(new Intent(this, ManageCameras.class));
				return true;
			case R.id.my_submissions:
				startActivity(new Intent(this, Submissions.class));
				return true;
			case R.id.record_track:
				startActivity(new Intent(this, EmailTrackLog.class));
				return true;
			case R.id.other_settings:
				startActivity(new Intent(this, Preferences.class));
				return true;
			case R.id.about_app:
				startActivity(new Intent(this, About.class));
				return true;
			case R.id.exit_app:
				// isExiting is set before finish(), so the onStop that follows does not restart
				// the service in the foreground.
				CamerAlert.isExiting = true;
				// Null when location permission was missing at creation and the service was never
				// started from here.
				if (locationUpdates != null)
					stopService(locationUpdates);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
