/*
 * Inflates the main button layout into this container, binds its nine MainUiButton children and
 * the car-mode image, and, outside the layout editor, gives each button its preference key and
 * starting colour. While attached to a window it is registered on the shared event sink. onEvent
 * turns detection results and road or server system events into button statuses.
 * PREFERENCE_CHANGED events, which MainUiButton dispatches after writing its boolean, are posted
 * to the UI thread and routed to sharedPreferenceChanged, which repaints the matching button or
 * opens a dialog. Touches on the container itself are passed to the display dim manager.
 */
package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.GaugeSelectActivity;
import com.belvemex.aCoDriver.PreferencesActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;

/**
 * This class represents the layout of the main UI and holds all MainUiButtons .
 * The class handles events which might change the look of some of the buttons
 *
 */
public class MainUiButtonView extends RelativeLayout implements IEventHandler , View.OnTouchListener {

    private final String TAG = this.getClass().getSimpleName();
    private MainUiButton carsField;
    private MainUiButton satelliteField;
    private MainUiButton signField;
    private MainUiButton roadField;
    private MainUiButton settingsField;
    private MainUiButton carModeField;
    private ImageView carModeImageView;
    private MainUiButton audioField;
    private MainUiButton cameraField;
    private MainUiButton warningField;
    /**
     * Null while detached. The set*Status helpers below check for null and do nothing in that
     * state.
     */
    private SharedPreferences defaultSharedPreferences;


    public MainUiButtonView(Context context) {
        this(context, null);
    }

    public MainUiButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This runs in the constructor, so the view has no parent yet and the root is null.
        // inflate then returns the unattached layout root, which is added with addView below.
        View view = inflater.inflate(R.layout.main_ui_buttons_layout, (ViewGroup) this.getParent());

        // Read here so the initial set*Status calls in this constructor have preferences.
        // onAttachedToWindow reads them again after a detach has cleared the field.
        defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // initialize status bar fields
        this.carsField = (MainUiButton) view.findViewById(R.id.status_bar_field_cars);
        this.satelliteField = (MainUiButton) view.findViewById(R.id.status_bar_field_satellite);
        this.signField = (MainUiButton) view.findViewById(R.id.status_bar_field_signs);
        this.roadField = (MainUiButton) view.findViewById(R.id.status_bar_field_road);
        this.settingsField = (MainUiButton) view.findViewById(R.id.status_bar_field_settings);
        this.carModeField = (MainUiButton) view.findViewById(R.id.status_bar_field_car_mode);
        this.carModeImageView = (ImageView) view.findViewById(R.id.status_bar_field_car_mode_image);
        this.audioField = (MainUiButton) view.findViewById(R.id.status_bar_field_audio_control);
        this.cameraField = (MainUiButton) view.findViewById(R.id.status_bar_field_camera_control);
        this.warningField = (MainUiButton) view.findViewById(R.id.status_bar_field_warning);


        this.addView(view);

        // Only the debug flag forces the satellite button visible. Otherwise it keeps the
        // visibility the layout gives it.
        if(ACoDriverActivity.DEBUG)
            this.satelliteField.setVisibility(View.VISIBLE);

        // in edit mode (= layout in editor), don't run the initialization code
        if(!isInEditMode()) {
            // initialize cam mode status
            setCameraStatus();
            // initialize vehicle detection mode status
            setCarModeStatus();
            // initialize audio status
            setAudioModeStatus();
            // initialize warning button status
            setWarningStatus();

            // initialize road detection button
            this.roadField.setPreferenceKey(PreferenceKeys.DO_ROAD_DETECTION, PreferenceDefaultValues.DO_ROAD_DETECTION);
            // initialize speed sign detection button
            this.signField.setPreferenceKey(PreferenceKeys.DO_SIGN_DETECTION, PreferenceDefaultValues.DO_SIGN_DETECTION);
            // initialize car detection button
            this.carsField.setPreferenceKey(PreferenceKeys.DO_CAR_DETECTION, PreferenceDefaultValues.DO_CAR_DETECTION);
            //initialize server connection button
            this.satelliteField.setPreferenceKey(PreferenceKeys.DO_SERVER_CONNECTION, true);
            // initialize central settings button
            this.settingsField.setPreferenceKey(PreferenceKeys.SETTINGS);
            // The settings button shows no on/off state, so its colour is fixed to ONLINE.
            // MainUiButton.setStatus only repaints when the status differs from the current one.
            this.settingsField.setStatus(MainUiButton.Status.ONLINE);
            // initialize car mode button
            this.carModeField.setPreferenceKey(PreferenceKeys.CAR_MODE, PreferenceDefaultValues.CAR_MODE);
            // setPreferenceKey loads the stored boolean into the button's preferenceStatus.
            // MainUiButton writes the inverse of that value on a long click, so this must run
            // before the button is used.
            audioField.setPreferenceKey(PreferenceKeys.AUDIO_MODE, PreferenceDefaultValues.AUDIO_MODE);
            cameraField.setPreferenceKey(PreferenceKeys.SAVE_ROAD_IMAGES, PreferenceDefaultValues.SAVE_ROAD_IMAGES);
            // The one-argument form falls back to true when no WARNING value is stored.
            warningField.setPreferenceKey(PreferenceKeys.WARNING);

            // register MainUiButton onTouch events
            setOnTouchListener(this);
        }
    }

    /**
     * Registration is paired with the unregister in onDetachedFromWindow, so events are only
     * handled while the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DataExchanger.eventSink.registerEventHandler(this);
        defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DataExchanger.eventSink.unRegisterEventHandler(this);
        // After a detach, the camera, audio and car-mode status helpers become no-ops until the
        // view is attached again.
        defaultSharedPreferences = null;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Let the Display dim manager process events too
        DataExchanger.displayDimManager.onTouch(v, event);
        // Consumes every touch that reaches the container, after letting the dim manager see it.
        return true;
    }

    @Override
    public boolean onEvent(EventArgs eventArgs) {
        // Uses an exact class match, so subclasses of either event type are rejected here as well.
        if (eventArgs.getClass() != SystemEventArgs.class && eventArgs.getClass() != DetectionEventArgs.class)
            return false;

        if (eventArgs.getClass() == DetectionEventArgs.class) {
            final DetectionEventArgs detectionEventArgs = (DetectionEventArgs) eventArgs;

            // Sign button: ACTIVE when at least one region was detected, ONLINE when detection
            // runs but finds none, OFF when sign detection is switched off.
            if(detectionEventArgs.doSignDetection) {
                if(detectionEventArgs.detectedRegionsCount > 0)
                    this.signField.setStatus(MainUiButton.Status.ACTIVE);
                else
                    this.signField.setStatus(MainUiButton.Status.ONLINE);
            }else {
                if(signField.getStatus()!=MainUiButton.Status.OFF)
                    signField.setStatus(MainUiButton.Status.OFF);
            }

            if(detectionEventArgs.doCarDetection) {
                // A vehicle counts as found only when car.top is above 0. For example, top 0
                // leaves the button ONLINE.
                if(detectionEventArgs.car.top > 0)
                    this.carsField.setStatus(MainUiButton.Status.ACTIVE);
                else
                    this.carsField.setStatus(MainUiButton.Status.ONLINE);
            }else {
                if(carsField.getStatus()!=MainUiButton.Status.OFF)
                    carsField.setStatus(MainUiButton.Status.OFF);
            }

            // The road button is only switched OFF here. Its FAILED, ACTIVE and ONLINE colours
            // come from the system events handled below.
            if(!detectionEventArgs.doRoadDetection) {
                if(roadField.getStatus()!=MainUiButton.Status.OFF)
                    roadField.setStatus(MainUiButton.Status.OFF);
            }
            // Detection events return true. System events fall through to return false at the end.
            return true;
        }
        else if(eventArgs.getClass() == SystemEventArgs.class) {
            final SystemEventArgs systemEventArgs = (SystemEventArgs) eventArgs;

            switch(systemEventArgs.systemEventType) {
                case ROAD_DETECTION_STATE_BAD:
                    this.roadField.setStatus(MainUiButton.Status.FAILED);
                    break;
                case ROAD_DETECTION_STATE_CROSS:
                    this.roadField.setStatus(MainUiButton.Status.ACTIVE);
                    break;
                case ROAD_DETECTION_STATE_GOOD:
                    this.roadField.setStatus(MainUiButton.Status.ONLINE);
                    break;
                case SERVER_CONNECTION_STOPPED:
                    this.satelliteField.setStatus(MainUiButton.Status.OFF);
                    break;
                case SM_NOT_LOGGED_IN:
                case SM_NO_ENCRYPTION:
                case SM_INCOMPATIBLE:
                case SM_CONNECTION_FAILED:
                    this.satelliteField.setStatus(MainUiButton.Status.FAILED);
                    // Show the error message
                    if (systemEventArgs.value != null) {
                        // The toast is posted so it is shown on the view's UI thread, whatever
                        // thread dispatched the event.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainUiButtonView.this.getContext(), systemEventArgs.value.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case SM_LOGGED_IN:
                    this.satelliteField.setStatus(MainUiButton.Status.ONLINE);
                    break;
                case PREFERENCE_CHANGED:
                    // Posted because the handler repaints views and may open a dialog, and this
                    // work has to run on the view's UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast relies on the event value being the preference key string,
                            // which is what MainUiButton.setPreferencesValue passes.
                            sharedPreferenceChanged((String)systemEventArgs.value);
                        }
                    });
                    break;
            }
        }
        return false;
    }

    /**
     * Called, when any shared preference changes
     * @param key The key of the changed preference
     */
    private void sharedPreferenceChanged(String key) {
        // The central settings button offers the choice between settings and gauges
        if(key.equals(PreferenceKeys.SETTINGS)){
            // Only the fact that SETTINGS was written matters here. The stored boolean is never
            // read, so each long click on the settings button opens the dialog.
            showSettingsOrGaugesDialog();
        }
        else if(key.equals(PreferenceKeys.CAR_MODE)) {
            setCarModeStatus();
        }
        else if(key.equals(PreferenceKeys.AUDIO_MODE)) {
            setAudioModeStatus();
        }
        else if(key.equals(PreferenceKeys.SAVE_ROAD_IMAGES)) {
            setCameraStatus();
        }
        else if(key.equals(PreferenceKeys.WARNING)) {
            // Each change of WARNING, in either direction, paints the warning button ACTIVE and
            // tries to add a hazard.
            setWarningStatus();

            // Create a manual hazard sign at the projected position
            LocationEventArgs locationEventArgs = DataExchanger.locationManager.getProjectedPosition();
            // With no projected position, no hazard is created.
            if(locationEventArgs !=null) {
                int speedLimitKmh = DataExchanger.speedManager.getCurrentLimit();
                // The sign value passed is the current limit plus 2000. For example, a limit of 50
                // becomes 2050.
                ConsolidatedDetectionResult hazardSign = new ConsolidatedDetectionResult(null, speedLimitKmh+2000, locationEventArgs.location, locationEventArgs.easting, locationEventArgs.northing, locationEventArgs.boxid, ConsolidatedDetectionResult.SignStatus.MANUAL, System.currentTimeMillis());
                DataExchanger.AddHazard(hazardSign);
            }
        }
    }

    private void setAudioModeStatus() {
        if(defaultSharedPreferences!=null) {
            // When AUDIO_MODE is true the button is painted ONLINE, and when it is false the
            // button is painted OFF.
            boolean isAudio = defaultSharedPreferences.getBoolean(PreferenceKeys.AUDIO_MODE, PreferenceDefaultValues.AUDIO_MODE);
            this.audioField.setStatus(isAudio ? MainUiButton.Status.ONLINE : MainUiButton.Status.OFF);
        }
    }

    private void setCameraStatus() {
        if(defaultSharedPreferences!=null) {
            // Same mapping as the audio button, using SAVE_ROAD_IMAGES.
            boolean isCam = defaultSharedPreferences.getBoolean(PreferenceKeys.SAVE_ROAD_IMAGES, PreferenceDefaultValues.SAVE_ROAD_IMAGES);
            this.cameraField.setStatus(isCam ? MainUiButton.Status.ONLINE : MainUiButton.Status.OFF);
        }
    }

    private void setWarningStatus() {
        // Always ACTIVE, whatever WARNING holds. No preferences are needed, so there is no null
        // check.
        this.warningField.setStatus(MainUiButton.Status.ACTIVE);
    }

    private void setCarModeStatus() {
        if(defaultSharedPreferences!=null) {
            boolean isCar = defaultSharedPreferences.getBoolean(PreferenceKeys.CAR_MODE, PreferenceDefaultValues.CAR_MODE);
            // The image shows car or truck, but the button itself stays ONLINE in both modes.
            this.carModeImageView.setImageResource(isCar ? R.drawable.car : R.drawable.truck);
            this.carModeField.setStatus(MainUiButton.Status.ONLINE);
        }
    }

    /**
     * Starts the dialog for selecting main UI button preferences like bottom gauges
     * and buttons
     */
    private void showSettingsOrGaugesDialog() {

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button opens PreferencesActivity. Any other result, including a
                // dismissal code, opens GaugeSelectActivity.
                if(which == DialogInterface.BUTTON_NEGATIVE)
                    MainUiButtonView.this.getContext().startActivity(new Intent(MainUiButtonView.this.getContext(), PreferencesActivity.class));
                else
                    MainUiButtonView.this.getContext().startActivity(new Intent(MainUiButtonView.this.getContext(), GaugeSelectActivity.class));
            }
        };

        ((ACoDriverActivity)this.getContext()).dialogHelper.ShowDialog(getContext().getString(R.string.settings),
                getContext().getString(R.string.settings_or_gauges),
                false,
                getContext().getString(R.string.gauges),
                getContext().getString(R.string.settings),
                callback,
                null,
                false,
                true,
                R.drawable.symbol_help
        );

        // MainUiButton paints itself DISABLED when a long click is released. Resetting the status
        // here restores the settings button's colour once the dialog has been requested.
        settingsField.setStatus(MainUiButton.Status.ONLINE);

    }
}
