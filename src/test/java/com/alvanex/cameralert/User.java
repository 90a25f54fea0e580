package com.alvanex.cameralert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What a person does on the host: answers dialogs and permission requests; starts what the app asked to start. */
class User {
	static {
		// Host set-up: Android's URL.getContent answers a stream for images too, the JDK's decodes them with AWT
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySetBySandboxBefore) {
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the app's background threads run until the condition holds (20 s at most). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Clicks a button of the dialog on top and returns its message. */
	static String answerDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		idle();
		return message;
	}

	/** Answers the system permission request through the system's own result and returns its request code. */
	static int answerPermissionRequest(Activity screen, boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow)
			shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		idle();
		return request.requestCode;
	}

	/** Runs the start-up chain as a user who allows everything. */
	static void allowAll(MainScreen screen) {
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		answerPermissionRequest(screen, true);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		answerPermissionRequest(screen, true);
		answerPermissionRequest(screen, true);
	}

	/**
	 * Host set-up for sounds: the host's media player is told each sound lasts 500 ms, and each bundled sound
	 * that is loaded is recorded by name, in order.
	 */
	static List<String> recordSounds(Context context) throws IOException {
		List<String> played = new ArrayList<>();
		Map<Long, String> names = new HashMap<>();
		for (String asset : context.getAssets().list(""))
			if (asset.endsWith(".mp3"))
				try (AssetFileDescriptor sound = context.getAssets().openFd(asset)) {
					names.put(sound.getStartOffset(), asset.replace(".mp3", ""));
				}
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(names.get(offset));
			return "asset" + offset;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		return played;
	}

	/**
	 * CamerAlert's state is static and outlives a test on this host: the sound queue and the driving state
	 * start afresh, and the update check opens no screen unless a test asks for it.
	 */
	static void resetCamerAlert() throws ReflectiveOperationException {
		Field queue = CamerAlert.class.getDeclaredField("playQ"), isNewSound = CamerAlert.class.getDeclaredField("isNewSound");
		queue.setAccessible(true);
		isNewSound.setAccessible(true);
		((List<?>) queue.get(null)).clear();
		isNewSound.set(null, true);
		CamerAlert.isPlaying = false;
		CamerAlert.mediaPlayer = null;
		CamerAlert.skipManageCameras = true;
		CamerAlert.mySpeed = 0;
		CamerAlert.isInSpecsZone = CamerAlert.isAveraging = CamerAlert.startAveraging = false;
		CamerAlert.averageLimit = CamerAlert.cameraSpeedLimit = "999";
		CamerAlert.isAppInBackground = false;
	}

	/**
	 * Host set-up: the host runs every test in one JVM, each with a new Application, while androidx.startup
	 * keeps the first Application (and so starts nothing again) and ProcessLifecycleOwner keeps its activity
	 * counts. Both start afresh here, as in a new process; the test then creates the manifest's provider.
	 */
	static void newProcess() throws ReflectiveOperationException {
		Field appInitializer = AppInitializer.class.getDeclaredField("sInstance");
		appInitializer.setAccessible(true);
		appInitializer.set(null, null);
		for (String name : new String[] {"startedCounter", "resumedCounter", "pauseSent", "stopSent"}) {
			Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(ProcessLifecycleOwner.get(), name.endsWith("Sent") ? (Object) true : (Object) 0);
		}
	}

	/** Opens the activity that the parent started for a result, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity parent) {
		ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
		Intent intent = started == null ? shadowOf(parent).peekNextStartedActivity() : started.intent;
		try {
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
	}

	/** Submits a camera from MainScreen's menu: type row, speed row (and the first average type), up to the direction step. */
	static SubmitCameraDirection submitFromMenu(MainScreen screen, int typeRow, int speedRow) {
		shadowOf(screen).clickMenuItem(R.id.submit);
		SubmitCameraType type = next(screen);
		click((ListView) type.findViewById(R.id.submit_camera_type_list), typeRow);
		Activity step = next(type);
		if (step instanceof SubmitCameraSpeed) {
			click((ListView) step.findViewById(R.id.leftSpeedList), speedRow);
			step = next(step);
			if (step instanceof SubmitCameraAverageType) {
				click((ListView) step.findViewById(R.id.averageTypeList), 0);
				step = next(step);
			}
		}
		return (SubmitCameraDirection) step;
	}

	/** Feeds one GPS fix to the host's location manager and lets a second pass. */
	static void fix(Context context, double lat, double lng, float speed, float bearing, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setAccuracy(5);
		location.setTime(time);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Robolectric records startService; the host starts the service here. */
	static ServiceController<LocationUpdates> startService(MainScreen screen) {
		Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
		return Robolectric.buildService(LocationUpdates.class, intent).create().startCommand(0, 1);
	}
}
