/*
 * Draws a camera-overlay view for lane and vehicle detection: guide lines, sign search boxes, a
 * shaded road area between the detected lane lines, sign boxes, a marker for the averaged
 * vanishing point, and a labelled box around the vehicle ahead. Detection and system events arrive
 * through onEvent, which scales camera-pixel coordinates into view pixels with 1/128 fixed-point
 * factors, eases the road geometry toward new values and requests a redraw that onDraw turns into
 * paths. System events resize the view, set the scale factors and manage a per-day countdown for
 * the free feature tier. The countdown runs on a Timer, is reloaded from shared preferences by
 * checkFeatures and is saved back by stop, so start must register the view before events flow.
 */
package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DisplayDimManager.DisplayIntensities;
import com.belvemex.aCoDriver.data.FeatureManager.FeatureType;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.LaneManager;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.SpeedManager.SpeedUnit;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MarkingsView extends RelativeLayout implements IEventHandler, AnimationListener, IService {

    private final String TAG=this.getClass().getSimpleName();
    /**
     * Set while a vehicle was clipping the road area, so the next frame rebuilds the path even
     * after the vehicle leaves.
     */
    private Boolean drewCar=false;
    /**
     * View pixels per camera pixel times 128; both stay 0 until a camera-size event arrives, so
     * every mapped coordinate is 0 before then.
     */
    private int xScale, yScale;
    private Boolean isVanishingPointInitialized = false;
    private Paint linePaint=new Paint(),textColor=new Paint(),warningTextColor=new Paint(),meanVanishingPointColor=new Paint(),boxColor=new Paint(),warningColor=new Paint(),goodRoadPaint=new Paint(),badRoadPaint=new Paint(),solidGoodRoadPaint=new Paint(),solidBadRoadPaint=new Paint();
    /**
     * Result of the last LaneManager.IsGoodRoad check; only while it is true do the lane points
     * below follow new detections.
     */
    private boolean lastRoadDetection;
    private Rect leftSearchBox=new Rect(0,0,0,0),rightSearchBox=new Rect(0,0,0,0),vehicle=new Rect();
    /**
     * Smoothed lane points in view pixels, eased toward each detection rather than jumping to it.
     */
    private Point leftBottom=new Point(),leftTop=new Point(),vanishingPoint=new Point(),meanVanishingPoint=new Point(),rightBottom=new Point(),rightTop=new Point();
    /**
     * Preallocated so detection events reuse these rectangles; at most this many sign boxes are
     * ever drawn.
     */
    private Rect[] signs=new Rect[10];
	private int carDistance;
	private boolean activeDistanceWarningAtLastPaint;
	private Point actualLeftBottom=new Point(),actualLeftTop=new Point(),actualVanishingPoint=new Point(),actualRightBottom=new Point(),actualRightTop=new Point();
	private Point topLeft=new Point(),topRight=new Point();
	private Boolean leftLineIsSolid=false,rightLineIsSolid=false;
	private Path path=new Path(),leftSolidPath=new Path(),rightSolidPath=new Path();
	private int height=0,width=0,signCount=0;
	private int diffPercent;
    protected int previewHeight;
	protected int previewHorizon;
	protected int previewWidth;
	private boolean startup;
	private static final int MEAN_VANISHING_DIFF_THRESHOLD=5;
    private Timer timer;
    private TextView textViewTime;
    private String carString;
    private String truckString;
    private Rect carTextBounds;
    /**
     * Countdown in seconds for the free tier; -1 set in start means no value has been loaded yet.
     */
    public int remainingSecondsForToday;
	private boolean isAnimationRunning;
	private Integer distancePerUnit;
	private boolean isCar;

    public MarkingsView(Context context){
        this(context, null);        
    }

    public MarkingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// Inflates the text overlays and adds them as a child, so this layout's own onDraw paints
		// beneath them.
		LayoutInflater inflater=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View view=inflater.inflate(R.layout.markings_view_layout, null);
        TextView textViewCenterLane=(TextView)view.findViewById(R.id.textViewCenterLane);
        TextView textViewHorizon=(TextView)view.findViewById(R.id.textViewHorizon);
        TextView textViewCenter=(TextView)view.findViewById(R.id.textViewCenter);
		textViewTime=(TextView)view.findViewById(R.id.textViewTime);
        Animation blinkingAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.markings_view_text_animation);
        // One Animation object drives all three labels, so onAnimationEnd decides the time label's
        // visibility once the blinking ends.
        blinkingAnimation.setAnimationListener(this);
        textViewCenterLane.startAnimation(blinkingAnimation);
        textViewHorizon.startAnimation(blinkingAnimation);
        textViewCenter.startAnimation(blinkingAnimation);
		isAnimationRunning=true;
		addView(view);
        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        Resources resource = context.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(convertDpToPixel(2,context,resource,metrics));
        linePaint.setStyle(Style.STROKE);
        
        warningColor.setColor(Color.RED);
        warningColor.setStrokeWidth(convertDpToPixel(4,context,resource,metrics));
        warningColor.setStyle(Style.STROKE);

        meanVanishingPointColor.setColor(Color.YELLOW);
        meanVanishingPointColor.setStrokeWidth(convertDpToPixel(4,context,resource,metrics));
        meanVanishingPointColor.setStyle(Style.STROKE);

        boxColor.setColor(Color.YELLOW);
        boxColor.setStrokeWidth(convertDpToPixel(4,context,resource,metrics));
        boxColor.setStyle(Style.STROKE);

        textColor.setColor(Color.YELLOW);
        textColor.setStrokeWidth(convertDpToPixel(2,context,resource,metrics));
        textColor.setTextSize(50);
        textColor.setTextAlign(Align.CENTER);
        textColor.setStyle(Paint.Style.FILL);
        textColor.setAntiAlias(true);

        warningTextColor.setColor(Color.RED);
        warningTextColor.setStrokeWidth(convertDpToPixel(2,context,resource,metrics));
        warningTextColor.setTextSize(50);
        warningTextColor.setTextAlign(Align.CENTER);
        warningTextColor.setStyle(Paint.Style.FILL);
        warningTextColor.setAntiAlias(true);

        solidGoodRoadPaint.setColor(Color.GREEN);
        solidGoodRoadPaint.setStrokeWidth(convertDpToPixel(6,context,resource,metrics));
        solidGoodRoadPaint.setStyle(Style.STROKE);

        solidBadRoadPaint.setColor(Color.RED);
        solidBadRoadPaint.setStrokeWidth(convertDpToPixel(6,context,resource,metrics));
        solidBadRoadPaint.setStyle(Style.STROKE);

        // Alpha 0x77 gives a translucent fill that keeps the camera image visible under the road
        // area.
        goodRoadPaint.setColor(0x77000000|0x0000ff00);
        goodRoadPaint.setStyle(Style.FILL);

        badRoadPaint.setColor(0x77000000|0x00ff0000);
        badRoadPaint.setStyle(Style.FILL);

        path.setFillType(Path.FillType.EVEN_ODD);

        for(int i=0;i<signs.length;i++)
        	signs[i]=new Rect();
        
        carString=getContext().getString(R.string.Car);
        truckString=getContext().getString(R.string.Truck);
        
        carTextBounds=new Rect();
        // Measured once; onDraw uses its top (negative, above the baseline) to place vehicle
        // labels below the box.
        textColor.getTextBounds(carString, 0, carString.length(), carTextBounds);
    }

    /**
     * Starts the one-second countdown only when no timer runs and seconds remain; the Timer thread
     * decrements the field and posts the label update and expiry check to the UI thread.
     */
    private void tryStartTimer(){
		if(timer==null&&remainingSecondsForToday>0){
			remainingSecondsForToday=remainingSecondsForToday<=0?0:remainingSecondsForToday-1;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					remainingSecondsForToday=remainingSecondsForToday<=0?0:remainingSecondsForToday-1;
					textViewTime.post(new Runnable() {
						@Override
						public void run() {
							if(remainingSecondsForToday<=0){
								// Reaching zero broadcasts TIME_EXPIRED and cancels the timer, so
								// tryStartTimer can later start a new one after RESTART_TIMER.
								DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.TIME_EXPIRED));
								if(MarkingsView.this.timer!=null){
									MarkingsView.this.timer.cancel();
									MarkingsView.this.timer=null;
								}
							}
                            // Minutes and zero-padded seconds, e.g. 125 shows "2:05".
                            textViewTime.setText(String.format("%d:%02d", remainingSecondsForToday/60, remainingSecondsForToday%60));
						}
					});
				}
			}, 0, 1000);
		}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read on each draw because the layout can be changed by surface-size events.
        height=getHeight();
        width=getWidth();

        // The horizon sits at 9/16 of the height, e.g. 450 for an 800-pixel view; the same ratio
        // is used for previewHorizon in camera pixels.
        int horizon=height*9>>4;

        if(!isVanishingPointInitialized){
        	// Only set once; after that detection events ease it toward detected vanishing points.
        	vanishingPoint=new Point(width>>1, horizon);
            isVanishingPointInitialized=true;
        }
        
        canvas.drawLine(0, horizon, width, horizon, linePaint);

        // **************** vertical center 
        canvas.drawLine(width/2, horizon, width/2, height, linePaint);
        // ****************
        
        // **************** blend in boxes
        canvas.drawRect(leftSearchBox, linePaint);
        canvas.drawRect(rightSearchBox, linePaint);
        
        // draw lane area
        
        canvas.drawLine(width/8, height, width/2, horizon, linePaint);
        canvas.drawLine(width/8*7, height, width/2, horizon, linePaint);
 
        // xDistance is how far the averaged vanishing point sits right of the current one;
        // yDistance is a quarter of the drop from vanishing point to the left bottom, and roadEndY
        // an eighth, marking where the road area ends.
        int xDistance=meanVanishingPoint.x-vanishingPoint.x;
        int yDistance=(((leftBottom.y-vanishingPoint.y)>>2));
        int roadEndY=vanishingPoint.y+((leftBottom.y-vanishingPoint.y>>3));
        int leftEndOfRoadProjection=getLineProjectionByY(leftBottom, vanishingPoint, roadEndY);
        int rightEndOfRoadProjection=getLineProjectionByY(rightBottom, vanishingPoint, roadEndY);
        
        int roadDetectionCount=DataExchanger.laneManager.getRoadDetections();
        
        // The path is rebuilt when a vehicle was or is below the vanishing point, or the lane
        // manager holds at least five road detections and the last one was good; otherwise the
        // previous path is drawn again unchanged.
        if(drewCar||vehicle.bottom>vanishingPoint.y||DataExchanger.laneManager.getRoadDetections()>=5&&lastRoadDetection){
        	path.rewind();

        	// With no vehicle below the vanishing point the area is a trapezoid whose far sides
        	// bend by half of xDistance at the quarter-height control points, and whose top
        	// corners are shifted left by xDistance.
        	if(vehicle.bottom<vanishingPoint.y){
        		drewCar=false;
        		
	            topLeft.x=leftEndOfRoadProjection-xDistance;
	            topLeft.y=roadEndY;

	            topRight.x=rightEndOfRoadProjection-xDistance;
	            topRight.y=roadEndY;
	            
	            int topLeftProjection=getLineProjectionByY(leftBottom, vanishingPoint, vanishingPoint.y+yDistance);
	            int topRightProjection=getLineProjectionByY(rightBottom, vanishingPoint, vanishingPoint.y+yDistance);
	            
	            path.moveTo(topLeft.x, topLeft.y);
	            path.quadTo((xDistance>>1)+topLeftProjection,vanishingPoint.y+yDistance, leftBottom.x, leftBottom.y);
	            path.lineTo(rightBottom.x,rightBottom.y);
	            path.quadTo((xDistance>>1)+topRightProjection,vanishingPoint.y+yDistance, topRight.x, topRight.y);
        		
        		
            	// Solid lane lines are stroked along the same curve as the area's edges, coloured
            	// by road quality; with no road detections the path stays empty.
            	if(rightLineIsSolid){
            		rightSolidPath.rewind();
            		if(roadDetectionCount>0){
	            		rightSolidPath.moveTo(rightBottom.x,rightBottom.y);
	            		rightSolidPath.quadTo((xDistance>>1)+topRightProjection,vanishingPoint.y+yDistance,topRight.x,topRight.y);
            		}
            		canvas.drawPath(rightSolidPath, DataExchanger.laneManager.IsGoodRoad()?solidGoodRoadPaint:solidBadRoadPaint);
            	} 
            	if(leftLineIsSolid) {
            		leftSolidPath.rewind();
            		if(roadDetectionCount>0){
            		leftSolidPath.moveTo(leftBottom.x,leftBottom.y);
            		leftSolidPath.quadTo((xDistance>>1)+topLeftProjection,vanishingPoint.y+yDistance,topLeft.x,topLeft.y);
            		}
            		canvas.drawPath(leftSolidPath, DataExchanger.laneManager.IsGoodRoad()?solidGoodRoadPaint:solidBadRoadPaint);
            	}
        	} else {
        		// A vehicle below the vanishing point clips the road area: each lane line is
        		// stopped where it meets the vehicle's side or its bottom edge.
        		drewCar=true;
	            int leftProjection=getLineProjectionByX(leftBottom, vanishingPoint, vehicle.left);
	            // The left line's y at the vehicle's left x; if that y is above the vehicle
	            // bottom, the line reaches the vehicle's side, so the area climbs that side to the
	            // bottom corner.
	            if(leftProjection<vehicle.bottom){
	            	topLeft.x=vehicle.left;
	            	topLeft.y=leftProjection;
	            	path.moveTo(vehicle.left, leftProjection);
	            	path.lineTo(vehicle.left, vehicle.bottom);
	            } else {
	            	// Otherwise the line ends where it crosses the vehicle's bottom edge.
	            	topLeft.x=getLineProjectionByY(leftBottom, vanishingPoint, vehicle.bottom);
	            	topLeft.y=vehicle.bottom;
	            	path.moveTo(topLeft.x, vehicle.bottom);
	            }
	            int rightProjection=getLineProjectionByX(rightBottom, vanishingPoint, vehicle.right);
	            if(rightProjection<vehicle.bottom){
	            	topRight.x=vehicle.right;
	            	topRight.y=rightProjection;
	            	path.lineTo(vehicle.right, vehicle.bottom);
	            	path.lineTo(vehicle.right, rightProjection);
	            } else {
	            	topRight.x=getLineProjectionByY(rightBottom, vanishingPoint, vehicle.bottom);
	            	topRight.y=vehicle.bottom;
	            	path.lineTo(topRight.x, vehicle.bottom);
	            }
	            // Closes the shape back through both bottom lane points to the clipped left top.
	            path.lineTo(rightBottom.x,rightBottom.y);
	            path.lineTo(leftBottom.x,leftBottom.y);
	            path.lineTo(topLeft.x, topLeft.y);
	            
	            if(leftLineIsSolid) {
	            	leftSolidPath.rewind();
		            if(roadDetectionCount>0){
	            		leftSolidPath.moveTo(leftBottom.x,leftBottom.y);
	            		leftSolidPath.lineTo(topLeft.x,topLeft.y);
	            	}
	            	canvas.drawPath(leftSolidPath, DataExchanger.laneManager.IsGoodRoad()?solidGoodRoadPaint:solidBadRoadPaint);
	            }
	            if(rightLineIsSolid) {
	            	rightSolidPath.rewind();
	            	if(roadDetectionCount>0){
	            		rightSolidPath.moveTo(rightBottom.x,rightBottom.y);
	            		rightSolidPath.lineTo(topRight.x,topRight.y);
	            	}
	            	canvas.drawPath(rightSolidPath, DataExchanger.laneManager.IsGoodRoad()?solidGoodRoadPaint:solidBadRoadPaint);
	            }
        		
        	}
            path.close();
        }
        // No road detections means no road area, whatever path was kept from earlier frames.
        if(roadDetectionCount==0)
        	path.rewind();
        canvas.drawPath(path, DataExchanger.laneManager.IsGoodRoad()?goodRoadPaint:badRoadPaint);

        for(int i=0;i<signCount;i++)
        	canvas.drawRect(signs[i], boxColor);

        // Grey during startup; otherwise green when diffPercent is 0, shading to yellow at the
        // threshold of 5 by adding red (51 per percent), then to red by removing green: 6 gives
        // green 204, 10 or more gives pure red.
        if(startup)
        	meanVanishingPointColor.setColor(0xffaaaaaa);
        else
        if(diffPercent<=MEAN_VANISHING_DIFF_THRESHOLD){
        	meanVanishingPointColor.setColor(0xff00ff00|((diffPercent)*255/MEAN_VANISHING_DIFF_THRESHOLD<<16));
        } else {
        	meanVanishingPointColor.setColor(0xffff0000|(((255-(diffPercent-MEAN_VANISHING_DIFF_THRESHOLD)*255/MEAN_VANISHING_DIFF_THRESHOLD)>0?255-(diffPercent-MEAN_VANISHING_DIFF_THRESHOLD)*255/MEAN_VANISHING_DIFF_THRESHOLD:0)<<8));
        }
        canvas.drawCircle(meanVanishingPoint.x, meanVanishingPoint.y, 20, meanVanishingPointColor);
        

        // A vehicle box is only drawn when its mapped left edge is positive; an empty detection
        // maps to 0.
        if (vehicle.left>0) {
        	boolean activeDistanceWarning=DataExchanger.trafficManager.getActiveDistanceWarning();
	        canvas.drawRect(vehicle, activeDistanceWarning?warningColor:boxColor);
	        if(activeDistanceWarning){
	        	canvas.drawLine(vehicle.left, vehicle.bottom, vehicle.right, vehicle.top, warningColor);
	        	canvas.drawLine(vehicle.left, vehicle.top, vehicle.right, vehicle.bottom, warningColor);
	        	// Brightness is changed only on transitions of the warning, raised when it starts
	        	// and dimmed again when it ends or the vehicle disappears.
	        	if(!activeDistanceWarningAtLastPaint){
	        		DataExchanger.displayDimManager.adjustScreenBrightness(DisplayIntensities.Normal);
	        		activeDistanceWarningAtLastPaint=true;
	        	}
	        } else if(activeDistanceWarningAtLastPaint){
	        	activeDistanceWarningAtLastPaint=false;
	        	DataExchanger.displayDimManager.adjustScreenBrightness(DisplayIntensities.Dimmed);
	        }
	        String distanceString;
	        if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PreferenceKeys.SHOW_DISTANCE_IN_METERS, PreferenceDefaultValues.SHOW_DISTANCE_IN_METERS)){
	        	// In kmh mode carDistance is shown as meters; otherwise it is scaled by 1093/1000
	        	// and labelled yards. A negative carDistance shows "-".
	        	distancePerUnit=DataExchanger.speedManager.getSpeedUnit().equals(SpeedUnit.kmh)?carDistance:carDistance*1093/1000;
	        	if(carDistance<0){
	        		distanceString="-";
	        	} else {
	        		distanceString=distancePerUnit.toString()+(DataExchanger.speedManager.getSpeedUnit().equals(SpeedUnit.kmh)?"m":"yd");
	        	}
	        } else {
	        	int speed=(int)DataExchanger.speedManager.getLastSpeed();
	        	// Percentage mode divides distance by speed*18/10, e.g. speed 50 and distance 45
	        	// give 4500/90 = "50%"; zero or negative speed shows "-" instead of dividing by
	        	// zero.
	        	distanceString=String.format("%s%%", speed<=0?"-":Integer.toString((carDistance*100/(speed*18/10))));
	        }
	        // Centred between the box's left and right edges, one and a half label-ascents below
	        // its bottom.
	        canvas.drawText(String.format("%s %s",isCar?carString:truckString,distanceString), vehicle.left+vehicle.right>>1, vehicle.bottom+Math.abs(carTextBounds.top*3/2), activeDistanceWarning?warningTextColor:textColor);
        } else if(activeDistanceWarningAtLastPaint){
        	activeDistanceWarningAtLastPaint=false;
        	DataExchanger.displayDimManager.adjustScreenBrightness(DisplayIntensities.Dimmed);
        }
    }

    @Override
	public boolean onEvent(EventArgs e) {
    	// Only these two exact event classes are handled; others fall through to return false.
    	if(e.getClass()==DetectionEventArgs.class||e.getClass()==SystemEventArgs.class){
    		if(e.getClass()==SystemEventArgs.class){
    			final SystemEventArgs args=(SystemEventArgs)e;
        		// System events are applied on the UI thread, and the result of post is returned,
        		// so they never reach the detection code below.
        		return post(new Runnable() {
					
					@Override
					public void run() {
						ViewGroup.LayoutParams params=getLayoutParams();
						switch(args.systemEventType){
						case FEATURES_CHANGED:
							checkFeatures();
							break;
						case RESTART_TIMER:
							SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(MarkingsView.this.getContext());
							remainingSecondsForToday=sharedPreferences.getInt("remainingSecondsForToday", 900);
							tryStartTimer();
							break;
						// The overlay is resized to the preview surface; the camera-size case
						// reads these layout params, so it depends on this event arriving first.
						case PREVIEW_SURFACE_SIZE_CHANGED:
							int[] surfacePreviewSize=(int[])args.value;
							params.width=surfacePreviewSize[0];
							params.height=surfacePreviewSize[1];
							setLayoutParams(params);
							requestLayout();
							break;
						case PREVIEW_CAMERA_SIZE_CHANGED:
							int[] cameraPreviewSize=(int[])args.value;
							previewWidth=cameraPreviewSize[0];
							previewHeight=cameraPreviewSize[1];
							previewHorizon=previewHeight*9>>4;
							// Fixed-point scale, e.g. a 1280-pixel view over a 640-pixel camera
							// frame gives 256, so camera x 100 maps to 100*256>>7 = 200.
							xScale=(params.width<<7)/cameraPreviewSize[0];
							yScale=(params.height<<7)/cameraPreviewSize[1];
							break;
						case SIGN_DETECTION_AREA_CHANGE:
							// The value holds two OpenCV rectangles, left then right search area,
							// converted to view-pixel corners with the same scale.
							org.opencv.core.Rect leftDetectionRect=((org.opencv.core.Rect[])args.value)[0];
							
							leftSearchBox=new Rect(leftDetectionRect.x*xScale>>7,leftDetectionRect.y*yScale>>7,(leftDetectionRect.x+leftDetectionRect.width)*xScale>>7,(leftDetectionRect.y+leftDetectionRect.height)*yScale>>7);
							
							org.opencv.core.Rect rightDetectionRect=((org.opencv.core.Rect[])args.value)[1];
							
							rightSearchBox=new Rect(rightDetectionRect.x*xScale>>7,rightDetectionRect.y*yScale>>7,(rightDetectionRect.x+rightDetectionRect.width)*xScale>>7,(rightDetectionRect.y+rightDetectionRect.height)*yScale>>7);
							break;
						default: break;
						}
					}
				});
    		}

			DetectionEventArgs args = (DetectionEventArgs) e;
    		
			// The sign count is capped at the ten preallocated boxes; the loop also stops when the
			// results array runs out.
			signCount=Math.min(args.detectedRegionsCount, signs.length);
			int regionIndex=0;
			// results hold four values (x, y, width, height) per detected region
			for (int i=0;i<args.results.length&&regionIndex<args.detectedRegionsCount&&(i>>2)<signs.length;i+=4,regionIndex++){
				int rectNo=i>>2;
		        signs[rectNo].left=((int)(args.results[i  ])*xScale)>>7;
		        signs[rectNo].top=((int)(args.results[i+1])*yScale)>>7;
		        signs[rectNo].right=signs[rectNo].left+(((int)(args.results[i+2])*xScale)>>7);
		        signs[rectNo].bottom=signs[rectNo].top+(((int)(args.results[i+3])*yScale)>>7);
			}
	       
	        actualVanishingPoint.x=(args.vanishingPoint.x*xScale)>>7;
	        actualVanishingPoint.y=(args.vanishingPoint.y*yScale)>>7;
	        
	        actualLeftBottom.x=(args.leftBottom.x*xScale)>>7;
	        actualLeftBottom.y=(args.leftBottom.y*yScale)>>7;
	
	        actualLeftTop.x=(args.leftTop.x*xScale)>>7;
	        actualLeftTop.y=(args.leftTop.y*yScale)>>7;
	
	        actualRightBottom.x=(args.rightBottom.x*xScale)>>7;
	        actualRightBottom.y=(args.rightBottom.y*yScale)>>7;
	
	        actualRightTop.x=(args.rightTop.x*xScale)>>7;
	        actualRightTop.y=(args.rightTop.y*yScale)>>7;
	
	        vehicle.left = (args.car.left*xScale)>>7;
	        vehicle.top = (args.car.top*yScale)>>7;
	
	        vehicle.bottom = (args.car.bottom*yScale)>>7;
	        vehicle.right = (args.car.right*xScale)>>7;
	        isCar=args.isCar;
			carDistance=args.carDistance;

	        // smooth (incremental) movement
	
	        if(args.vanishingPoint.x!=0){
	            // Eases the vanishing point 2/10 of the way to the new mapped position, e.g. 640
	            // toward 740 gives 660; integer division means a gap under 5 pixels leaves it
	            // unchanged. An x of 0 marks no detection.
	            vanishingPoint.x= vanishingPoint.x+((((args.vanishingPoint.x*xScale)>>7)-vanishingPoint.x)*2/10);
	            vanishingPoint.y= vanishingPoint.y+((((args.vanishingPoint.y*yScale)>>7)-vanishingPoint.y)*2/10);
	        }
	        
	        // The view size is converted back to camera pixels for the road check; it is skipped
	        // until the view is measured and scales are known, keeping the previous result.
	        if(height!=0&&width!=0&&xScale!=0&&yScale!=0)
	        	lastRoadDetection=LaneManager.IsGoodRoad(args, (height<<7)/yScale, (width<<7)/xScale);
	
	        if(lastRoadDetection){
	            // Same easing for lane end points, each coordinate kept as is when the detection
	            // reports 0.
	            leftBottom.x= (args.leftBottom.x==0)?leftBottom.x:leftBottom.x+(((((args.leftBottom.x*xScale)>>7)-leftBottom.x)*2/10));
	            leftBottom.y= (args.leftBottom.y==0)?leftBottom.y:leftBottom.y+(((((args.leftBottom.y*yScale)>>7)-leftBottom.y)*2/10));
	
	            leftTop.x= (args.leftTop.x==0)?leftTop.x:leftTop.x+(((((args.leftTop.x*xScale)>>7)-leftTop.x)*2/10));
	            leftTop.y= (args.leftTop.y==0)?leftTop.y:leftTop.y+(((((args.leftTop.y*yScale)>>7)-leftTop.y)*2/10));
	
	            rightBottom.x= (args.rightBottom.x==0)?rightBottom.x:rightBottom.x+(((((args.rightBottom.x*xScale)>>7)-rightBottom.x)*2/10));
	            rightBottom.y= (args.rightBottom.y==0)?rightBottom.y:rightBottom.y+(((((args.rightBottom.y*yScale)>>7)-rightBottom.y)*2/10));
	
	            rightTop.x = (args.rightTop.x==0)?rightTop.x:rightTop.x+(((((args.rightTop.x*xScale)>>7)-rightTop.x)*2/10));
	            rightTop.y = (args.rightTop.y==0)?rightTop.y:rightTop.y+(((((args.rightTop.y*yScale)>>7)-rightTop.y)*2/10));			
			
				leftLineIsSolid=args.leftLineIsSolid;
				rightLineIsSolid=args.rightLineIsSolid;
			}
			
			// Deviation of the averaged vanishing point from the preview's centre column and
			// horizon, as a percent of preview width or height; the larger one is kept, e.g. x 352
			// on a 640-wide preview gives 32*100/640 = 5. A zero size divides by 1.
			int xDiffPercent=Math.abs(args.meanVanishingPoint.x-(previewWidth>>1))*100/(previewWidth==0?1:previewWidth);
			int yDiffPercent=Math.abs(args.meanVanishingPoint.y-previewHorizon)*100/((previewHeight!=0?previewHeight:1));
			diffPercent=xDiffPercent>yDiffPercent?xDiffPercent:yDiffPercent;
			startup=args.startup;
			meanVanishingPoint.x=(args.meanVanishingPoint.x*xScale)>>7;
			meanVanishingPoint.y=(args.meanVanishingPoint.y*yScale)>>7;
			invalidateView(); 
			
    	}

    	return false;
    }

	/**
	 * Returns dx/dy of the line times 128, or 0 for a horizontal line.
	 */
	private int getInverseM(Point bottom, Point top) {
		return (bottom.y - top.y == 0) ? 0 : (((bottom.x - top.x) << 7) / (bottom.y - top.y));
	}

    /**
     * Returns the line's x at a given y, e.g. bottom (100,800), top (400,450): the slope gives
     * -109, and y 500 gives (50*-109>>7)+400 = 357.
     */
    private int getLineProjectionByY(Point bottom, Point top, int y) {
		
    	return ((y-top.y)*getInverseM(bottom, top)>>7)+top.x;
	}

	/**
	 * Returns the line's y at a given x from a 1/128 slope and intercept, e.g. bottom (100,800),
	 * top (400,450): m = -149, y0 = 917, x 300 gives 567; a vertical line gets slope 0 and returns
	 * bottom.y.
	 */
	private int getLineProjectionByX(Point bottom, Point top, int x) {
		int m=((bottom.x-top.x)==0)?0:((((bottom.y-top.y)<<7)/(bottom.x-top.x)));
		int y0=bottom.y-(bottom.x*m>>7);
		return (m*x>>7)+y0;
	}

	/**
	 * invalidate goes through post so it runs on the view's UI thread whichever thread dispatched
	 * the event.
	 */
	private void invalidateView() {
		post(new Runnable() {
	
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	private static float convertDpToPixel(float dp, Context context, Resources resources, DisplayMetrics metrics){
        // Scales by density relative to 160 dpi, e.g. 2 dp at 480 dpi gives 6 pixels.
        return dp * (metrics.densityDpi / 160f);
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// The time label becomes visible only for the free feature tier; until this runs
		// checkFeatures leaves visibility alone.
		textViewTime.setVisibility(DataExchanger.featureManager.getFeatures()!=FeatureType.FREE?View.INVISIBLE:View.VISIBLE);
		isAnimationRunning=false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void start() {
		DataExchanger.eventSink.registerEventHandler(this);
		// A non-positive count becomes -1, which checkFeatures treats specially and stop refuses
		// to save.
		remainingSecondsForToday=remainingSecondsForToday<=0?-1:remainingSecondsForToday;
	}

	private void checkFeatures() {
		// Visibility is left to onAnimationEnd while the blinking animation runs.
		if(!isAnimationRunning)
			textViewTime.setVisibility(DataExchanger.featureManager.getFeatures()==FeatureType.FREE?View.VISIBLE:View.INVISIBLE);
		if(DataExchanger.featureManager.getFeatures()==FeatureType.FREE){
        	// Only reloads when no time remains; a running positive count is kept as is.
        	if(remainingSecondsForToday<=0){
	    		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getContext());
	    		Date lastRun=new Date(sharedPreferences.getLong("lastRunDate", PreferenceDefaultValues.LAST_RUN_DATE.getTime()));
	    		Date today=new Date();
		    	// Same calendar day: the stored count is used, with a stored 0 raised to 1 when
		    	// nothing had been loaded yet (-1).
		    	if(today.getDate()==lastRun.getDate()&&today.getMonth()==lastRun.getMonth()&&today.getYear()==lastRun.getYear()){
		    		int remainingSeconds=sharedPreferences.getInt("remainingSecondsForToday", 900);
		    		if(remainingSeconds==0&&remainingSecondsForToday==-1)
		    			remainingSeconds=1;
		    		remainingSecondsForToday=remainingSeconds;
		    	} else {
		    		// A new day gets at least 900 seconds; a larger stored value is kept.
		    		int remainingSeconds=sharedPreferences.getInt("remainingSecondsForToday", 900);
		    		if(remainingSeconds<900)
		    			remainingSeconds=900;
		    		remainingSecondsForToday=remainingSeconds;
		    	}
        	}
        	tryStartTimer();
        } else {
        	// Leaving the free tier stops the countdown without saving it.
        	if(timer!=null){
        		timer.cancel();
        		timer=null;
        	}
        }
	}

	@Override
	public void stop() {
		DataExchanger.eventSink.unRegisterEventHandler(this);
		
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
    	
		// Saves only for the free tier and a loaded count, so the -1 marker is never written; the
		// date lets checkFeatures tell a new day from the same one.
		if(DataExchanger.featureManager.getFeatures()==FeatureType.FREE&&remainingSecondsForToday>=0){
			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putLong("lastRunDate", new Date().getTime());
			editor.putInt("remainingSecondsForToday", remainingSecondsForToday>0?remainingSecondsForToday:0);
			editor.commit();
		}
	}

	@Override
	public void shutdown() {
		// Shutting down performs the same unregister, timer cancel and save as stop.
		stop();
	}
    	
}
