/*
 * Covers what LocationUpdates does when MainScreen is not in front, GPS provider changes, the
 * track log through EmailTrackLog, and the crash handler. setUp starts a fresh process state and
 * runs the androidx startup provider so its initializers run under Robolectric, then resets
 * CamerAlert, builds MainScreen, calls User.allowAll and keeps the started service's controller.
 * Robolectric only records started services, so tests pass recorded intents to that controller by
 * hand. Fixes move due north along longitude −0.12, one second apart.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

/** Background running, track log, crash report. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	ActivityController<MainScreen> controller;
	MainScreen screen;
	ServiceController<LocationUpdates> service;
	long time = 1_000_000;

	@Before
	public void setUp() throws Exception {
		User.newProcess();
		// Runs the androidx startup initializers, such as ProcessLifecycleOwner's, which need this
		// provider under Robolectric.
		Robolectric.buildContentProvider(InitializationProvider.class).create();
		User.resetCamerAlert();
		controller = Robolectric.buildActivity(MainScreen.class).setup();
		screen = controller.get();
		User.allowAll(screen);
		service = User.startService(screen);
	}

	void fix(double north, float speed) {
		// The offset is in metres north; the bearing is always 0.
		User.fix(screen, 51.5 + north / 111320.0, -0.12, speed, 0, time += 1000);
	}

	void leaveTheFront() {
		// MainScreen's onStop records a start of the service with the "foreground" extra; that
		// recorded intent is then delivered to the same service instance with start id 2.
		controller.pause().stop();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		service.withIntent(shadowOf(screen.getApplication()).getNextStartedService()).startCommand(0, 2);
	}

	Notification posted(int id) {
		NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void leavingTheFrontMovesServiceToForegroundAndWarnsByNotification() {
		// Idles past MainScreen's 6 s splash delay before the screen is sent to the back.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertFalse(CamerAlert.isAppInBackground);
		leaveTheFront();
		assertTrue(CamerAlert.isAppInBackground);
		Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
		// The ongoing foreground notification uses id 2, camera alerts id 3 and GPS reports id 4.
		assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Stop alerts ", ongoing.actions[0].title.toString());

		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,speed,heading,direction,specsStatus) "
				+ "VALUES (31,1,'F',51.5027,-0.12,0,'30','1',0,'')");
		fix(0, 15);
		Notification camera = posted(3);
		assertEquals("Camera Detected", camera.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(camera.getLargeIcon());
		// In the background the alert arrives as a notification, with no toast.
		assertNull(ShadowToast.getLatestToast());
		// still the same camera: no new notification
		((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
		fix(15, 15);
		fix(30, 15);
		assertNull(posted(3));
		// Driving on to 390 m passes the camera, and still nothing is posted.
		for (int north = 45; north < 400; north += 15)
			fix(north, 15);
		assertNull(posted(3));

		controller.start().resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(CamerAlert.isAppInBackground);
	}

	/** Host set-up: System.exit throws instead of ending the test JVM while the action runs. */
	static void withoutExit(ThrowingRunnable action) throws Throwable {
		// System.exit throws "exit" plus the status instead of stopping the JVM; the empty
		// checkPermission allows everything else, including putting back the previous manager.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			action.run();
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void stopActionStopsTheServiceAndLeavesTheApp() throws Throwable {
		withoutExit(() -> {
			try {
				// STOP_SERVICE reaches System.exit(0), caught here as the SecurityException
				// message.
				service.withIntent(new Intent(screen, LocationUpdates.class).setAction(LocationUpdates.STOP_SERVICE)).startCommand(0, 3);
			} catch (SecurityException exit) {
				assertEquals("exit 0", exit.getMessage());
			}
		});
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Besides stopping, the service opens the home screen.
		assertTrue(shadowOf(screen.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void stoppedServiceNoLongerEndsTheAppWhenStill() throws Throwable {
		leaveTheFront();
		// The 600 ms wait below is three times this delay.
		service.get().delay = 200;
		fix(0, 5);
		fix(10, 5);
		service.destroy();
		// Drains activities already recorded, so the final check sees only starts made after
		// destroy.
		while (shadowOf(screen.getApplication()).getNextStartedActivity() != null)
			;
		withoutExit(() -> Thread.sleep(600));
		assertNull(shadowOf(screen.getApplication()).getNextStartedActivity());
	}

	@Test
	public void gpsOffAndOnAreReported() throws Exception {
		LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		// Real time passes here, not looper time, before the queued work is run.
		Thread.sleep(3500);
		ShadowLooper.idleMainLooper();
		assertEquals("GPS not active, No alerts will be given", ShadowToast.getTextOfLatestToast());
		// Marked as background only while GPS comes back, so the report goes to notification 4
		// rather than a toast.
		CamerAlert.isAppInBackground = true;
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		CamerAlert.isAppInBackground = false;
		assertEquals("GPS active, Alerts will be given", posted(4).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void trackLogRecordsFixesSavesSharesAndClears() throws Exception {
		CamerAlert.settings.edit().putBoolean("record_track", true).commit();
		fix(0, 10);
		fix(10, 11);
		fix(20, 12);
		// Recording stops before the fourth fix, so the log holds 3 rows.
		CamerAlert.settings.edit().putBoolean("record_track", false).commit();
		fix(30, 13);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmailTrackLog log = Robolectric.buildActivity(EmailTrackLog.class).setup().get();
		assertEquals("3", ((TextView) log.findViewById(R.id.track_count)).getText().toString());
		log.findViewById(R.id.b_save_to_card).performClick();
		User.waitFor(() -> log.status.getText().toString().equals("Track log saved to storage."));
		File zip = new File(log.zipFile);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			assertEquals("tracklog.csv", in.getNextEntry().getName());
			String[] lines = new String(in.readAllBytes()).split("\r\n");
			// One header line and three fixes, split on CRLF.
			assertEquals(4, lines.length);
			assertEquals("UTC time,Speed (m/s)|Heading|Comment,Latitude,Longitude", lines[0]);
			// The first fix: time 1,001,000, speed 10, heading 0, empty comment, then latitude and
			// longitude.
			assertEquals("1001000,10|0|,51.5,-0.12", lines[1]);
		}
		log.findViewById(R.id.b_send_email).performClick();
		Intent chooser = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("application/zip", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		log.findViewById(R.id.b_clear_log).performClick();
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming the clear dialog also deletes the saved zip.
		assertFalse(zip.exists());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0", ((TextView) log.findViewById(R.id.track_count)).getText().toString());

		// an empty log saves no zip
		log.findViewById(R.id.b_save_to_card).performClick();
		User.waitFor(() -> log.status.getText().toString().equals("Track log saved to storage."));
		assertFalse(zip.exists());
	}

	@Test
	public void crashReportIsWrittenThenPassedToThePreviousHandler() throws Exception {
		// The current default handler is saved and restored in finally, so the rest of the JVM is
		// not affected.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		try {
			// Creating the service installs its crash handler over the stub set just above.
			Robolectric.buildService(LocationUpdates.class).create();
			RuntimeException crash = new RuntimeException("boom", new IllegalStateException("the cause"));
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// The crash reaches the stub only if the service's handler hands it on after writing
			// the report.
			assertEquals(crash, passedOn[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// The report file's path is stored under newCrashLog.
		String report = new String(Files.readAllBytes(new File(CamerAlert.settings.getString("newCrashLog", "")).toPath()));
		assertTrue(report, report.startsWith("2.0\n\njava.lang.RuntimeException: boom"));
		assertTrue(report.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: the cause"));
	}
}
