/*
 * Opens the Preferences, About and MainScreen activities under Robolectric and checks that each
 * setting change is stored, plays its sample sound or starts its activity, and that DockReceiver
 * opens MainScreen on car events. setUp resets the app with User.resetCamerAlert, builds a
 * MainScreen and keeps the list that User.recordSounds fills with sound names. playedAfter clears
 * that list, runs one change and advances the main looper three seconds, so its result holds only
 * the sounds caused by that change. Rows are reached either directly through a preference's
 * getView or, after scrolling, among the ListView's visible children with row.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Settings, about, car dock start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	MainScreen screen;
	/**
	 * Filled by the recorder set up in setUp and cleared by every playedAfter call, so the tests
	 * read it only through playedAfter's return value.
	 */
	List<String> played;

	@Before
	public void setUp() throws Exception {
		User.resetCamerAlert();
		screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		played = User.recordSounds(screen);
	}

	/**
	 * A new Preferences activity on each call; preferences are then found by key with
	 * findPreference.
	 */
	Preferences openPreferences() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/**
	 * Returns the same list object each time, so a later call clears an earlier result; every
	 * assertion uses its result at once. Three seconds of looper time lets sounds posted with a
	 * delay be recorded.
	 */
	List<String> playedAfter(Runnable change) {
		played.clear();
		change.run();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return played;
	}

	@Test
	public void chosenLauncherAppStartsWhenTheStartUpChainEnds() {
		ListPreference launch = (ListPreference) openPreferences().findPreference("launch_application");
		assertEquals("nothing", launch.getEntries()[0].toString());
		assertTrue(Arrays.asList(launch.getEntryValues()).contains("com.alvanex.cameralert,com.alvanex.cameralert.MainScreen"));
		launch.setValue("com.example.navigation,com.example.navigation.Main");
		User.allowAll(screen);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.example.navigation.Main", started.getComponent().getClassName());
	}

	/**
	 * Each sound list plays a sample chosen by the new title: Ding plays ding, Female voice plays
	 * f_mobile, f_30 and f_mph in that order, None plays nothing, and the all-clear list plays its
	 * own single sample.
	 */
	@Test
	public void soundSettingsPlayTheirSampleByTitle() {
		// Stored before the screen opens, so the unit row's summary already reads km/h.
		CamerAlert.settings.edit().putString("unit_of_measure", "km/h").commit();
		Preferences preferences = openPreferences();
		ListPreference warning = (ListPreference) preferences.findPreference("warn_sound");
		assertEquals("km/h", preferences.findPreference("unit_of_measure").getSummary().toString());
		assertEquals(Arrays.asList("ding"), playedAfter(() -> warning.setValue("Ding")));
		assertEquals("Ding", warning.getSummary().toString());
		assertEquals(Arrays.asList("f_mobile", "f_30", "f_mph"), playedAfter(() -> warning.setValue("Female voice")));
		assertEquals(Arrays.asList(), playedAfter(() -> warning.setValue("None")));
		ListPreference allClear = (ListPreference) preferences.findPreference("allclear_sound");
		assertEquals(Arrays.asList("f_allclear"), playedAfter(() -> allClear.setValue("Female voice")));
		// a setting with no preference on the screen plays nothing
		assertEquals(Arrays.asList(), playedAfter(() -> CamerAlert.settings.edit().putString("tipText", "x").commit()));
	}

	/**
	 * A CameraPreference row shows description, details and an icon for its camera type and clears
	 * its camera_ key on a checkbox click; a SeekBarPreference stores its value only when tracking
	 * stops.
	 */
	@Test
	public void cameraRowsAndSlidersStoreTheirValues() {
		Preferences preferences = openPreferences();
		CameraPreference redLight = (CameraPreference) preferences.findPreference("camera_R");
		// A null convertView makes getView build a new row bound to this preference.
		View row = redLight.getView(null, preferences.getListView());
		assertEquals("Red light cameras", ((TextView) row.findViewById(R.id.cameraDescription)).getText().toString());
		assertEquals("Red light cameras", ((TextView) row.findViewById(R.id.cameraDetails)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.cameraIcon)).getDrawable() != null);
		row.findViewById(R.id.cameraCheckbox).performClick();
		assertFalse(CamerAlert.settings.getBoolean("camera_R", true));

		SeekBarPreference volume = (SeekBarPreference) preferences.findPreference("warning_volume");
		SeekBar bar = (SeekBar) volume.getView(null, preferences.getListView()).findViewById(R.id.seek_progress);
		bar.setProgress(70);
		// Moving the bar alone stores nothing: warning_volume still reads 40 until
		// onStopTrackingTouch saves 70 and plays the warning sample.
		assertEquals(40, CamerAlert.settings.getInt("warning_volume", 0));
		assertEquals(Arrays.asList("ding"), playedAfter(() -> volume.onStopTrackingTouch(bar)));
		assertEquals(70, CamerAlert.settings.getInt("warning_volume", 0));
		volume.onClick();
		// onClick moves the stored value from 70 to 75, a step of 5.
		assertEquals(75, CamerAlert.settings.getInt("warning_volume", 0));
	}

	/**
	 * Scrolling 12 steps of 300 pixels down and back makes the ListView reuse row views; rows
	 * shown again must still change their own keys, so the volume row writes warning_volume and
	 * leaves warning_range at 40, and the camera_P checkbox leaves camera_F true.
	 */
	@Test
	public void rowsShownAgainAfterScrollingChangeTheirOwnSettings() {
		ListView list = Robolectric.buildActivity(Preferences.class).setup().visible().get().getListView();
		for (int step : new int[] {300, -300})
			for (int i = 0; i < 12; i++)
				list.scrollListBy(step);
		// the warning volume and pending camera rows, shown again after the scroll
		list.setSelection(11);
		// Lets the list lay out its children at the new selection before row searches them.
		User.idle();
		View volumeRow = row(list, "warning_volume");
		assertEquals("Warning volume", ((TextView) volumeRow.findViewById(R.id.seek_title)).getText().toString());
		SeekBar bar = (SeekBar) volumeRow.findViewById(R.id.seek_progress);
		bar.setProgress(70);
		// The listener installed on the reused bar is taken from its shadow, so the test reaches
		// the same handler a touch would.
		assertEquals(Arrays.asList("ding"), playedAfter(() -> shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar)));
		assertEquals(70, CamerAlert.settings.getInt("warning_volume", 0));
		assertEquals(40, CamerAlert.settings.getInt("warning_range", 0));
		list.setSelection(18);
		User.idle();
		row(list, "camera_P").findViewById(R.id.cameraCheckbox).performClick();
		assertFalse(CamerAlert.settings.getBoolean("camera_P", true));
		assertTrue(CamerAlert.settings.getBoolean("camera_F", false));
	}

	/** The settings list's view of the row with the key. */
	static View row(ListView list, String key) {
		// Child i sits at adapter position getFirstVisiblePosition() + i, so only rows on screen
		// are searched; with position 10 first visible, child 2 is position 12.
		for (int i = 0; i < list.getChildCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getKey()))
				return list.getChildAt(i);
		// Throws rather than returning null, so the failure names the key that was not on screen.
		throw new AssertionError(key + " not shown");
	}

	/**
	 * With no URL stored, About shows bundled HTML with JavaScript off; with one stored, it loads
	 * that address with JavaScript on, loads it again after a rotation, and removes the setting
	 * only when the screen is destroyed.
	 */
	@Test
	public void aboutShowsTheBundledPageOrTheStoredAddressOnce() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		WebView page = (WebView) about.findViewById(R.id.web_engine);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Speed camera alerts"));
		assertFalse(page.getSettings().getJavaScriptEnabled());
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().startsWith("CamerAlert v2.0"));

		CamerAlert.settings.edit().putString("URL", "https://www.camdata.example/testcameras.php?op=scRegister").commit();
		org.robolectric.android.controller.ActivityController<About> controller = Robolectric.buildActivity(About.class).setup();
		page = (WebView) controller.get().findViewById(R.id.web_engine);
		assertEquals("https://www.camdata.example/testcameras.php?op=scRegister", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// a rotation's new screen shows the stored address again
		controller.recreate();
		page = (WebView) controller.get().findViewById(R.id.web_engine);
		assertEquals("https://www.camdata.example/testcameras.php?op=scRegister", shadowOf(page).getLastLoadedUrl());
		controller.destroy();
		// recreate kept URL, but destroying the last instance removes it, so a later About shows
		// the bundled page again.
		assertFalse(CamerAlert.settings.contains("URL"));
	}

	/**
	 * Without car_dock_mode and car_mode, neither event starts anything; with both set, a desk
	 * dock still starts nothing, while a car dock and entering car mode each start MainScreen.
	 */
	@Test
	public void carDockAndCarModeOpenTheMainScreenOnlyWhenSet() {
		DockReceiver receiver = new DockReceiver();
		Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR);
		Intent carMode = new Intent(UiModeManager.ACTION_ENTER_CAR_MODE);
		receiver.onReceive(RuntimeEnvironment.getApplication(), dock);
		receiver.onReceive(RuntimeEnvironment.getApplication(), carMode);
		// getNextStartedActivity removes what it returns, so each later check sees only the starts
		// made after the previous check.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		CamerAlert.settings.edit().putBoolean("car_dock_mode", true).putBoolean("car_mode", true).commit();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		for (Intent event : new Intent[] {dock, carMode}) {
			receiver.onReceive(RuntimeEnvironment.getApplication(), event);
			assertEquals(MainScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
		// registered in the manifest for both events
		for (Intent event : new Intent[] {dock, carMode})
			assertEquals(DockReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.queryBroadcastReceivers(new Intent(event.getAction()), 0).get(0).activityInfo.name);
	}
}
