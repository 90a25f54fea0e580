/*
 * Drives the camera-management, account-link, start-up and static-map screens under Robolectric
 * while StandInServer answers their requests, and checks what each screen shows and what lands in
 * the cameras database and settings. startUp empties StandInServer's registered, paid and linked
 * sets and builds a MainScreen before every test, so a test that needs a registered, paid or
 * linked device adds serial to those sets itself before opening a screen. The screens load their
 * data in the background, so each assertion on server-fed text first waits with User.waitFor on a
 * visible change, such as the progress wheel going GONE or a label leaving its first value.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

import server.StandInServer;

/** Manage cameras, link user account, update check and the static maps, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Built fresh in startUp; its application is used to ask for the server version and, in the
	 * start-up test, to read the needsUpdate flag.
	 */
	MainScreen screen;
	/**
	 * The text form of CamerAlert.Android_ID, the key under which StandInServer's registered, paid
	 * and linked collections know this device.
	 */
	String serial;

	@Before
	public void startUp() throws Exception {
		User.idle();
		StandInServer.start();
		// The three collections start empty for each test, so a device counts as unregistered,
		// unpaid and unlinked until a test adds serial; cameras is not cleared here, so the test
		// that adds a line to it removes that line again in a finally block.
		StandInServer.registered.clear();
		StandInServer.paid.clear();
		StandInServer.linked.clear();
		// Set before MainScreen is built so start-up does not open ManageCameras by itself; the
		// start-up test clears it again to check that opening.
		CamerAlert.skipManageCameras = true;
		screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		serial = String.valueOf(CamerAlert.Android_ID);
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that is not a TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each call builds a new ManageCameras and returns it only once R.id.p_wheel is GONE, the
	 * point at which the tests read its status and version labels.
	 */
	static ManageCameras openManageCameras() {
		ManageCameras manage = Robolectric.buildActivity(ManageCameras.class).setup().get();
		User.waitFor(() -> manage.findViewById(R.id.p_wheel).getVisibility() == View.GONE);
		return manage;
	}

	/**
	 * A registered, paid device fetches the server version, sees it in t_server, and after the
	 * download click sees the client version once the import is done; a malformed line placed
	 * among the server cameras must not stop the import.
	 */
	@Test
	public void paidDeviceDownloadsAndImportsTheServerCameras() {
		StandInServer.registered.add(serial);
		StandInServer.paid.add(serial);
		// The last field of this line is not a valid value; the finally block removes index 3
		// again so later tests see the list unchanged.
		StandInServer.cameras.add(3, "1999,1,'F',bad line");
		try {
			((CamerAlert) screen.getApplication()).getServerVersion();
			// getServerVersion answers in the background; the stored SETTINGS_DB_VERSION_SERVER
			// key shows it has finished before ManageCameras reads it.
			User.waitFor(() -> CamerAlert.settings.contains(CamerAlert.SETTINGS_DB_VERSION_SERVER));
			ManageCameras manage = openManageCameras();
			assertEquals("Subscription active (No)", text(manage, R.id.t_status));
			assertEquals(StandInServer.version + " (21)", text(manage, R.id.t_server));
			manage.findViewById(R.id.b_download_database).performClick();
			// t_client reads None until the downloaded database has been imported.
			User.waitFor(() -> !text(manage, R.id.t_client).equals("None"));
			assertEquals(StandInServer.version + " (20)", text(manage, R.id.t_client));
		} finally {
			StandInServer.cameras.remove(3);
		}
		// X becomes A with status E, A without status becomes M, pending ones P
		Cursor c = CamerAlert.getCamerasDb().rawQuery(
				"SELECT group_concat(CamCategory || specsStatus, ',') FROM (SELECT * FROM Cameras WHERE idCam IN (1005, 1006, 1007, 1008) ORDER BY idCam)", null);
		c.moveToFirst();
		// One entry per camera in idCam order, CamCategory followed by specsStatus: 1005 gives AS,
		// 1006 AM, 1007 AE, and 1008 just P because its specsStatus is empty.
		assertEquals("AS,AM,AE,P", c.getString(0));
		c.close();
	}

	/**
	 * With no serial added, the first open reports an unregistered device; the subscribe click
	 * opens About on the page stored under URL, and once that page has been fetched the second
	 * open reports a registered device without a subscription.
	 */
	@Test
	public void unpaidDeviceRegistersButGetsNoDownload() throws Exception {
		ManageCameras manage = openManageCameras();
		assertEquals("Device not registered", text(manage, R.id.t_status));
		assertEquals("Register at CamData", text(manage, R.id.b_subscribe));
		manage.findViewById(R.id.b_subscribe).performClick();
		String page = CamerAlert.settings.getString("URL", "");
		assertEquals(page, shadowOf(manage).getNextStartedActivity().getDataString());
		assertEquals(About.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		// The browser opens the register page
		new URL(page).openStream().close();

		manage = openManageCameras();
		assertEquals("No active subscription (No)", text(manage, R.id.t_status));
		// Registered but unpaid: linking is offered and download hidden, INVISIBLE rather than
		// GONE, so the button keeps its place in the layout.
		assertEquals(View.VISIBLE, manage.findViewById(R.id.b_linkaccount).getVisibility());
		assertEquals(View.INVISIBLE, manage.findViewById(R.id.b_download_database).getVisibility());

		// a rotation while an import runs leaves the import's flag to the import
		CamerAlert.isUpdatingDatabase = true;
		// recreate destroys the first instance and builds a second; the flag must survive that,
		// while destroying the second instance clears it.
		ActivityController<ManageCameras> rotated = Robolectric.buildActivity(ManageCameras.class).setup().recreate();
		assertTrue(CamerAlert.isUpdatingDatabase);
		rotated.destroy();
		assertFalse(CamerAlert.isUpdatingDatabase);
	}

	/**
	 * Only the password secret links user driver; a wrong one leaves CurrentUser at No, and after
	 * linking ManageCameras names the user in its status.
	 */
	@Test
	public void linkUserAccountLinksOnlyWithTheRightPassword() throws Exception {
		StandInServer.registered.add(serial);
		LinkUserAccount link = Robolectric.buildActivity(LinkUserAccount.class).setup().get();
		((TextView) link.findViewById(R.id.EditLinkUser)).setText("driver");
		((TextView) link.findViewById(R.id.EditLinkPwd)).setText("wrong");
		link.findViewById(R.id.b_link).performClick();
		// link_status stays empty until the server's answer is shown.
		User.waitFor(() -> !text(link, R.id.link_status).isEmpty());
		assertEquals("Wrong user name or password", text(link, R.id.link_status));
		assertEquals("No", text(link, R.id.CurrentUser));

		((TextView) link.findViewById(R.id.EditLinkPwd)).setText("secret");
		link.findViewById(R.id.b_link).performClick();
		User.waitFor(() -> text(link, R.id.link_status).startsWith("Device linked"));
		assertEquals("driver", text(link, R.id.CurrentUser));
		assertEquals("No active subscription (driver)", text(openManageCameras(), R.id.t_status));

		link.findViewById(R.id.support_email).performClick();
		Intent support = shadowOf(link).getNextStartedActivity();
		// support_email opens a web address with ACTION_VIEW rather than a mail app.
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertTrue(support.getDataString().startsWith("http://support.camdata.example/open.php"));

		// left while the request runs: the answer comes to no screen
		StandInServer.linked.clear();
		// linked was cleared so the wait below can tell when this request has reached
		// StandInServer, after the screen has already been destroyed.
		ActivityController<LinkUserAccount> left = Robolectric.buildActivity(LinkUserAccount.class).setup();
		((TextView) left.get().findViewById(R.id.EditLinkUser)).setText("driver");
		((TextView) left.get().findViewById(R.id.EditLinkPwd)).setText("secret");
		left.get().findViewById(R.id.b_link).performClick();
		left.pause().stop().destroy();
		User.waitFor(() -> StandInServer.linked.containsKey(serial));
		// Polls up to 100 times 20 ms, about two seconds, while the main looper has nothing
		// queued, giving the answer time to post to the main thread; User.idle then runs that
		// work, and the test passes if nothing throws without a screen.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		User.idle();
	}

	/**
	 * With skipManageCameras false and every permission allowed, start-up stores a new tip and
	 * sets needsUpdate; a location broadcast then shows the tip, and the first started activity
	 * that has a component is ManageCameras.
	 */
	@Test
	public void startUpFetchesTipAndOpensManageCamerasWhenOutOfDate() {
		CamerAlert.skipManageCameras = false;
		User.allowAll(screen);
		User.waitFor(() -> ((CamerAlert) screen.getApplication()).needsUpdate && CamerAlert.settings.getBoolean("newTip", false));
		screen.sendBroadcast(new Intent(CamerAlert.LOCATION_UPDATE_ACTION));
		User.idle();
		assertTrue(text(screen, R.id.tipText).length() > 10);
		Intent next;
		// All work is in the loop condition: intents with no component are skipped; if none is
		// left, next is null and the assertion below throws NullPointerException.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() == null)
			;
		assertEquals(ManageCameras.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void submitAndActionScreensShowTheStaticMap() throws Exception {
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,speed,heading,direction,specsStatus) "
				+ "VALUES (-1,1,'P',51.502,-0.12,1,'30','0',0,'')");
		CamerAlert.settings.edit().putInt("idCam", -1).putFloat("camLatitude", 51.502f).putFloat("camLongitude", -0.12f).commit();
		SubmitCameraType type = Robolectric.buildActivity(SubmitCameraType.class).setup().get();
		User.waitFor(() -> ((ImageView) type.findViewById(R.id.i_logo)).getDrawable() != null);
		ActivityController<CameraActions> controller = Robolectric.buildActivity(CameraActions.class).setup();
		ImageView map = (ImageView) controller.get().findViewById(R.id.i_map);
		User.waitFor(() -> map.getDrawable() != null);

		// back on the screen with a camera elsewhere: its own map
		Drawable first = map.getDrawable();
		CamerAlert.getCamerasDb().execSQL("INSERT INTO Cameras (idCam,camType,CamCategory,lat,lng,pending,speed,heading,direction,specsStatus) "
				+ "VALUES (-2,1,'P',51.52,-0.1,1,'30','0',0,'')");
		CamerAlert.settings.edit().putInt("idCam", -2).commit();
		// Pause and resume on the same controller must load a new map for the newly stored idCam
		// -2; the wait compares the Drawable by identity with the first one.
		controller.pause().resume();
		User.waitFor(() -> map.getDrawable() != first);

		// left before its map comes: the map server is busy with another client meanwhile
		try (Socket busy = new Socket("maps.google.com", 80)) {
			// The whole life of this CameraActions runs while the socket is open, so its map
			// request is still outstanding when the screen is destroyed.
			Robolectric.buildActivity(CameraActions.class).setup().pause().stop().destroy();
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waiting until completed equals submitted tasks in AsyncTask's shared pool lets the map
		// request finish before User.idle runs what it posted, so its late result meets a
		// destroyed screen within this test.
		User.waitFor(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
		User.idle();
	}
}
