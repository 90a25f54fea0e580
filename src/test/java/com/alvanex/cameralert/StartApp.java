package com.alvanex.cameralert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/**
 * The start command (README): MainScreen on the Robolectric host, permissions allowed, then each fix of a
 * route file (-Droute=..., default stubs/route.csv) fed to the GPS provider; prints the main screen after
 * each fix and writes target/mainscreen.png. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void drive() throws Exception {
		System.setErr(new PrintStream(OutputStream.nullOutputStream())); // the host's broadcast log
		StandInServer.start();
		MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		User.allowAll(screen);
		User.startService(screen);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		ListView list = (ListView) screen.findViewById(R.id.cameralist);
		int fix = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("route", "stubs/route.csv")))) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] f = line.split(",");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(f[0]));
			location.setLongitude(Double.parseDouble(f[1]));
			location.setSpeed(Float.parseFloat(f[2]));
			location.setBearing(Float.parseFloat(f[3]));
			location.setAccuracy(5);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(location);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			System.out.println("fix " + ++fix + " " + f[0] + "," + f[1] + "  speed " + text(screen, R.id.speed)
					+ "  " + (screen.findViewById(R.id.avgtext).getVisibility() == View.VISIBLE ? text(screen, R.id.avgtext) : ""));
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("   " + ((TextView) row.findViewById(R.id.cameraDescription)).getText() + " | "
						+ ((TextView) row.findViewById(R.id.cameraDetails)).getText());
			}
		}
		View decor = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/mainscreen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to target/mainscreen.png");
	}

	static String text(MainScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
