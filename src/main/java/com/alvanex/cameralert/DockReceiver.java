package com.alvanex.cameralert;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Opens MainScreen on a car-dock event or on entering car mode. Each trigger has its own
 * preference, car_dock_mode or car_mode, and both default to off.
 */
public class DockReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Automatic car mode start
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT) && prefs.getBoolean("car_dock_mode", false)
		// If user doesn't want automatic start for docking in car mode, ignore it
				&& intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) == Intent.EXTRA_DOCK_STATE_CAR) {
			// Need to bring activity to front, create new and needs flags to bring around
			Intent activityIntent = new Intent(context.getApplicationContext(), MainScreen.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses
			// an instance already on top rather than stacking a second one.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CamerAlert.isExiting = false;
			context.getApplicationContext().startActivity(activityIntent);
		}
		
		// Start on entering car mode, only if user wants
		if (intent.getAction().equals(UiModeManager.ACTION_ENTER_CAR_MODE) && prefs.getBoolean("car_mode", false)) {
			Intent activityIntent = new Intent(context.getApplicationContext(), MainScreen.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CamerAlert.isExiting = false;
			context.getApplicationContext().startActivity(activityIntent);
		}
	}
}
