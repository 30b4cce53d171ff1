/*
 * Displays the current speed-limit sign with the live speed, the distance and a front/behind
 * arrow, and beside it a secondary limit sign with icons for its conditions. While the view is
 * attached it is registered with DataExchanger.eventSink, and onEvent turns speed-limit and
 * secondary-limit events into work posted to the view's thread. The fade and blink animations
 * report back through this class's AnimationListener callbacks, and the end of a fade-out clears
 * the sign bitmap, which is the state isSignShown reads. Each displayed sign starts a Timer that
 * refreshes the text once a second until fadeOutSign or detaching cancels it.
 */
package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DisplayDimManager;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SecondarySpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignView extends RelativeLayout implements IEventHandler, Animation.AnimationListener {
	private static final String TAG = SignView.class.getSimpleName();
	/**
	 * Duration in milliseconds of one pass of blinkAnimation. With REVERSE repeats a full on-off
	 * cycle is two passes, so 1000 ms at the fast rate; the slow rate is used only for a hazard
	 * without overspeed.
	 */
	private static final int FAST_BLINK=500;
	private static final int SLOW_BLINK=1000;
	
	/**
	 * Base text size in sp for constraint values, and also the lower bound that the computed size
	 * is clamped to.
	 */
	private static final int STANDARD_CONSTRAINT_SIZE=20;
	
	/**
	 * Drawable id of the last limit sign that onEvent resolved, or -1 when the code had no
	 * drawable; onAnimationRepeat swaps back to it during hazard alternation.
	 */
	protected int resource;
	/**
	 * Set to SystemClock.uptimeMillis() each time displayIcon shows a sign.
	 */
	long timeLastSignShown = 0;
	
	/**
	 * Read from preferences; when false, new signs are not displayed, though blinking of a sign
	 * already shown is still updated.
	 */
	private boolean showSigns;
	/**
	 * True while blinkAnimation runs on the sign, so starting and stopping, and the brightness
	 * change that goes with them, happen only on transitions.
	 */
	private Boolean isBlinking = false;
	/**
	 * Hazard flag of the last new sign event, stored on the calling thread before the posted
	 * display work runs.
	 */
	private boolean isHazard = false;
	/**
	 * Whether the hazard drawable is the image currently in view during hazard alternation.
	 */
	private boolean showsHazard = false;
	/**
	 * Toggled on every blink repeat so that the image swap happens only on every second one.
	 */
	private boolean switchSign = false;
	
	private TextView textViewDistance;
	private TextView textViewSpeed;
	private ImageView imageViewSign;
	private ImageView imageViewConstraintSign;
	private ImageView imageViewArrow;
	private LinearLayout layoutDistance;
	private LinearLayout layoutSpeed;
	private ImageView imageViewSource;
	private LinearLayout layoutConstraints;
	
	
	/**
	 * Exists only while a sign's text is being refreshed; fadeOutSign and onDetachedFromWindow
	 * cancel it and reset it to null.
	 */
	private Timer textViewTimer;
	
	/**
	 * Separate animation objects for the main sign and the constraint area let onAnimationEnd tell
	 * them apart by identity.
	 */
	private Animation fadeInAnimation;
	private Animation constraintFadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation constraintFadeOutAnimation;
	private AlphaAnimation blinkAnimation;	
	
	/**
	 * Delegates with null attributes, so the view works when created from code.
	 */
	public SignView(Context context) {
		this(context, null);
	}
	
	public SignView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		// Inflating with this as root puts the layout's views under this view, so findViewById
		// below finds them.
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate( R.layout.signview,this);
		
		textViewDistance = (TextView)findViewById(R.id.textViewDistance);
		textViewSpeed = (TextView)findViewById(R.id.textViewSpeed);
		imageViewSign = (ImageView)findViewById(R.id.imageViewSign);
		imageViewConstraintSign = (ImageView)findViewById(R.id.imageViewRightSign);
		imageViewArrow = (ImageView)findViewById(R.id.imageViewArrow);
		layoutDistance = (LinearLayout)findViewById(R.id.layout_distance);
		layoutSpeed = (LinearLayout)findViewById(R.id.layout_speed);
		imageViewSource = (ImageView)findViewById(R.id.imageSource);
		layoutConstraints = (LinearLayout)findViewById(R.id.constraintContainer);
		
		// Acts only on ACTION_DOWN and returns false, so the touch is not consumed.
		imageViewSign.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Touching a visible sign resets the limit, and touching an empty sign
						// brings back the last limit.
						if(isSignShown()) {
							DataExchanger.speedManager.ResetSpeedLimit();
						} else {
							DataExchanger.speedManager.ShowLastSpeedLimit();
						}
				}
				return false;
			}
		});
		
		// In the layout editor, preferences and animations are not set up, so these fields stay
		// null there.
		if (!isInEditMode()) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
			readPreferences(p);
			
			fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			fadeInAnimation.setAnimationListener(this);
			
			constraintFadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			constraintFadeInAnimation.setAnimationListener(this);
			
			fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			fadeOutAnimation.setAnimationListener(this);
			
			constraintFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			constraintFadeOutAnimation.setAnimationListener(this);

			// Fades from transparent to opaque, then REVERSE and INFINITE keep it pulsing until
			// the animation is cleared; the start is delayed by 20 ms.
			blinkAnimation = new AlphaAnimation(0,1);
			blinkAnimation.setDuration(FAST_BLINK);
			blinkAnimation.setStartOffset(20);
			blinkAnimation.setRepeatMode(Animation.REVERSE);
			blinkAnimation.setRepeatCount(Animation.INFINITE);
			blinkAnimation.setAnimationListener(this);
		}
  }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Paired with the unregistration in onDetachedFromWindow so no events reach a detached
		// view.
		if (!isInEditMode())
			DataExchanger.eventSink.registerEventHandler(this);
	}
	
	/**
	 * Shows a sign: stops any blink, resets hazard alternation, fades in the sign and both text
	 * rows, and starts a fresh text timer.
	 */
	private void displayIcon(int resourceId)
	{
		timeLastSignShown = SystemClock.uptimeMillis();
		imageViewSign.clearAnimation();
		setBlinkingAnimation(false);
		showsHazard = false;
		
		// The decoded bitmap makes the drawable a BitmapDrawable, which is what the cast in
		// isSignShown needs.
		Bitmap b =BitmapFactory.decodeResource(getContext().getResources(), resourceId);
		imageViewSign.setImageBitmap(b);
		imageViewSign.startAnimation(fadeInAnimation);
		layoutDistance.startAnimation(fadeInAnimation);
		layoutSpeed.startAnimation(fadeInAnimation);
		
		// Timer tasks run on the timer's own thread, so the task posts its UI updates back to the
		// view.
		textViewTimer = new Timer("signTextViewTimer");
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					
					@Override
					public void run() {
						textViewSpeed.setText(SpeedManager.formatSpeed(DataExchanger.speedManager.getLastSpeed()));
						int distance = DataExchanger.speedManager.getDistanceToLastSign();
						// For example, 12000 m shows ">9km", 2500 m shows "2.5km" and 730 m rounds
						// down to 700 via 730/50 = 14, 14*50. 1000 m exactly shows "1000m".
						// String.format uses the default locale, so the decimal separator follows
						// it.
						textViewDistance.setText(distance > 10000 ? ">9km" :
														distance > 1000 ? String.format("%.1fkm", distance/1000f) : String.format("%dm", (distance/50)*50));
						
						if (DataExchanger.speedManager.isLastSignInFront()) {
							imageViewArrow.setImageResource(R.drawable.arrow_up);
						} else {
							imageViewArrow.setImageResource(R.drawable.arrow_down);
						}
					}
				});
			}
		};
		
		// The first refresh runs at once, then every 1000 ms.
		textViewTimer.scheduleAtFixedRate(timerTask, 0, 1000);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling the timer stops its tasks posting updates to a detached view.
		DataExchanger.eventSink.unRegisterEventHandler(this);
		if(textViewTimer != null) {
			textViewTimer.cancel();
			textViewTimer = null;
		}
	}	
	
	/**
	 * Maps a limit code to a drawable: 0 gives schild_gefahr, 1 gives schild_aufhebung, 200/201
	 * and 300/301 give the overtaking signs and their cancel versions, and the listed speeds give
	 * their signs. Any other code, such as 15 or 140, returns -1, which callers treat as "fade
	 * out".
	 */
	int getSpeedLimitResource(int kmh)
	{
		int resource = -1;
		switch (kmh) {
		case 0:
			resource = R.drawable.schild_gefahr;
			break;
		case 1:
			resource = R.drawable.schild_aufhebung;
			break;
		case 5:
			resource = R.drawable.schild5;
			break;
		case 10:
			resource = R.drawable.schild10;
			break;
		case 20:
			resource = R.drawable.schild20;
			break;
		case 30:
			resource = R.drawable.schild30;
			break;
		case 40:
			resource = R.drawable.schild40;
			break;
		case 50:
			resource = R.drawable.schild50;
			break;
		case 60:
			resource = R.drawable.schild60;
			break;
		case 70:
			resource = R.drawable.schild70;
			break;
		case 80:
			resource = R.drawable.schild80;
			break;
		case 90:
			resource = R.drawable.schild90;
			break;
		case 100:
			resource = R.drawable.schild100;
			break;
		case 110:
			resource = R.drawable.schild110;
			break;
		case 120:
			resource = R.drawable.schild120;
			break;
		case 130:
			resource = R.drawable.schild130;
			break;
		case 200:
			resource = R.drawable.schild_overtake_cars;
			break;
		case 201:
			resource = R.drawable.schild_overtake_cars_canc;
			break;
		case 300:
			resource = R.drawable.schild_overtake_trucks;
			break;
		case 301:
			resource = R.drawable.schild_overtake_trucks_canc;
			break;
		default:
			break;
		}
		
		return resource;
	}
	
	/**
	 * Pairs a constraint icon with the text drawn over it; the one-argument constructor gives an
	 * icon with an empty value.
	 */
	private class ConstraintViewData {
		public final int resourceId;
		public final String value;
		
		public ConstraintViewData(int resourceId, String value) {
			this.resourceId=resourceId;
			this.value=value;
		}
		
		public ConstraintViewData(int resourceId) {
			this(resourceId, "");
		}
	}
	
	/**
	 * Returns the icons for one constraint, possibly none for an unlisted type. Only VEHICLE can
	 * give several, one per set bit, always in the order checked below.
	 */
	List<ConstraintViewData> getConstraintResourceIds(Constraint constraint) {
		List<ConstraintViewData> resourceIds = new ArrayList<ConstraintViewData>();
		switch (constraint.type) {
		case UNKNOWN:
			resourceIds.add(new ConstraintViewData(R.drawable.constraint, constraint.value));
			break;
		case TIME:
			resourceIds.add(new ConstraintViewData(R.drawable.constraint, constraint.value));
			break;
		case WET:			
			resourceIds.add(new ConstraintViewData(R.drawable.constraint_wet));
			break;
		case ZONE:			
			resourceIds.add(new ConstraintViewData(R.drawable.constraint_zone));
			break;
		case DISTANCE:
			// VALUE_FOR is checked first, so a value containing both markers gets the "valid for"
			// icon.
			if(constraint.value.contains(Constraint.VALUE_FOR)) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_valid_for_distance, constraint.value));
			} else if(constraint.value.contains(Constraint.VALUE_AFTER)) { 
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_valid_after_distance, constraint.value));
			} else {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint, constraint.value));
			}
			break;
		case DIRECTION:
			// This is a substring match on the ordinal's digits, and LEFT is tested before RIGHT.
			if(constraint.value.contains(Integer.toString(Constraint.DirectionValue.LEFT.ordinal())))
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_arrow_left));
			else if(constraint.value.contains(Integer.toString(Constraint.DirectionValue.RIGHT.ordinal())))
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_arrow_right));
			else
				resourceIds.add(new ConstraintViewData(R.drawable.constraint, constraint.value));
			break;
		case VALID_AFTER:
			resourceIds.add(new ConstraintViewData(R.drawable.constraint, constraint.value));
			break;
		case VALID_FOR:
			resourceIds.add(new ConstraintViewData(R.drawable.constraint_valid_for_distance, constraint.value));
			break;
		case SNOW:
			resourceIds.add(new ConstraintViewData(R.drawable.constraint_snow));
			break;
		case VEHICLE:
			// the value is a bit mask of vehicle types
			int vehicleValue = Integer.parseInt(constraint.value);
			// A value that is not a decimal integer makes Integer.parseInt throw
			// NumberFormatException. A mask with both CAR and TRUCK bits set yields two icons, car
			// then truck.
			if((vehicleValue & Constraint.VehicleValue.CAR.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_car));
			}
			if((vehicleValue & Constraint.VehicleValue.CAR_TRAILER.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_car_trailer));
			}
			if((vehicleValue & Constraint.VehicleValue.TRUCK.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_truck));
			}
			if((vehicleValue & Constraint.VehicleValue.TRUCK_TRAILER.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_truck_trailer));
			}
			if((vehicleValue & Constraint.VehicleValue.HGV.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_trailer));
			}
			if((vehicleValue & Constraint.VehicleValue.BUS.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_bus));
			}
			if((vehicleValue & Constraint.VehicleValue.BIKE.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_motorcycle));
			}
			if((vehicleValue & Constraint.VehicleValue.AGRO.getValue())!=0) {
				resourceIds.add(new ConstraintViewData(R.drawable.constraint_tractor));
			}
			break;
		default:
			break;
		}
		
		return resourceIds;
	}
	
	/**
	 * Dispatches by exact class, so subclasses of these event types are not matched. For secondary
	 * limits and displayed new signs it returns the result of post; all other paths return false.
	 */
	@Override
	public boolean onEvent(EventArgs e) {
		if (e.getClass() == SecondarySpeedLimitEventArgs.class) {
			SecondarySpeedLimitEventArgs args = (SecondarySpeedLimitEventArgs)e;
			return setConstraintSign(args.limitKmh, args.constraints);
		}
		
		if (e.getClass() == SpeedLimitEventArgs.class) {
			final SpeedLimitEventArgs args = (SpeedLimitEventArgs)e;
			// Only new signs are redrawn, and only when the preference allows showing signs.
			if(args.isNewSign && showSigns) {
				isHazard = args.isHazard;
				return post(new Runnable() {
					
					@Override
					public void run() {
						if(getContext() != null) {
							// Kept in the field so the hazard alternation in onAnimationRepeat can
							// swap back to this limit sign.
							resource = getSpeedLimitResource(args.limitKmh);
							
							if(resource == -1) {
								fadeOutSign();
							} else {
								// Fading out first cancels the old sign's timer, so the timer that
								// displayIcon starts is the only one running.
								if(isSignShown()) {
									fadeOutSign();
								}
								displayIcon(resource);
								// displayIcon has just stopped blinking; this restarts the slow
								// blink when the new sign is a hazard.
								setBlinkingAnimation(false, args.isHazard);
								
								// The sign status picks the source icon; INVALID clears it.
								switch (args.signStatus)
								{
									
									case BOTH:
										imageViewSource.setImageResource(R.drawable.globe_white_eye);
										break;
									
									case DATABASE:
									case MANUAL:
										imageViewSource.setImageResource(R.drawable.globe_white);
										break;

									case INVALID:
										imageViewSource.setImageBitmap(null);									
										break;
									
									case OPTICAL:
										imageViewSource.setImageResource(R.drawable.eye_icon);
										break;
								}
							}							
						}				
					}
				});
			}
			// Runs for every speed-limit event, new or not. isSignShown is checked on the calling
			// thread, before any display work posted above has run.
			if(isSignShown()) {
				post(new Runnable() {
					
					@Override
					public void run() {
						setBlinkingAnimation(args.isOverSpeed, isHazard);
						
					}
				});
			}
			return false;
		}
		
		if (e.getClass() == SystemEventArgs.class) {
			SystemEventArgs args = (SystemEventArgs)e;
			switch (args.systemEventType) {
			case PREFERENCE_CHANGED:
				// Whatever key changed, all preferences are re-read.
				sharedPreferenceChanged((String)args.value);
				break;
			default:
				break;
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the secondary sign on the view's thread and returns post's result. A code without a
	 * drawable fades out the whole constraint area instead.
	 */
	private boolean setConstraintSign(final int limitKmh, final List<Constraint> constraints) {

		return post(new Runnable() {
			
			@Override
			public void run() {
				// Stops any running fade so the new fade-in or fade-out starts from the beginning.
				imageViewConstraintSign.clearAnimation();
				layoutConstraints.clearAnimation();
				
				int resource = getSpeedLimitResource(limitKmh);
				
				if (resource == -1){
					imageViewConstraintSign.startAnimation(constraintFadeOutAnimation);
					layoutConstraints.startAnimation(constraintFadeOutAnimation);
				}
				else {
					imageViewConstraintSign.setImageResource(resource);
					// Clearing first keeps icons from the previous secondary sign from piling up.
					layoutConstraints.removeAllViews();
					
					List<ConstraintViewData> constraintDatas = new ArrayList<ConstraintViewData>();
					
					for(Constraint constraint : constraints)
					{
						constraintDatas.addAll(getConstraintResourceIds(constraint));
					}
					
					for(ConstraintViewData constraintData : constraintDatas) {
						final int resourceId = constraintData.resourceId;
						LayoutInflater layoutInflater = LayoutInflater.from(getContext());
						
						// Inflated without attaching and added later; child 0 must be the image
						// and child 1 the text, matching the layout.
						RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.constraint_sign, layoutConstraints, false);
						ImageView constraintImg  = (ImageView)layout.getChildAt(0);
						constraintImg.setImageResource(resourceId);
						
						TextView valueText = (TextView)layout.getChildAt(1);
						valueText.setText(constraintData.value);
						
						// shrink the text for longer values, clamped between the standard size and 45sp
						float textSize = (resourceId == R.drawable.constraint_valid_for_distance ? 6f : 8f) / constraintData.value.length() * STANDARD_CONSTRAINT_SIZE;
						// For example, "5km" gives 8/3*20 = 53.3 and is clamped to 45; "300m" on
						// the valid-for icon gives 6/4*20 = 30 and is kept; a ten-character value
						// gives 16 and is raised to 20.
						valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(Math.max(textSize, STANDARD_CONSTRAINT_SIZE), 45));
						
						layoutConstraints.addView(layout);
					}
					
					imageViewConstraintSign.startAnimation(constraintFadeInAnimation);
					layoutConstraints.startAnimation(constraintFadeInAnimation);
				}
			}
		});
	}
	
	/**
	 * A sign is shown while the sign view holds a bitmap; fadeOutSign's end clears it. The cast
	 * assumes a BitmapDrawable, which displayIcon and the hazard swap always set.
	 */
	private boolean isSignShown() {
		return imageViewSign.getDrawable() != null && ((BitmapDrawable)imageViewSign.getDrawable()).getBitmap() != null;
	}
	
	/**
	 * Blinking for overspeed only; passing false stops any blink.
	 */
	private void setBlinkingAnimation(Boolean isOverSpeed) {
		setBlinkingAnimation(isOverSpeed, false);
	}
	
	/**
	 * Blinks when over speed or on a hazard, slowly only for a hazard alone. The screen is
	 * brightened to Normal when blinking starts and set back to Dimmed when it stops.
	 */
	private void setBlinkingAnimation(Boolean isOverSpeed, boolean isHazard) {
		if (isOverSpeed || isHazard) {
			blinkAnimation.setDuration(isHazard && !isOverSpeed ? SLOW_BLINK : FAST_BLINK);
			if(!isBlinking) {
				// Resetting switchSign makes the first swap wait until the second repeat.
				switchSign = false;
				imageViewSign.startAnimation(blinkAnimation);
				isBlinking = true;
				DataExchanger.displayDimManager.adjustScreenBrightness(DisplayDimManager.DisplayIntensities.Normal);
			}
		} else {
			if (isBlinking) {
				imageViewSign.clearAnimation();
				isBlinking = false;
				DataExchanger.displayDimManager.adjustScreenBrightness(DisplayDimManager.DisplayIntensities.Dimmed);
			}
		}
	}
	
	private void sharedPreferenceChanged(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		readPreferences(preferences);
	}
	
	private void readPreferences(SharedPreferences preferences)
	{		
		showSigns = preferences.getBoolean(PreferenceKeys.SHOW_SIGNS, PreferenceDefaultValues.SHOW_SIGNS);
	}
	/**
	 * The bitmap is cleared only when fadeOutAnimation ends, so isSignShown stays true during the
	 * fade.
	 */
	private void fadeOutSign() {
		imageViewSign.clearAnimation();
		setBlinkingAnimation(false);
		imageViewSign.startAnimation(fadeOutAnimation);
		layoutDistance.startAnimation(fadeOutAnimation);
		layoutSpeed.startAnimation(fadeOutAnimation);

		if(textViewTimer != null) {
			textViewTimer.cancel();
			textViewTimer = null;
		}
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// The blink repeats without end, so it only ends when cleared, and nothing needs undoing
		// then.
		if(animation == blinkAnimation) {
			return;
		}
		if (animation == fadeInAnimation || animation == fadeOutAnimation) {
			// Clearing the bitmap is what makes isSignShown false, which the touch handler and
			// onEvent rely on.
			if(animation == fadeOutAnimation)
				imageViewSign.setImageBitmap(null);
			
			// Visibility is set after the fade so the text rows stay hidden once faded out and
			// reappear after a fade in.
			int value = View.VISIBLE;
			
			if(animation == fadeOutAnimation)
			{
				value = View.INVISIBLE;
			}
			
			layoutDistance.setVisibility(value);
			layoutSpeed.setVisibility(value);
		} else if (animation == constraintFadeInAnimation || animation == constraintFadeOutAnimation) {
			// Clearing the constraint sign after its fade-out leaves the area empty until the next
			// secondary sign.
			if(animation == constraintFadeOutAnimation) {
				imageViewConstraintSign.setImageBitmap(null);
				layoutConstraints.removeAllViews();
			}
			
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		// for hazards, swap between the limit sign and the hazard sign on every second repeat
		if (isHazard && switchSign) {
			// resource holds the last limit sign that onEvent resolved. Toggling showsHazard puts
			// the alternation back in step, and displayIcon resets it to false.
			imageViewSign.setImageResource(showsHazard ? resource : R.drawable.schild_gefahr);
			showsHazard = !showsHazard;
		}
		// Trace: the first pass fades from 0 to 1 and the second from 1 to 0. At repeat 1 nothing
		// swaps and switchSign becomes true; at repeat 2 the image swaps while it is transparent.
		// So every swap happens at zero alpha, once per full blink cycle.
		switchSign = !switchSign;		
	}

}
