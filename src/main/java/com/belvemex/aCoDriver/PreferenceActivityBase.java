package com.belvemex.aCoDriver;

import android.preference.PreferenceActivity;

/**
 * Base of the app's preference screens.
 */
public abstract class PreferenceActivityBase extends PreferenceActivity {
}
