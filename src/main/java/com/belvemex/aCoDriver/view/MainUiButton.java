package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.SoundManager;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Status button bound to one boolean shared preference. A touch shorter than LONG_PRESSED_MS only
 * shows a hint, except for the audio and camera buttons, where it flips the preference on a timer.
 * A longer touch flips it for good.
 */
public class MainUiButton extends LinearLayout implements View.OnTouchListener {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Press length in ms that splits a short click from a long one, measured from ACTION_DOWN to
	 * ACTION_UP with the uptime clock.
	 */
	private static final int LONG_PRESSED_MS = 500;
	/**
	 * Empty until setPreferenceKey is called.
	 */
	private String preferenceKey = "";
	private boolean preferenceStatus = false;
	private boolean isDown = false;
	private long timeDownClick = 0;
	/**
	 * Starts as OFF. The constructor paints this with the unpressed background.
	 */
	private Status status = Status.OFF;
    private SharedPreferences defaultSharedPreferences;

    /**
     * Non-null only while a timed short-click toggle is pending. tryResetTimer and tryShowWarning
     * use null as the "nothing pending" signal.
     */
    private Timer shortClickTimer;


    enum Status	{ONLINE, ACTIVE, FAILED, OFF, DISABLED, NIGHT};

	public MainUiButton(Context context) {
		this(context, null);
	}

	public MainUiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		// Runs before defaultSharedPreferences is set. That is fine because setStatus never reads
		// preferences.
		setStatus(status, false);
        defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getContext());
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        defaultSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending timed toggle so its task cannot fire after detach. Cancelling also
        // flips the preference back, so it must run while the preferences object is still set.
        tryResetTimer();
        defaultSharedPreferences = null;
    }

    @Override
	public boolean onTouch(final View v, MotionEvent event) {

		// A DISABLED button ignores every touch, including the dim manager forwarding. Only a
		// later setStatus call can re-enable it.
		if(!this.status.equals(Status.DISABLED)) {
			Log.d(TAG, String.format("OnTouchEvent %d", event.getActionMasked()));
			// Let the Display dim manager process events too
			DataExchanger.displayDimManager.onTouch(v, event);

			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// User touched the main UI button. Paint it darker
				setStatus(this.status, true);
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				// While isDown is true, repaints that are not pressed ones are skipped, so status
				// events cannot overwrite the darker pressed look.
				this.isDown = true;
				// uptimeMillis does not jump when the wall clock is changed, so the press length
				// stays reliable.
				this.timeDownClick = SystemClock.uptimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				// User has stopped touching.
				this.isDown = false;
				setStatus(this.status, false);

				// Road and car detection are not available with the main feature set
				if((this.preferenceKey.equals(PreferenceKeys.DO_ROAD_DETECTION) || this.preferenceKey.equals(PreferenceKeys.DO_CAR_DETECTION)) &&
                        DataExchanger.featureManager.getFeatures() == FeatureManager.FeatureType.MAIN) {
					// User has tried to switch on/off a pro feature on basic version.
					showToastOrOptions(R.string.main_ui_button_upgrade_to_pro);
					// Leaves the switch before the toggle, so the preference stays unchanged.
					break;
				}

				// Sign detection is not available with the extended feature set
				if(this.preferenceKey.equals(PreferenceKeys.DO_SIGN_DETECTION) &&
						DataExchanger.featureManager.getFeatures() == FeatureManager.FeatureType.EXTENDED) {
					// User has tried to switch on/off sign detection without the basic features.
					showToastOrOptions(R.string.you_need_the_basic_features_to_enable_speed_sign_detection);
					break;
				}

				// User has stopped touching
				// long click => switch
				// short button click = toggle
				if (SystemClock.uptimeMillis() - this.timeDownClick < LONG_PRESSED_MS) {
					//Show toast (except for audio and cam mode)
					if( !this.preferenceKey.equals(PreferenceKeys.AUDIO_MODE) && !this.preferenceKey.equals(PreferenceKeys.SAVE_ROAD_IMAGES)) {
						// Plain short clicks never toggle. They only explain that a long press is
						// needed.
						if(this.preferenceKey.equals(PreferenceKeys.WARNING)) {
							Toast.makeText(this.getContext(), this.getContext().getResources().getString(R.string.main_ui_button_hazard_short_click), Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(this.getContext(), this.getContext().getResources().getString(R.string.main_ui_button_keep_pressed), Toast.LENGTH_LONG).show();
						}
						// Ends the gesture here, so the status stays as it is and no preference is
						// written.
						break;
					}else {
					    // A second short click while a toggle is pending ends it early.
					    // tryResetTimer writes the flipped value back, undoing the first toggle.
					    if(shortClickTimer!=null){
					        // second short click: cancel the pending auto reset
                            tryResetTimer();
                            break;
                        }
                        else{
                            // Minutes read from the AUTO_RESET int preference. A stored non-int value
                            // makes getInt throw.
                            int autoResetTimeMinutes = defaultSharedPreferences.getInt(PreferenceKeys.AUTO_RESET, PreferenceDefaultValues.AUTO_RESET);
                            // Turns minutes into ms, e.g. 5 * 1000 * 60 = 300000 ms. A negative
                            // stored value makes Timer.schedule throw.
                            int autoResetTime = autoResetTimeMinutes * 1000 * 60;

                            // user has started clicking
                            shortClickTimer = new Timer();
                            // Runs on the Timer thread, not the UI thread. The restore and the
                            // warning dialog it triggers therefore start off the main thread.
                            shortClickTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // automatically reset the button when time expired
                                    tryResetTimer();
                                    // Called after the timer is cleared, so the save-images
                                    // warning can show once the timed toggle reverts to on.
                                    tryShowWarning();
                                }
                            }, autoResetTime);

                            // show status message
                            ((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format(getContext().getString(R.string.short_click_message), autoResetTimeMinutes));
                        }
					}
				}
				else{
				    // A long press overrides any pending timed toggle. The timer is reset (which
				    // flips the value back) before the permanent flip below.
				    tryResetTimer();
                }

				// Blocks further touches until a status event from elsewhere sets a new status.
				setStatus(Status.DISABLED, false);

				//Play sound
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				DataExchanger.soundManager.playSound(SoundManager.SOUND_CONFIRM);

				//Let the ui now change according to the new value
				setPreferencesValue(this.preferenceKey, !this.preferenceStatus);

				//Information dialogs for long click events
				if(this.preferenceKey.equals(PreferenceKeys.CAR_MODE)) {
					//If source is the car mode button display a toast for the current vehicle mode
					((ACoDriverActivity)getContext()).dialogHelper.showToast(this.preferenceStatus ? getContext().getString(R.string.main_ui_button_car_mode) : getContext().getString(R.string.main_ui_button_truck_mode));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.DO_CAR_DETECTION)) {
					//If source is the vehicle detection button display a toast for its current state
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_vehicle_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.DO_SIGN_DETECTION)) {
					//If source is the sign detection button display a toast for its current state
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_sign_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.DO_ROAD_DETECTION)) {
					//If source is the road detection button display a toast for its current state
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_road_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.DO_SERVER_CONNECTION)) {
					//If source is the use server button display a toast for its current state
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_server_connection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.AUDIO_MODE)) {
					//If source is the audio control button display a toast for its current state
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_audio_mode), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.SAVE_ROAD_IMAGES)) {
					//If source is the camera button display a toast for its current state
                    tryShowWarning();
					((ACoDriverActivity)getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_camera_mode), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
				}
				else if(this.preferenceKey.equals(PreferenceKeys.WARNING)) {
					((ACoDriverActivity)getContext()).dialogHelper.showToast(getContext().getString(R.string.main_ui_button_warning));
				}

				break;
			default:
				break;
			}
		}
		return true;
	}

    private void tryShowWarning(){
        // Shown only when saving images is on and no timed toggle is pending. A short click that
        // turns it on therefore stays quiet until the timer ends.
        if(preferenceKey.equals(PreferenceKeys.SAVE_ROAD_IMAGES) && preferenceStatus && shortClickTimer==null) {
            ((ACoDriverActivity)getContext()).dialogHelper.ShowOkDialog(getContext().getString(R.string.warning), getContext().getString(R.string.save_images_warning), false, null, R.drawable.symbol_exclamation);
        }
    }

    /**
     * Cancels the pending timed toggle and flips the preference back. It does nothing when no
     * timer is pending, so calling it twice is harmless.
     */
    private void tryResetTimer(){
        if(shortClickTimer!=null) {
            shortClickTimer.cancel();
            shortClickTimer = null;
            // Reverses the flip made when the timer was started. It writes the preference and
            // dispatches PREFERENCE_CHANGED on the calling thread.
            setPreferencesValue(this.preferenceKey, !this.preferenceStatus);
        }
    }

	private void showToastOrOptions(int stringResourceId) {
		// User has tried to switch on/off a feature which is only available in the pro version

		if(SystemClock.uptimeMillis() - this.timeDownClick < LONG_PRESSED_MS) {
			// short button click => alert user
			Toast.makeText(this.getContext(), stringResourceId, Toast.LENGTH_LONG).show();
		}
		else {
			// long button click => show purchase options
			DataExchanger.featureManager.showPurchaseOptionUserClick();
		}
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		// Repaints only when the status actually changes. Use the private overload to force a
		// repaint, as the touch handling does.
		if(!status.equals(this.status))
			setStatus(status, false);
	}

	private void setStatus(Status status, boolean paintDown) {
		this.status = status;
		// Pressed repaints always go through. Normal ones wait until the finger lifts, and
		// ACTION_UP repaints the latest status then.
		if(paintDown || !isDown) {
			final boolean finalPaintDown = paintDown;
			final Status finalStatus = status;
			// Posted so the background change runs on the UI thread, because callers can be on
			// event or timer threads.
			post(new Runnable() {

				@Override
				public void run() {
					if(finalPaintDown) {
						switch(finalStatus) {
						case ONLINE:
							setBackgroundResource(R.drawable.status_field_background_green);
							Log.d(TAG, "1. ONLINE");
							break;
						case ACTIVE:
							setBackgroundResource(R.drawable.status_field_background_yellow);
							Log.d(TAG, "1. ACTIVE");
							break;
						case FAILED:
							setBackgroundResource(R.drawable.status_field_background_red);
							Log.d(TAG, "1. FAILED");
							break;
						case OFF:
							setBackgroundResource(R.drawable.status_field_background_grey);
							Log.d(TAG, "OFF");
							break;
						case DISABLED:
							setBackgroundResource(R.drawable.status_field_background_blue);
							Log.d(TAG, "1. DISABLED");
							break;
						case NIGHT:
							setBackgroundResource(R.drawable.status_field_background_blue);
							Log.d(TAG, "1. NIGHT");
							break;
						}
					}
					else {
						switch(finalStatus) {
						case ONLINE:
							setBackgroundResource(R.drawable.status_field_background_green_gradient);
							Log.d(TAG, "2. ONLINE");
							break;
						case ACTIVE:
							setBackgroundResource(R.drawable.status_field_background_yellow_gradient);
							Log.d(TAG, "2. ACTIVE");
							break;
						case FAILED:
							setBackgroundResource(R.drawable.status_field_background_red_gradient);
							Log.d(TAG, "2. FAILED");
							break;
						case OFF:
							setBackgroundResource(R.drawable.status_field_background_grey_gradient);
							Log.d(TAG, "2. OFF");
							break;
						case DISABLED:
							setBackgroundResource(R.drawable.status_field_background_blue_gradient);
							Log.d(TAG, "2. DISABLED");
							break;
						case NIGHT:
							setBackgroundResource(R.drawable.status_field_background_blue_gradient);
							Log.d(TAG, "2. NIGHT");
							break;
						}
					}
					// The cast requires every status_field_background drawable to inflate to a
					// GradientDrawable.
					GradientDrawable bgDrawable = (GradientDrawable)getBackground();
					// Integer division happens before the float conversion, e.g. width 101 gives
					// radius 50.0. Before layout the width is 0, giving square corners.
					float radius = getWidth()/2;
					bgDrawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
				}
			});
		}
	}

	/**
	 * Sets the boolean value which is associated with the preference with name preferenceKeyValue
	 * @param preferenceKeyValue
	 * @param value
	 */
	private void setPreferencesValue(String preferenceKeyValue, boolean value) {
		// Updates the cached status before the write and the event, so listeners reading
		// getPreferenceStatus see the new value.
		this.setPreferenceStatus(value);

		SharedPreferences.Editor edit = this.defaultSharedPreferences.edit();
		edit.putBoolean(preferenceKeyValue, value);
		// commit writes synchronously and on the calling thread. This includes the Timer thread
		// when a timed toggle resets.
		edit.commit();

		SystemEventArgs eventArgs = new SystemEventArgs(this,	SystemEventValue.SystemEventTypes.PREFERENCE_CHANGED,  preferenceKeyValue);
		// Listeners react to the key, e.g. MainUiButtonView opens the settings dialog for
		// "settings".
		DataExchanger.eventSink.dispatchEvent(eventArgs);
	}

	public String getPreferenceKey() {
		return preferenceKey;
	}

	public void setPreferenceKey(String preferenceKey) {
		setPreferenceKey(preferenceKey, true);
	}

	public void setPreferenceKey(String preferenceKey, boolean defValue) {
		this.preferenceKey = preferenceKey;
		// Loads the stored value now, so the first toggle flips the persisted state and not the
		// field default.
		setPreferenceStatus(this.defaultSharedPreferences.getBoolean(this.preferenceKey, defValue));
	}

	public boolean getPreferenceStatus() {
		return preferenceStatus;
	}

	private void setPreferenceStatus(boolean preferenceStatus) {
		this.preferenceStatus = preferenceStatus;
	}
}
