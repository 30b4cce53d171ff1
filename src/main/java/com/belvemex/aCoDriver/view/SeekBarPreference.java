/*
 * Stores an int preference edited on a seek bar. The constructor reads android:max, and
 * onSetInitialValue loads or persists the value. onCreateView adds a column with the value text
 * above a bar seeded from that value. User drags that a change listener accepts are stored,
 * persisted and shown.
 */
package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int preference shown on a seek bar from 0 to android:max, with its value beside it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Namespace for reading the android:max attribute from the preference's XML.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Shown instead of the number when the bar is at its maximum, if set.
	 */
	public String maxValueCharacter;

	private final int max;
	private int value;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once at construction; 100 when the XML gives no android:max.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Relies on the base view being a LinearLayout. The new column gets width 0 and weight 1,
		// so it fills the space left beside the title.
		LinearLayout layout = (LinearLayout) super.onCreateView(parent);
		valueText = new TextView(getContext());
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(this);
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(valueText);
		column.addView(seekBar);
		layout.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		showValue();
		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default value as an int, or 0 when it is missing.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted int is used, falling back to the current field (0 before
		// anything is set). Otherwise the default is taken and written at once.
		value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restoreValue)
			persistInt(value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code are ignored, and a listener returning false from callChangeListener
		// keeps the stored value.
		if (fromUser && callChangeListener(progress)) {
			value = progress;
			persistInt(value);
			showValue();
		}
	}

	private void showValue() {
		// valueText is null until the view is created. With max 100, a value of 100 shows
		// maxValueCharacter when it is set, while 99 shows as 99.
		if (valueText != null)
			valueText.setText(value >= max && maxValueCharacter != null ? maxValueCharacter : Integer.toString(value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
