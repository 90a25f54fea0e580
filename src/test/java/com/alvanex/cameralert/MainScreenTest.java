package com.alvanex.cameralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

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
		int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
		assertTrue(User.answerDialog(DialogInterface.BUTTON_POSITIVE).startsWith("Location permission"));
		assertEquals(Permissions.LOCATION_PERMISSION_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		assertEquals(LocationUpdates.class.getName(),
				shadowOf(screen.getApplication()).peekNextStartedService().getComponent().getClassName());
		assertTrue(User.answerDialog(DialogInterface.BUTTON_POSITIVE).contains("in the background"));
		assertEquals(Permissions.BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		assertEquals(Permissions.POST_NOTIFICATIONS_REQUEST_CODE, User.answerPermissionRequest(screen, true));
		assertEquals(observers + 1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
		View splash = screen.findViewById(R.id.splash);
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, splash.getVisibility());
	}
}
