/*
 * Loads the preference screen and fills the camera preview size and max FPS lists from what the
 * device camera reports. The camera is opened only to read its supported preview sizes and FPS
 * ranges, and is released in finally. Any exception, including a null from Camera.open, leaves
 * both lists empty, which disables the matching preferences. FPS choices are the distinct minimum
 * rates of the ranges, and an initial value is picked from the saved setting or the configured
 * default.
 */
package com.belvemex.aCoDriver;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.view.SeekBarPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreferencesActivity extends PreferenceActivityBase {
	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencescreen);
		setContentView(R.layout.preferences_addon);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		@SuppressWarnings("deprecation")
		ListPreference cameraPreviewSize = (ListPreference) findPreference(PreferenceKeys.CAMERA_PREVIEW_SIZE);
		ListPreference maxFPS = (ListPreference) findPreference(PreferenceKeys.MAX_FPS);
		SeekBarPreference speedWarnTime = (SeekBarPreference) findPreference(PreferenceKeys.SPEED_WARN_TIME);

		// The seek bar shows this infinity sign in place of its maximum value.
		speedWarnTime.maxValueCharacter = "\u221E"; // [INFINITY] symbol

		@SuppressWarnings("deprecation")
		// setup available camera preview size list
		List<Camera.Size> sizes = new ArrayList<Camera.Size>();
		List<int[]> fpsRanges = new ArrayList<int[]>();
		Camera camera = null;
		try {
			camera = Camera.open();
			Camera.Parameters cParams = camera.getParameters();
			sizes = cParams.getSupportedPreviewSizes();
			fpsRanges = cParams.getSupportedPreviewFpsRange();
		} catch (Exception ex) {
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
		if ((sizes == null) || (sizes.size() <= 0)) {
			cameraPreviewSize.setEnabled(false);
		} else {
			// get available resolutions from user's camera
			String entries[] = new String[sizes.size() + 1];
			// Entries and stored values are the same strings, "Auto" followed by sizes such as
			// "640x480", so the saved preference is the label itself.
			entries[0] = "Auto";
			for (int i = 0; i < sizes.size(); i++)
				entries[i + 1] = String.format("%d%s%d", sizes.get(i).width,
						"x", sizes.get(i).height);
			// rename activity list items
			cameraPreviewSize.setEntries(entries);
			// rename activity list item values
			cameraPreviewSize.setEntryValues(entries); // preference values
														// equal entries
		}

		if ((fpsRanges == null) || (fpsRanges.size() <= 0)) {
			maxFPS.setEnabled(false);
		} else {
			List<CharSequence> availableFPSEntries = new ArrayList<CharSequence>();
			List<CharSequence> availableFPSValues = new ArrayList<CharSequence>();
			boolean savedFPSFound = false;
			String savedFPS = "";
			for (int i = 0; i < fpsRanges.size(); i++) {
				// The Camera API reports FPS ranges scaled by 1000, and integer division
				// truncates, e.g. {7500, 30000} gives min 7 and max 30.
				int min = fpsRanges.get(i)[0] / 1000;
				int max = fpsRanges.get(i)[1] / 1000;
				String entry = String.format(Locale.US,
						"(Min) %d  (Max) %d", min, max);
				String value = String.format(Locale.US,
						"%d", min);
				// Ranges that share a minimum keep only the first one's label, since the value is
				// the minimum alone.
				if (!availableFPSValues.contains(value)) {
					if (!savedFPSFound) {
						// With no saved setting, the first minimum at or above the default is
						// chosen: for a default of 15 and minimums 7, 15, 30 this picks "15". A
						// saved value is taken as is, even if it is not in the list.
						if (!settings.contains(PreferenceKeys.MAX_FPS)) {
							// find 15 fps setting (or first following values if
							// not given)
							int fpsDefaultValue = Integer.parseInt(PreferenceDefaultValues.MAX_FPS);
							if (min >= fpsDefaultValue) {
								savedFPSFound = true;
								savedFPS = value;
							}
						} else {
							savedFPSFound = true;
							savedFPS = settings.getString(PreferenceKeys.MAX_FPS, "");
						}
					}
					availableFPSValues.add(value);
					availableFPSEntries.add(entry);
				}
			}
			// set these available FPS values to the list
			maxFPS.setEntries(availableFPSEntries
					.toArray(new CharSequence[availableFPSEntries.size()]));
			maxFPS.setEntryValues(availableFPSValues
					.toArray(new CharSequence[availableFPSValues.size()]));
			// fall back to the first available value if none was selected
			if (savedFPS.length() == 0) {
				savedFPS = (String) availableFPSValues.get(0);
			}
			maxFPS.setValue(savedFPS);
		}

	}
}
