package com.belvemex.aCoDriver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the host's part around ACoDriverActivity: a camera with a 1280x720 preview size, and a
 * preview surface that reports its own laid-out size once the activity has resumed, as a device does.
 */
public class AppHost {

	public static ActivityController<ACoDriverActivity> controller;

	public static ACoDriverActivity start() {
		// 1280x720 is added to the camera's supported sizes before launch, and the camera is
		// released so the app can open it.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(1280, 720);
		camera.setParameters(parameters);
		camera.release();
		return launch();
	}

	/** Builds, starts and resumes the activity with the camera the host has. */
	public static ACoDriverActivity launch() {
		// setup() creates, starts and resumes the activity.
		controller = Robolectric.buildActivity(ACoDriverActivity.class).setup();
		ACoDriverActivity activity = controller.get();
		SurfaceView surfaceView = activity.findViewById(R.id.cameraSurface);
		((HostSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
		idle();
		return activity;
	}

	public static void idle() {
		// This runs all work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
