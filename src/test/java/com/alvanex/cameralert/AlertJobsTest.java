/*
 * Drives the live alert path under Robolectric. Each test inserts Cameras rows at metre offsets
 * from a fixed origin, feeds fixes one second apart through User.fix, then checks the camera rows,
 * row colours, recorded sound names, toasts and the average line of MainScreen. setUp clears
 * CamerAlert's shared state, builds MainScreen, calls User.allowAll, turns on voice warnings with
 * a ding prewarning and starts LocationUpdates, so every test begins with the service running.
 * Pausing the controller covers the path where the screen is not in front.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Live alerts: LocationUpdates driven through the host's GPS provider, MainScreen in front or not. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
	/**
	 * M_LAT is degrees of latitude per metre north; M_LNG is degrees of longitude per metre east
	 * at 51.5° (111320 × cos 51.5° ≈ 69300).
	 */
	static final double LAT = 51.5, LNG = -0.12, M_LAT = 1 / 111320.0, M_LNG = 1 / 69300.0;
	ActivityController<MainScreen> controller;
	MainScreen screen;
	List<String> played;
	/**
	 * Raised by 1000 before each fix, so the first fix is stamped 1,001,000 ms and the fixes are
	 * one second apart.
	 */
	long time = 1_000_000;

	@Before
	public void setUp() throws Exception {
		// CamerAlert keeps its state in static fields that outlive a test, so each test starts
		// from a reset.
		User.resetCamerAlert();
		controller = Robolectric.buildActivity(MainScreen.class).setup();
		screen = controller.get();
		User.allowAll(screen);
		CamerAlert.settings.edit().putBoolean("sound_warnings", true).putString("warn_sound", "Female voice")
				.putString("prewarn_sound", "Ding").commit();
		User.startService(screen);
		played = User.recordSounds(screen);
	}

	void camera(int id, int type, String category, double north, double east, int pending, String speed, int heading,
			int direction, String specs) {
		// temporary is always 0; the other columns follow the helper's arguments, with the offsets
		// turned into coordinates.
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,temporary,speed,heading,direction,specsStatus) "
				+ "VALUES (?,?,?,?,?,?,0,?,?,?,?)", new Object[] {id, type, category, LAT + north * M_LAT, LNG + east * M_LNG,
				pending, speed, heading, direction, specs});
	}

	/** One GPS fix a second at the given offset in metres from the origin. */
	void fix(double north, double east, float speed, float bearing) {
		User.fix(screen, LAT + north * M_LAT, LNG + east * M_LNG, speed, bearing, time += 1000);
	}

	String[] rows() {
		ListView list = (ListView) screen.findViewById(R.id.cameralist);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cameraDescription)).getText().toString();
		return rows;
	}

	int color(int row) {
		ListView list = (ListView) screen.findViewById(R.id.cameralist);
		// Row colour is read from the ColorDrawable background: 0xFFAA0000 dark red marks a warned
		// camera and 0xFF000000 black the others.
		return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
	}

	@Test
	public void nearestWarnedCameraComesFirstInDarkRedWithItsSounds() {
		camera(1, 1, "F", 300, 0, 0, "30", 1, 0, "");
		camera(2, 3, "R", 200, 0, 0, "", 1, 0, "");
		camera(3, 1, "F", -200, 0, 0, "40", 1, 0, "");
		camera(4, 2, "M", 500, 0, 1, "50", 1, 0, "");
		camera(5, 2, "M", -100, 0, 0, "60", 1, 0, "");
		// camera_R off switches the red-light category off; hide_behind drops fixed cameras behind
		// the car from the list.
		CamerAlert.settings.edit().putBoolean("camera_R", false).putBoolean("hide_behind", true).commit();
		fix(0, 0, 15, 0);
		// Idling 5 s lets the queued sounds finish so played holds the full sequence.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// warned first, then the others; the disabled red light is not warned, the fixed camera behind is hidden
		assertEquals("[Fixed 30 - 328 yds, ?Mobile 50 - 547 yds, Mobile 60 - 109 yds, Redlight - 219 yds]",
				Arrays.toString(rows()));
		assertEquals(0xFFAA0000, color(0));
		assertEquals(0xFF000000, color(1));
		assertEquals(Arrays.asList("ding", "f_fixed", "f_30", "f_mph"), played);
		// 15 m/s × 2.237 = 33.55, shown truncated as 33.
		assertEquals("33 mph", ((TextView) screen.findViewById(R.id.speed)).getText().toString());
	}

	@Test
	public void pendingCameraWarnsBrieflyByVoiceAndToastsWhenScreenIsAway() {
		camera(7, 2, "M", 300, 0, 1, "40", 0, 0, "");
		CamerAlert.settings.edit().putBoolean("shortened_warnings", true).putString("prewarn_sound", "None").commit();
		// Once paused, MainScreen no longer receives broadcasts, so the warning appears as a toast
		// built from a list row layout.
		controller.pause();
		fix(0, 0, 15, 0);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// With prewarning set to None and shortened warnings on, the pending camera gives only the
		// "possible" phrase, the type and the limit.
		assertEquals(Arrays.asList("f_possible", "f_mobileb", "f_40"), played);
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("?Mobile 40 - 328 yds", ((TextView) toast.findViewById(R.id.cameraDescription)).getText().toString());
	}

	@Test
	public void overspeedWarnsWithSoundAndToastEveryFiveFixes() {
		// Fixes run 20 m apart at 20 m/s, which is 44 mph against a limit of 30.
		camera(8, 1, "F", 700, 0, 0, "30", 1, 0, "");
		CamerAlert.settings.edit().putString("overspeed_sound", "Female voice").putString("prewarn_sound", "None").commit();
		for (int i = 0; i < 12; i++)
			fix(i * 20, 0, 20, 0);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// warned at the first fix, over the limit at the seventh and the twelfth
		assertEquals(Arrays.asList("f_fixed", "f_30", "f_mph", "f_30", "f_30"), played);
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("Actual: 44", ((TextView) toast.findViewById(R.id.mySpeed)).getText().toString());
		// The two toasts correspond to the two overspeed repeats.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void averageSpeedZoneStartsAtItsCameraAndEndsAfterTheEndCamera() {
		// The S and E specsStatus values mark the start and end cameras of one zone, 60 m and 400
		// m ahead.
		camera(9, 4, "A", 60, 0, 0, "30", 1, 0, "S");
		camera(10, 4, "A", 400, 0, 0, "30", 1, 0, "E");
		TextView average = (TextView) screen.findViewById(R.id.avgtext);
		int fixes = 0;
		// Ten fixes reach 180 m, past the start camera at 60 m.
		for (; fixes < 10; fixes++)
			fix(fixes * 20, 0, 20, 0);
		assertTrue(CamerAlert.isInSpecsZone);
		assertEquals(View.VISIBLE, average.getVisibility());
		assertEquals("Average 44 (30)", average.getText().toString());
		// Twenty more fixes reach 580 m, well beyond the end camera at 400 m.
		for (; fixes < 30; fixes++)
			fix(fixes * 20, 0, 20, 0);
		assertFalse(CamerAlert.isInSpecsZone);
		assertEquals(View.GONE, average.getVisibility());
	}

	@Test
	public void allClearPlaysTenSecondsAfterTheWarnedCameraIsPassed() {
		camera(11, 1, "F", 100, 0, 0, "30", 1, 0, "");
		CamerAlert.settings.edit().putString("allclear_sound", "Female voice").putString("prewarn_sound", "None").commit();
		int fixes = 0;
		// The camera at 100 m is reached at the sixth fix, so after eight fixes only about 2 s
		// have passed; by the twentieth, 14 s.
		for (; fixes < 8; fixes++)
			fix(fixes * 20, 0, 20, 0);
		assertFalse(played.contains("f_allclear"));
		for (; fixes < 20; fixes++)
			fix(fixes * 20, 0, 20, 0);
		assertEquals("f_allclear", played.get(played.size() - 1));
	}

	@Test
	public void nearbyMobileRowTakesYesOrNo() {
		// A mobile camera 200 m ahead; direction 2 is the same value the direction test uses for a
		// two-way camera.
		camera(12, 2, "M", 200, 0, 0, "40", 0, 2, "");
		fix(0, 0, 15, 0);
		ListView list = (ListView) screen.findViewById(R.id.cameralist);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.yesButton).getVisibility());
		row.findViewById(R.id.yesButton).performClick();
		assertEquals("Confirmed as active", details(list));
		list.getAdapter().getView(0, null, list).findViewById(R.id.noButton).performClick();
		assertEquals("Not currently active", details(list));
		// After both taps exactly one Submissions row exists for this camera, with Action 6.
		android.database.Cursor c = CamerAlert.getCamerasDb().rawQuery("SELECT Action FROM Submissions WHERE idCam = 12", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(6, c.getInt(0));
		c.close();
	}

	static String details(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cameraDetails)).getText().toString();
	}

	@Test
	public void soundQueuePlaysOneAtATimeRoutedAndSkipsWhatFailsToLoad() throws Exception {
		CamerAlert.settings.edit().putString("audio_destination", "Device speaker").putBoolean("separate_volume", true)
				.putInt("warning_volume", 40).commit();
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// The media stream starts at 10, so the restored volume can be checked at the end.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		File downloaded = new File(Environment.getExternalStorageDirectory(), "Android/data/com.alvanex.cameralert/files/ding.mp3");
		downloaded.getParentFile().mkdirs();
		// A one-byte file at this external path stands for a downloaded ding; the assertions
		// expect it to play in place of the bundled sound.
		Files.write(downloaded.toPath(), new byte[] {1});
		File note = new File(screen.getFilesDir(), "voicenote.3gp");
		Files.write(note.toPath(), new byte[] {1});
		CamerAlert.voiceNoteFileName = note.getPath();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(DataSource.toDataSource(downloaded.getPath())))
				played.add("downloaded ding");
			if (source.equals(DataSource.toDataSource(note.getPath())))
				played.add("voice note");
			// Every source gets 500 ms of playback and no preparation delay, which makes the
			// timing below predictable.
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		CamerAlert app = (CamerAlert) screen.getApplication();
		for (String sound : new String[] {"ding", "f_nothing", "voicenote", "f_30"})
			app.playQueue(sound);
		// After 100 ms only the first item has played, so the queue plays one sound at a time.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("downloaded ding"), played);
		assertTrue(audio.isSpeakerphoneOn());
		// With separate volume on, the stream is set to 40 % of its maximum while sounds play.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// f_nothing never appears, so a sound that cannot load is skipped and the queue moves on.
		assertEquals(Arrays.asList("downloaded ding", "voice note", "f_30"), played);
		assertFalse(audio.isSpeakerphoneOn());
		// Speaker routing and the original volume of 10 are restored once the queue empties.
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void angleBetweenHeadingAndBearingWrapsIntoHalfTurns() {
		// 10 − 350 = −340, brought into range as 20; the reverse gives −20.
		assertEquals(20f, LocationUpdates.angleBetweenHeadingandBearing(350, 10), 0);
		assertEquals(-20f, LocationUpdates.angleBetweenHeadingandBearing(10, 350), 0);
		assertEquals(-90f, LocationUpdates.angleBetweenHeadingandBearing(0, -90), 0);
	}

	@Test
	public void directionFilterWarnsOneWayCamerasFacingUsAndTwoWayCamerasBothWays() {
		// The fix travels north on bearing 0; camera 20 faces 180, camera 21 also faces 180 but
		// has direction 2, and camera 22 faces 10.
		camera(20, 1, "F", 300, 0, 0, "30", 180, 0, "");
		camera(21, 1, "F", 400, 0, 0, "40", 180, 2, "");
		camera(22, 1, "F", 500, 0, 0, "50", 10, 0, "");
		fix(0, 0, 15, 0);
		// Camera 21, marked ⇵, and camera 22 within 10° of the bearing come first as warned; the
		// one-way camera facing 180 comes last.
		assertEquals("[Fixed 40 \u21F5 - 437 yds, Fixed 50 - 547 yds, Fixed 30 - 328 yds]", Arrays.toString(rows()));
	}

	@Test
	public void warningConeAndSensitivityLeaveSideCamerasUnwarned() {
		// Camera 23 lies about 56° right of the bearing, camera 24 about 17° right, and camera 25
		// straight ahead at 300 m.
		camera(23, 1, "F", 200, 300, 0, "30", 1, 0, "");
		camera(24, 1, "F", 500, 150, 0, "40", 1, 0, "");
		camera(25, 1, "F", 300, 0, 0, "50", 1, 0, "");
		// With sensitivity 25 only the camera dead ahead is warned, so only the first row is dark
		// red.
		CamerAlert.settings.edit().putInt("warning_sensitivity", 25).commit();
		fix(0, 0, 15, 0);
		String[] rows = rows();
		assertTrue(rows[0], rows[0].startsWith("Fixed 50"));
		assertEquals(0xFFAA0000, color(0));
		assertEquals(0xFF000000, color(1));
		assertEquals(0xFF000000, color(2));
	}

	@Test
	public void camerasAreQueriedOnEveryOtherFix() {
		fix(0, 0, 15, 0);
		// Inserted after the first fix, the camera is missed by the second fix and appears at the
		// third.
		camera(26, 1, "F", 300, 0, 0, "30", 1, 0, "");
		fix(15, 0, 15, 0);
		assertEquals(0, rows().length);
		fix(30, 0, 15, 0);
		assertEquals(1, rows().length);
	}

	@Test
	public void distancesFollowTheUnitOfMeasure() {
		camera(27, 1, "F", 800, 0, 0, "30", 1, 0, "");
		camera(28, 1, "F", 2000, 0, 0, "40", 1, 0, "");
		fix(0, 0, 15, 0);
		// 800 m is 874 yards and 2000 m about 1.24 miles, shown as "1.2 m", where m means miles.
		assertEquals("[Fixed 30 - 874 yds, Fixed 40 - 1.2 m]", Arrays.toString(rows()));
		CamerAlert.settings.edit().putString("unit_of_measure", "km/h").commit();
		// A new fix is needed before the rows are redrawn in metres and kilometres.
		fix(0, 0, 15, 0);
		assertEquals("[Fixed 30 - 800 m, Fixed 40 - 2.0 km]", Arrays.toString(rows()));
	}
}
