package com.belvemex.aCoDriver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric (see README): resumes ACoDriverActivity with the host's camera
 * and preview surface, lets it run for a few seconds and saves a screenshot of the main screen to
 * target/screenshot.png. -DserverUrl=... points the app at a server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		// Stored before the activity starts, so the app finds the server address among its
		// preferences from its first run.
		String serverUrl = System.getProperty("serverUrl");
		if (serverUrl != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverUrl", serverUrl).commit();

		// The manifest holds the main screen in landscape, as a device mounted in a car shows it.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		ACoDriverActivity activity = AppHost.start();
		// 50 rounds of 100 ms, about 5 s. The real sleep lets the app's own threads work, and
		// SystemClock.sleep moves Robolectric's clock by the same amount.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			SystemClock.sleep(100);
			AppHost.idle();
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		AppHost.controller.pause().stop().destroy();
	}
}
