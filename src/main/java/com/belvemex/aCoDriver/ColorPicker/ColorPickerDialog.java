/*
 * Lets the user compose an ARGB colour. The constructor seeds four seek bars, each from 0 to 255,
 * with the alpha, red, green and blue parts of the start colour, and shows that colour in a
 * preview strip. Any slider change rebuilds color from all four bars and repaints the preview;
 * getColor returns that last value.
 */
package com.belvemex.aCoDriver.ColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog choosing a colour with one slider per channel (alpha, red, green, blue) over a preview
 * of the colour.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private final View preview;
	/**
	 * Index 0 is alpha, then red, green and blue, matching the argument order of Color.argb.
	 */
	private final SeekBar[] channels = new SeekBar[4];
	private int color;

	public ColorPickerDialog(Context context, int color) {
		super(context);
		this.color = color;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(color);
		// A preview strip 100 pixels high across the full width.
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress(values[i]);
			channels[i].setOnSeekBarChangeListener(this);
			layout.addView(channels[i]);
		}
		setView(layout);
	}

	/**
	 * Without the alpha slider the chosen colour is opaque.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		channels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		// Setting 255 fires onProgressChanged when the bar was lower, so color turns opaque at
		// once: 0x80FF0000 becomes 0xFFFF0000.
		if (!visible)
			channels[0].setProgress(255);
	}

	public int getColor() {
		return color;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Built from all four bars rather than only the moved one, and also for changes made in
		// code.
		color = Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
		preview.setBackgroundColor(color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
