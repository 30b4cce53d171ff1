/*
 * Starts the main screen once and checks that its sign and button views exist and that
 * DataExchanger's markings view and its gauge, database and feature managers are set. It also
 * checks that the camera is previewing, then pauses the screen and expects the camera to be
 * released before it stops and destroys the activity.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.belvemex.aCoDriver.data.DataExchanger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void resumesWithEveryPartStartedAndPauseStopsThem() throws Exception {
		ACoDriverActivity activity = AppHost.start();

		assertNotNull(activity.findViewById(R.id.signView));
		assertNotNull(activity.findViewById(R.id.mainUiButtonView));
		assertNotNull(DataExchanger.markingsView);
		assertNotNull(DataExchanger.gaugeManager);
		assertNotNull(DataExchanger.databaseManager);
		assertNotNull(DataExchanger.featureManager);

		// The Camera sits in a private field named camera on the cameraManager, so it is read by
		// reflection to get the Robolectric shadow that reports preview and release state.
		Camera camera = (Camera) org.robolectric.util.ReflectionHelpers.getField(DataExchanger.cameraManager, "camera");
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());

		// Pause alone must release the camera; stop and destroy only finish the lifecycle.
		AppHost.controller.pause();
		assertTrue(shadowCamera.isReleased());
		AppHost.controller.stop().destroy();
	}
}
