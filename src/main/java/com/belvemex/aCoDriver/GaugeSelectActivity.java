/*
 * Lets the user tick which gauges are shown, stored in default shared preferences as enum names
 * joined by '#'. onCreate reads that string, then fills gaugeChoice and the adapter's label list
 * together, so row i always stands for gaugeChoice.get(i). It then ticks the rows whose type was
 * stored. onPause walks the rows in that same order and writes the ticked types back, so the order
 * of the stored names follows the row order.
 */
package com.belvemex.aCoDriver;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.gauges.GaugeType;

import java.util.ArrayList;
import java.util.List;

public class GaugeSelectActivity extends ListActivity {

	private List<GaugeType> gaugeChoice;
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gaugeChoice = new ArrayList<GaugeType>();
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// read settings for currently displayed gauges
		List<GaugeType> selectedGauges = new ArrayList<GaugeType>();
		String strType = settings.getString(GaugeManager.DISPLAYED_GAUGES, "");
		// An empty setting splits to a single empty piece, and the break stops there, so nothing
		// is preselected; a name that is not a GaugeType constant makes valueOf throw.
		for (String strGauge : strType.split("#")) {
			if (strGauge.length() == 0)
				break;
			selectedGauges.add(GaugeType.valueOf(strGauge));
		}

		// add all possible gauges
		List<String> displayedGaugeValues = new ArrayList<String>();
		// In debug every enum constant gets a row; otherwise only the seven listed types appear,
		// in this fixed order.
		if (ACoDriverActivity.DEBUG) {
			// Add all gauge types for debug purposes
			GaugeType[] types = GaugeType.values();
			for (GaugeType gaugeType : types) {
				displayedGaugeValues.add(getStringResourceByName(gaugeType
						.toString()));
				gaugeChoice.add(gaugeType);
			}
		} else {
			addGaugeToSelection(GaugeType.Accuracy, displayedGaugeValues);
			addGaugeToSelection(GaugeType.Altitude, displayedGaugeValues);
			addGaugeToSelection(GaugeType.Bearing, displayedGaugeValues);
			addGaugeToSelection(GaugeType.BatteryTemperature,
					displayedGaugeValues);
			addGaugeToSelection(GaugeType.FPS, displayedGaugeValues);
			addGaugeToSelection(GaugeType.Location, displayedGaugeValues);
			addGaugeToSelection(GaugeType.Speed, displayedGaugeValues);
		}

		// setup list view to display all these fields
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				displayedGaugeValues);
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		// set items checked
		for (int i = 0; i < gaugeChoice.size(); i++) {
			lv.setItemChecked(i, selectedGauges.contains(gaugeChoice.get(i)));
		}

	}

	private void addGaugeToSelection(GaugeType gaugeType,
			List<String> displayedGaugeValues) {
		gaugeChoice.add(gaugeType);
		displayedGaugeValues.add(getStringResourceByName(gaugeType.toString()));
	}

	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		// getIdentifier returns 0 when no string resource has this name, and then the raw enum
		// name is shown as the label.
		int resId = getResources().getIdentifier(aString, "string", packageName);
		if (resId != 0) {
			return getString(resId);
		} else {
			return aString;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// write settings
		SharedPreferences.Editor editor = settings.edit();
		SparseBooleanArray checkedItems = getListView()
				.getCheckedItemPositions();
		String checkedGauge = "";
		// Positions never checked read as false; with Accuracy and Bearing checked the result is
		// "Accuracy#Bearing", because '#' is only put between names.
		for (int i = 0; i < gaugeChoice.size(); i++)
			if (checkedItems.get(i)) {
				checkedGauge = checkedGauge
						+ ((checkedGauge.length() == 0) ? "" : "#")
						+ gaugeChoice.get(i).toString();
			}
		editor.putString(GaugeManager.DISPLAYED_GAUGES, checkedGauge);
		editor.commit();
	}

}
