package com.alvanex.cameralert;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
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
		// What Android does when the process starts: it creates the manifest's content provider
		Robolectric.buildContentProvider(InitializationProvider.class).create();
		MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		User.allowAll(screen);
		User.startService(screen);
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		List<String> route = Files.readAllLines(Paths.get(System.getProperty("route", "stubs/route.csv")));
		route.removeIf(line -> line.startsWith("#") || line.isBlank());
		// First the user marks two cameras along the route through the app's own submit screens
		for (int[] mark : new int[][] {{route.size() / 3, 0}, {route.size() * 4 / 5, 2}}) {
			fix(screen, route.get(mark[0]));
			SubmitCameraDirection direction = User.submitFromMenu(screen, mark[1], 2);
			User.click(direction.getListView(), 2);
			direction.b_submit.performClick();
			System.out.println("camera submitted at " + route.get(mark[0]));
		}
		ListView list = (ListView) screen.findViewById(R.id.cameralist);
		for (int fix = 0; fix < route.size(); fix++) {
			String line = route.get(fix);
			fix(screen, line);
			System.out.println("fix " + (fix + 1) + " " + line + "  speed " + text(screen, R.id.speed)
					+ "  " + (screen.findViewById(R.id.avgtext).getVisibility() == View.VISIBLE ? text(screen, R.id.avgtext) : ""));
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("   " + ((TextView) row.findViewById(R.id.cameraDescription)).getText() + " | "
						+ ((TextView) row.findViewById(R.id.cameraDetails)).getText());
			}
			if (fix == route.size() / 3 - 3)
				picture(screen);
		}
	}

	/** Writes the main screen, as it stands, to target/mainscreen.png. */
	static void picture(MainScreen screen) throws IOException {
		View decor = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/mainscreen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to target/mainscreen.png");
	}

	/** Feeds one route line: lat,lng,speed,bearing. */
	static void fix(MainScreen screen, String line) {
		String[] f = line.split(",");
		User.fix(screen, Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]),
				System.currentTimeMillis());
	}

	static String text(MainScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
