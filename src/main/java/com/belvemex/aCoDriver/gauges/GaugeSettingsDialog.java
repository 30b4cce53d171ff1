/*
 * A dialog that edits how one gauge looks (text colour, background colour, gradient and text size)
 * and applies each change to the gauge at once as a live preview. The constructor first records
 * the four current values. OK then just closes the dialog and keeps the changes, while Cancel
 * writes the recorded values back. The colour buttons open a picker with an alpha slider, and its
 * OK writes the chosen colour to the property that TextType selects.
 */
package com.belvemex.aCoDriver.gauges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.belvemex.aCoDriver.ColorPicker.ColorPickerDialog;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Assert;

public class GaugeSettingsDialog extends AlertDialog {

	protected int selectedColor;
	private Button backgroundButton;
	private Button textButton;

	private final Gauge gauge;

	/**
	 * These four values are recorded before any control can change the gauge; Cancel restores
	 * them.
	 */
	private Gauge.TextSize previousTextSize;
	private int previousTextColor;
	private int previousBackgroundColor;
	private boolean previousHasGradient;

	private Context context;

	private Button okButton;

	private Button cancelButton;

	/**
	 * Tells the shared picker callback which of the gauge's two colours to set.
	 */
	private enum TextType {
		TextColor, BackgroundColor
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public GaugeSettingsDialog(Context context) {
		// Delegates with a null gauge; the main constructor reads from its gauge right away.
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param gauge
	 */
	public GaugeSettingsDialog(Context context, final Gauge gauge) {
		super(context);

		this.gauge = gauge;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.gauge_settings, null);
		// The inflated layout is set as the dialog's content before its views are looked up and
		// wired.
		this.setView(layout);

		this.context = context;

		this.setTitle(context.getString(R.string.gauge_text_gauge_settings));

		backgroundButton = (Button) layout
				.findViewById(R.id.gauge_settings_button_background_color);

		textButton = (Button) layout
				.findViewById(R.id.gauge_settings_button_text_color);

		okButton = (Button) layout
				.findViewById(R.id.gauge_settings_button_ok);

		cancelButton = (Button) layout
				.findViewById(R.id.gauge_settings_button_cancel);

		CheckBox checkBoxGradient = (CheckBox) layout
				.findViewById(R.id.gauge_settings_checkbox_gradient);

		// Check that all views were found
		Assert.assertNotNull(this.backgroundButton);
		Assert.assertNotNull(this.textButton);
		Assert.assertNotNull(this.okButton);
		Assert.assertNotNull(this.cancelButton);
		Assert.assertNotNull(checkBoxGradient);

		// Store current settings
		this.previousTextSize = gauge.textSize;
		this.previousTextColor = gauge.GetTextColor();
		this.previousBackgroundColor = gauge.GetBackgroundColor();
		this.previousHasGradient = gauge.GetHasGradient();

		// The box is set before its listener is attached, so this initial state is not written
		// back to the gauge.
		checkBoxGradient.setChecked(this.gauge.GetHasGradient());
		checkBoxGradient
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						GaugeSettingsDialog.this.gauge.SetHasGradient(isChecked);
					}
				});

		// Text size
		Spinner spinner = (Spinner) layout.findViewById(R.id.gauge_size_spinner);
		// The spinner position is the TextSize ordinal, which assumes the spinner entries are in
		// the same order as Gauge.TextSize values; position 0 is the first value.
		spinner.setSelection(gauge.GetTextSize().ordinal());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				gauge.SetTextSize(Gauge.TextSize.values()[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		this.backgroundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the gauge's current colour, which may already be an unsaved
				// preview from this dialog.
				startColorDialog(gauge.GetBackgroundColor(),
						TextType.BackgroundColor);
			}
		});

		this.textButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startColorDialog(gauge.GetTextColor(), TextType.TextColor);
			}
		});

		this.okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Every change has already been applied to the gauge, so OK only needs to close
				// the dialog.
				GaugeSettingsDialog.this.dismiss();
			}
		});

		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Restore old settings
				GaugeSettingsDialog.this.gauge
						.SetTextColor(GaugeSettingsDialog.this.previousTextColor);
				GaugeSettingsDialog.this.gauge
						.SetBackgroundColor(GaugeSettingsDialog.this.previousBackgroundColor);
				GaugeSettingsDialog.this.gauge
						.SetTextSize(GaugeSettingsDialog.this.previousTextSize);

				GaugeSettingsDialog.this.gauge
						.SetHasGradient(GaugeSettingsDialog.this.previousHasGradient);

				GaugeSettingsDialog.this.dismiss();
			}
		});

	}

	/**
	 * The picker is separate from this dialog; closing this dialog does not undo a colour already
	 * applied from the picker.
	 */
	private void startColorDialog(int color, final TextType type) {
		final ColorPickerDialog d = new ColorPickerDialog(context, color);
		d.setAlphaSliderVisible(true);
		d.setButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				switch (type) {
				case TextColor:
					// The colour is read when OK is clicked, so it is the final value chosen in
					// the picker.
					gauge.SetTextColor(d.getColor());
					break;
				case BackgroundColor:
					gauge.SetBackgroundColor(d.getColor());
					break;
				}

			}
		});
		// Cancel in the picker does nothing, so the gauge keeps its previous colour.
		d.setButton2("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {

			}
		});
		d.show();
	}

}
