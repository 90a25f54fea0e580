/*
 * Exercises MainScreen on its own under Robolectric: the order of permission dialogs and requests,
 * what a denial leads to, the Exit item, and the drawing of the map area. reset sets
 * skipManageCameras, so no update screen is started during a test. User answers each dialog and
 * permission request in turn. RecordingCanvas keeps the last rotation angle and whether any
 * negative x scale was applied while a view drew.
 */
package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void reset() {
		CamerAlert.skipManageCameras = true;
	}

	MainScreen start() {
		return Robolectric.buildActivity(MainScreen.class).setup().get();
	}

	@Test
	public void permissionChainStartsServiceThenHidesSplash() {
		MainScreen screen = start();
		// Observer count before the chain; finishing the chain adds one observer to the process
		// lifecycle.
		int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
		assertTrue(User.answerDialog(DialogInterface.BUTTON_POSITIVE).startsWith("Location permission"));
		assertEquals(Permissions.LOCATION_PERMISSION_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		// The service starts right after location is granted, before the background and
		// notification requests.
		assertEquals(LocationUpdates.class.getName(),
				shadowOf(screen.getApplication()).peekNextStartedService().getComponent().getClassName());
		assertTrue(User.answerDialog(DialogInterface.BUTTON_POSITIVE).contains("in the background"));
		assertEquals(Permissions.BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		assertEquals(Permissions.POST_NOTIFICATIONS_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		assertEquals(observers + 1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
		View splash = screen.findViewById(R.id.splash);
		// Still visible after 5 s and gone by 6 s, matching the delay that starts when the chain
		// ends.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void deniedLocationBringsTheDialogBack() {
		MainScreen screen = start();
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		User.answerPermissionRequest(screen, false);
		assertTrue(User.answerDialog(DialogInterface.BUTTON_POSITIVE).startsWith("Location permission"));
		// With location refused the dialog comes back and no service is started.
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void notificationsDeniedForGoodStillEndTheChain() {
		MainScreen screen = start();
		int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		User.answerPermissionRequest(screen, true);
		User.answerDialog(DialogInterface.BUTTON_POSITIVE);
		User.answerPermissionRequest(screen, true);
		// the system answers no at once, without asking again
		assertEquals(Permissions.POST_NOTIFICATIONS_REQUEST_CODE, User.answerPermissionRequest(screen, false));
		// A permanent refusal opens no settings screen, yet the chain still completes and adds its
		// observer.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertEquals(observers + 1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
	}

	@Test
	public void exitStopsServiceAndClosesScreen() {
		MainScreen screen = start();
		User.allowAll(screen);
		// Exit with the service running after User.allowAll.
		shadowOf(screen).clickMenuItem(R.id.exit_app);
		assertTrue(CamerAlert.isExiting);
		assertEquals(LocationUpdates.class.getName(),
				shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapAreaTurnsWithHeadingAndMirrorsWhenSet() {
		// Set before the screen starts, so onResume reads the mirror flag.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("mirror_display", true).commit();
		MainScreen screen = start();
		screen.initializeMapFragment();
		ViewGroup mapArea = (ViewGroup) screen.findViewById(R.id.mapscreen);
		// No Play services on this host: the map area stays empty and nothing fails
		assertEquals(0, mapArea.getChildCount());
		// A heading of 90 must turn the map area by −90 degrees.
		CamerAlert.myHeading = 90;
		RecordingCanvas canvas = new RecordingCanvas();
		((View) mapArea.getParent()).draw(canvas);
		assertEquals(-90f, canvas.rotated, 0);
		assertFalse(canvas.mirrored);
		screen.findViewById(R.id.mainscreen).draw(canvas);
		assertTrue(canvas.mirrored);
	}

	static class RecordingCanvas extends Canvas {
		float rotated;
		boolean mirrored;

		RecordingCanvas() {
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void rotate(float degrees) {
			rotated = degrees;
			super.rotate(degrees);
		}

		@Override
		public void scale(float sx, float sy) {
			// Keeps a mirror once seen, even if later scale calls use a positive x.
			mirrored |= sx < 0;
			super.scale(sx, sy);
		}
	}
}
