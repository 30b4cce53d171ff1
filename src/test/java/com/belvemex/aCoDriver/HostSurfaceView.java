package com.belvemex.aCoDriver;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of the preview: Robolectric's SurfaceView holder has no Surface, so the camera
 * would never start its preview. This holder hands out an (empty) Surface.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

	/**
	 * Robolectric's holder hands out no Surface, so the camera would never start its preview. The
	 * one holder, with its single Surface, serves both getHolder() and getFakeSurfaceHolder(), so
	 * emitSurfaceChanged reaches the callback the app added.
	 */
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface();

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
