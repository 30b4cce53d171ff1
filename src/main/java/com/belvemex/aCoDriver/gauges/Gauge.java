/*
 * A draggable on-screen gauge: it inflates R.layout.gauge into itself and drives four text views
 * (top description, description, value, bottom value) whose setters skip unchanged text and either
 * write at once or post to the view's queue. A drag moves the gauge by rewriting its
 * RelativeLayout margins, clamped to the display, and a long press without movement opens
 * GaugeSettingsDialog. Size, colors, position and the gradient flag are saved to and loaded from
 * SharedPreferences under keys built from the gauge type. onEvent throttles incoming events by
 * exact class and a minimum interval.
 */
package com.belvemex.aCoDriver.gauges;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;

/**
 * Subclasses must set type before SavePreferences or LoadPreferences run, since every key is built
 * from type.toString() and a null type throws NullPointerException there.
 */
public abstract class Gauge extends RelativeLayout implements IEventHandler, View.OnTouchListener, View.OnLongClickListener {
	/**
	 * getClass() is the runtime class, so each subclass logs under its own simple name.
	 */
	protected final String TAG= this.getClass().getSimpleName();
	
	/**
	 * Ordinals 0, 1 and 2 are what SavePreferences stores, so reordering these constants changes
	 * how saved sizes load.
	 */
	public static enum TextSize { Small, Medium, Large };	
	
	//Sensitivity-value for detecting movements of the gauge (remember: pixels in is not a real measure!)
	private final int maxTouchDeviation = ConvertDpToPixel(4);
	
	/**
	 * The type name replaces %1s; a width of 1 only pads, so longer names are inserted whole.
	 */
	private static final String GAUGE_SIZE = "GAUGE_%1s_SIZE";
	private static final String GAUGE_BACKGROUND_COLOR = "GAUGE_%1s_BACKGROUND_COLOR";
	private static final String GAUGE_TEXTCOLOR_COLOR = "GAUGE_%1s_TEXTCOLOR_COLOR";
	private static final String GAUGE_LEFT_MARGIN = "GAUGE_%1s_LEFT_MARGIN";
	private static final String GAUGE_TOP_MARGIN = "GAUGE_%1s_TOP_MARGIN";
	private static final String GAUGE_HAS_GRADIENT = "GAUGE_%1s_HAS_GRADIENT";
	
	/**
	 * onEvent compares classes with !=, so events of a subclass of this class are ignored too.
	 */
	protected Class<?> eventType;
	protected GaugeType type;	
	/**
	 * Milliseconds, compared with differences of SystemClock.uptimeMillis() in onEvent.
	 */
	protected long minimumTimeBetweenUpdates=500;
	protected TextSize textSize=TextSize.Small;
	
	/**
	 * Opaque default background; LoadPreferences replaces it with a stored or random color.
	 */
	private int color=0xFF43697E ;	
	private boolean hasGradient = true;
	private boolean isMoving;
	private Context context;
	private WindowManager windowManager;
	
	private TextView textViewBottomValue;
	private TextView textViewValue;
	private TextView textViewDescription;
	private TextView textViewTopDescription;
	
	/**
	 * Raw screen position minus the margins at ACTION_DOWN, so during a drag the margin is the raw
	 * position minus this delta.
	 */
	private int _xDelta;
	private int _yDelta;
	/**
	 * Touch position inside the view at ACTION_DOWN.
	 */
	private int offset_x;
    private int offset_y;
    /**
     * Accumulated travel of one gesture, reset on ACTION_DOWN and compared with maxTouchDeviation.
     */
    private int totalXDelta;
	private int totalYDelta;
    /**
     * Uptime of the last accepted event; 0 lets the first event pass once uptime exceeds
     * minimumTimeBetweenUpdates.
     */
    protected volatile long last = 0;

    /**
     * Called at the end of each constructor, after the layout is inflated, so the text views
     * exist; subclass field initializers have not run yet at that point.
     */
    protected abstract void Init();
    
	public Gauge(Context context) {
		super(context);
		Initialize(context);
		Init();
	}

	public Gauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize(context);
		
		TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.Gauge);
		// Only the description attribute is handled; any other attribute is ignored.
		final int N = attributeArray.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = attributeArray.getIndex(i);
			switch (attr) {
			case R.styleable.Gauge_description:
				textViewDescription.setText(attributeArray.getString(attr));
				break;
			}
		}
		// Recycled before Init, so subclasses never see this TypedArray.
		attributeArray.recycle();	
		Init();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();		
		// Applied here because SetTextSize resizes the layout params, which the parent supplies;
		// in a constructor they can still be null.
		SetTextSize(textSize);		
	}
	
	/**
	 * Must run before any setter, since every setter dereferences one of the four views looked up
	 * here.
	 */
	private void Initialize(Context context){
		this.context=context;
		 LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 li.inflate(R.layout.gauge, this);
		 
		textViewTopDescription=(TextView) findViewById(R.id.gauge_top_description);
		textViewDescription=(TextView) findViewById(R.id.gauge_description);
		textViewValue=(TextView) findViewById(R.id.gauge_indicator);
		textViewBottomValue=(TextView) findViewById(R.id.gauge_bottom_indicator);
		
		windowManager=((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		setOnLongClickListener(this);
		setOnTouchListener(this);	
		// Placeholder value; it is posted, so it shows only once the view's message queue runs.
		SetValue("-");
	}

	@Override
	public void onSizeChanged( int w, int h, int oldw, int oldh ) {
		// Repaints the background, whose gradient radius depends on the new height.
		UnSelect();
		// The larger side bounds both axes. Example: w=200, h=150 on an 800x480 display gives
		// maxWidth 600 and maxHeight 280, so margins 650/300 become 600/280; right and bottom
		// margins reset to 0.
		int maxEffectiveDimensionSize = w>h?w:h;		
	    int maxWidth=windowManager.getDefaultDisplay().getWidth()-maxEffectiveDimensionSize;
	    int maxHeight=windowManager.getDefaultDisplay().getHeight()-maxEffectiveDimensionSize;
	    LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams(); 	    
	    lp.setMargins(lp.leftMargin > maxWidth ?  maxWidth : lp.leftMargin, lp.topMargin > maxHeight ? maxHeight : lp.topMargin, 0, 0);	  
	    setLayoutParams(lp);
	    ((ViewGroup) getParent()).invalidate();
	}
	
	public GaugeType getType(){
		return type;		
	}

	/**
	 * Set description text of gauge.
	 * @param newText New description.
	 */
	protected void SetDescription(String newText, Boolean direct)
	{		
		setTextViewText(textViewDescription, newText, direct);
	}
	/**
	 * Set description text of gauge.
	 * @param newText New description.
	 */
	public void SetDescription(String newText)
	{	
		setTextViewText(textViewDescription, newText, false);
	}	
	/**
	 * Set value text of gauge.
	 * @param newText New value.
	 */
	protected void SetValue(String newText, Boolean direct)
	{		
		setTextViewText(textViewValue, newText, direct);		
	}
	/**
	 * Set value text of gauge.
	 * @param newText New value.
	 */
	public void SetValue(String newText)
	{	
		setTextViewText(textViewValue, newText, false);
	}
	/**
	 * Set top text of gauge.
	 * @param newText New top text.
	 */
	protected void SetTopText (String newText, Boolean direct)
	{
		setTextViewText(textViewTopDescription, newText, direct);		
	}
	/**
	 * Set top text of gauge.
	 * @param newText New top text.
	 */
	public void SetTopText (String newText)
	{
		setTextViewText(textViewTopDescription, newText, false);
	}
	
	/**
	 * Set bottom value text of gauge.
	 * @param newText New bottom value.
	 */
	protected void SetBottomValue (String newText, Boolean direct)
	{			
		setTextViewText(textViewBottomValue, newText, direct);
	}
	/**
	 * Set bottom value text of gauge.
	 * @param newText New bottom value.
	 */
	public void SetBottomValue (String newText)
	{
		setTextViewText(textViewBottomValue, newText, false);
	}
	
	/**
	 * With direct true the text is set at once and the caller must be on the UI thread; with false
	 * a Runnable is posted to the view, so callers on other threads can use it.
	 */
	private void setTextViewText(final TextView textview, final String value, Boolean direct) {
		if (!textview.getText().equals(value)) {
			if (direct) {
				textview.setText(value, TextView.BufferType.SPANNABLE);
			} else {
				textview.post(new Runnable() {
					public void run() {
						textview.setText(value, TextView.BufferType.SPANNABLE);
					}
				});
			}
		}
	}

	/**
	 * Set the background color for the gauge.
	 * @param color android.Color
	 */
	public void SetBackgroundColor(int color) {
		// UnSelect repaints with the new color right away.
		this.color = color;
		UnSelect();    	    	
	}
	
	/**
	 * Marks the gauge as selected (i.e. when it is moved).
	 */
	public void Select() {
		// Selected look: darker or brighter centre, base color, then the outer color, fully opaque
		// and sized from the width.
		int outerColor = hasGradient ? calculateOuterGradient() : color;
		int centerColor = hasGradient ? calculateInnerGradient() : color;	
		setBackgroundDrawable(new DrawableGradient(new int[]{centerColor, color, outerColor}, 9, getWidth() - 20).SetTransparency(0));		
	}
	/**
	 * Restores the gauge as unselected.
	 */
    public void UnSelect() {
    	// Unselected look: base color in the centre, fading only to the outer color, sized from
    	// the height.
    	int outerColor = hasGradient ? calculateOuterGradient() : color;
    	setBackgroundDrawable(new DrawableGradient(new int[]{color, color, outerColor}, 9, getHeight() - 20));    	
    }
        
    /**
     * Oval radial gradient centred in the view. A radius below 1 is raised to 1, which happens
     * when the view is 20 px or smaller; setup exceptions are printed and the drawable keeps what
     * was set before them.
     */
    public class DrawableGradient extends GradientDrawable {
    	DrawableGradient(int[] colors, int cornerRadius, int radius) {
    		super(Orientation.TL_BR, colors); 
    		if (radius < 1) {
    			radius = 1;
    		}
    		try {
				setShape(GradientDrawable.OVAL);
				setGradientType(GradientDrawable.RADIAL_GRADIENT);
				
				setGradientRadius(radius);
				setGradientCenter(0.5f, 0.5f);
				setCornerRadius(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
    			
    	    
    	 }
    	
    	public DrawableGradient SetTransparency(int transparencyPercent) {
    		// Integer arithmetic: 0 gives alpha 255, 50 gives 255-127=128, 100 gives 0.
    		setAlpha(255 - ((transparencyPercent * 255)/100));
    		return this;
    	} 	 
    }	

	/**
	 * Set the gauge's size.
	 * Possible values: 0=small, 1=medium, 2=large	
	 */
	public void SetTextSize(TextSize newTextSize) {
        // -1 tells the overload to use each size's own default text size.
        SetTextSize(newTextSize, -1);
    }
	
	/**
	 * Small, Medium and Large use 16, 20 and 26 dp text in a 70, 90 or 110 dp square box. A
	 * positive forced size replaces only the text size, never the box. Top and bottom views with
	 * empty text get size 0, so set their text before calling this.
	 */
	protected void SetTextSize(TextSize newTextSize, int forcedTextSizeInDp){		
		LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        switch (newTextSize) {
            case Small:
            	textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(16));
                textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(16));

                if (textViewBottomValue.getText().length() > 0) {
                    textViewBottomValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(16));                    
                } else {
                	textViewBottomValue.setTextSize(0);                    	
                }
                
                if(textViewTopDescription.getText().length() > 0) {
                	textViewTopDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(16));
                } else {                	
                	textViewTopDescription.setTextSize(0);                    	
                }
                
                // Remembered so onAttachedToWindow and SavePreferences reuse the current size.
                textSize = TextSize.Small;
                layoutParams.width=ConvertDpToPixel(70);
                layoutParams.height=ConvertDpToPixel(70);
                break;
            case Medium:
                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(20));
                textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(20));

                if (textViewBottomValue.getText().length() > 0) {
                    textViewBottomValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(20));                    
                } else {
                	textViewBottomValue.setTextSize(0);                    	
                }                
                if(textViewTopDescription.getText().length() > 0) {
                	textViewTopDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(20));
                } else {                	
                	textViewTopDescription.setTextSize(0);                    	
                }
                
                textSize= TextSize.Medium;
                layoutParams.width=ConvertDpToPixel(90);
                layoutParams.height=ConvertDpToPixel(90);
                break;
            case Large:
                textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(26));
                textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(26));
                if (textViewBottomValue.getText().length() > 0) {
                    textViewBottomValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(26));                    
                } else {
                	textViewBottomValue.setTextSize(0);                    	
                }
                if(textViewTopDescription.getText().length() > 0) {
                	textViewTopDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, forcedTextSizeInDp > 0 ? ConvertDpToPixel(forcedTextSizeInDp): ConvertDpToPixel(26));
                } else {                	
                	textViewTopDescription.setTextSize(0);                    	
                }
                
                textSize= TextSize.Large;
                layoutParams.width=ConvertDpToPixel(110);
                layoutParams.height=ConvertDpToPixel(110);
                break;
            default:
                break;
        }
        setLayoutParams(layoutParams);
	}
	
	/**
	 * Truncates toward zero: at density 1.5, 70 dp gives 105 px and 4 dp gives 6 px.
	 */
	private int ConvertDpToPixel(int dps) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
	}
	
	/**
	 * Only writes to the editor; the caller must commit or apply it.
	 */
	public void SavePreferences(SharedPreferences.Editor edit){
		edit.putInt(String.format(GAUGE_SIZE, type.toString()), GetTextSize().ordinal());    	
    	edit.putInt(String.format(GAUGE_BACKGROUND_COLOR, type.toString()), GetBackgroundColor());
    	edit.putInt(String.format(GAUGE_TEXTCOLOR_COLOR, type.toString()), GetTextColor());
    	
    	RelativeLayout.LayoutParams layoutparams =(RelativeLayout.LayoutParams)getLayoutParams();
        edit.putInt(String.format(GAUGE_LEFT_MARGIN, type.toString()), layoutparams.leftMargin);
        edit.putInt(String.format(GAUGE_TOP_MARGIN, type.toString()), layoutparams.topMargin);
    	edit.putBoolean(String.format(GAUGE_HAS_GRADIENT, type.toString()), GetHasGradient());
	}
		
	public void LoadPreferences(SharedPreferences settings){
		// A multiple of 5 from 0 to 95, so default margins fall between 10 and 105 and new gauges
		// need not stack exactly.
		int offSet=(int)(Math.random() * 20)*5;

        /*
         * generate a random color for use if a color hasn't been set
         */
        int random = (int)(Math.random() * 0xFFFFFF);
        // Forces full opacity onto the random RGB.
        random = 255 << 24 | random;
        // Mean of the red, green and blue channels picks a readable text color: for 0xFF204060,
        // (32+64+96)/3=64, which is at most 136, so the text is white; brighter colors get black.
        int average = (((random & 0x00FF0000) >> 16) + ((random & 0x0000FF00) >> 8) + (random & 0x000000FF)) / 3;
        int inverse = (average<=136)?0xFFFFFFFF:0xFF000000;

        /*
         * Customized view
         */
    	SetTextSize(TextSize.values()[settings.getInt(String.format(GAUGE_SIZE, type.toString()), 0)]);    	
    	SetBackgroundColor(settings.getInt(String.format(GAUGE_BACKGROUND_COLOR, type.toString()), random));    	
    	SetTextColor(settings.getInt(String.format(GAUGE_TEXTCOLOR_COLOR, type.toString()), inverse));
    	
    	RelativeLayout.LayoutParams layoutparams =(RelativeLayout.LayoutParams)getLayoutParams(); 
        layoutparams.leftMargin=settings.getInt(String.format(GAUGE_LEFT_MARGIN, type.toString()), 10+offSet);
        layoutparams.topMargin=settings.getInt(String.format(GAUGE_TOP_MARGIN, type.toString()), 10+offSet);
        setLayoutParams(layoutparams);
        SetHasGradient(settings.getBoolean(String.format(GAUGE_HAS_GRADIENT, type.toString()), true));
	}

	/**
	 * Get the gauge's size. Possible values: 0=small, 1=medium, 2=large.
	 */
	public TextSize GetTextSize() {
		return textSize;		
	}

	/**
	 * Calculate the outer gradient color: black for bright background colors,
	 * full brightness of the same hue for dark ones. The alpha is kept.
	 */    
    private int calculateOuterGradient() {        
        // Example with the default 0xFF43697E: the HSV value is 126/255, about 0.49, below 0.5, so
        // it becomes 1 (full brightness, same hue); 0.5 or more becomes black. The alpha is
        // reattached at the end.
        int alpha = (color >> 24) & 0xff;
        int myColor = 0x00FFFFFF & color;
        float[] hsv = new float[3];
        Color.colorToHSV(myColor, hsv);
        hsv[2] = hsv[2] >= 0.5 ? 0 : 1;
        int satColor = Color.HSVToColor(hsv);
        satColor = satColor & 0x00FFFFFF;
        return satColor | (alpha << 24);
    }
    
    /**
     * Calculate the color for a darker or brighter background than the normal color.
     */
    private int calculateInnerGradient() {        
        int alpha = (color >> 24) & 0xff;
        int myColor = 0x00FFFFFF & color;
        float[] hsv = new float[3];
        Color.colorToHSV(myColor, hsv);
        // Lowers the value by 0.2 unless that falls below 0.3, then uses full brightness: 0.8
        // gives 0.6, while the default color's 0.49 gives 0.29 and so becomes 1.
        hsv[2] = (float) (hsv[2] - 0.2 >= 0.3 ? hsv[2] - 0.2 : 1);
        int satColor = Color.HSVToColor(hsv);
        satColor=satColor & 0x00FFFFFF;
        return satColor | (alpha << 24);
    }
	/**
	 * Get the current used color for text
	 */
	public int GetTextColor(){
		// Reading one view suffices because SetTextColor gives all four the same color.
		return textViewDescription.getCurrentTextColor();
	}
	
	/**
	 * Set the text color of the text related views
	 * @param color the color to set
	 */
	public void SetTextColor(int color){
		textViewDescription.setTextColor(color);
		textViewValue.setTextColor(color);
		textViewBottomValue.setTextColor(color);
		textViewTopDescription.setTextColor(color);
	}
	/**
	 * Returns if gauge has gradient activated
	 */
	public boolean GetHasGradient(){
		return hasGradient;
	}
	/**
	 * Sets the gradient parameter for the gauge.
	 * @param hasGradient is set to true, the gauge will have a gradient
	 */
	public void SetHasGradient(boolean hasGradient){
		this.hasGradient = hasGradient;
        UnSelect();
	}
    
    /**
     * Returns the current background color.
     * @return color android.Color
     */
	public int GetBackgroundColor() {
		return color;		
	}	
	
	public boolean onTouch(View view, MotionEvent event) {				
	    Log.d(TAG, String.format("View MotionEventId %1d x:%2.2f y:%3.2f", event.getActionMasked(), event.getX(), event.getY())); 
	    // Raw coordinates are screen-based and stay steady while the view moves, unlike getX and
	    // getY.
	    int X = (int) event.getRawX();
	    int Y = (int) event.getRawY();
	    int w,h;
	    switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
	    
	    
        case MotionEvent.ACTION_DOWN:
            Log.d(TAG, String.format("DOWN x: %d y:%d xo: %d yo: %d", (int) event.getX(),(int)event.getY(),offset_x,offset_y));

            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams(); 
             // Example: a press at raw X 300 with leftMargin 100 gives _xDelta 200, so a later raw
             // X of 350 places the gauge at 150.
             _xDelta = X - lParams.leftMargin;
             _yDelta = Y - lParams.topMargin;
            
            offset_x = (int) event.getX() ;
            offset_y = (int) event.getY() ;
            totalXDelta = 0;
            totalYDelta = 0;
            isMoving = false;
            
            // Highlights the gauge and gives haptic feedback; only ACTION_DOWN is forwarded to
            // displayDimManager.
            Select();
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            DataExchanger.displayDimManager.onTouch(view, event);
            
            break;
        case MotionEvent.ACTION_UP:
            Log.d(TAG, String.format("UP x: %d y:%d xo: %d yo: %d", (int) event.getX(),(int)event.getY(),offset_x,offset_y));
            isMoving = false;
        	UnSelect();
            
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        case MotionEvent.ACTION_MOVE:            
            
            // getX is relative to the view, which moves on each MOVE, so this is the finger's
            // drift against the gauge's current position.
            int deltaXsinceLastMove = (int) event.getX() - offset_x;
            int deltaYsinceLastMove = (int) event.getY() - offset_y;
            
            totalXDelta += deltaXsinceLastMove;
            totalYDelta += deltaYsinceLastMove;          
            
            // This counts as a move only once the accumulated travel in any direction exceeds about
            // 4 dp. Until then onTouch returns false, so a long press still reaches onLongClick.
            if (Math.abs(totalXDelta) > maxTouchDeviation || Math.abs(totalYDelta) > maxTouchDeviation) {
                    isMoving = true;
            }
            
            // keep the gauge inside the display
            w=windowManager.getDefaultDisplay().getWidth()-getWidth();
            h=windowManager.getDefaultDisplay().getHeight()-getWidth();
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams(); 
            // Shifts the margins by the drift, clamped to the range 0 to w or h.
            lp.setMargins(lp.leftMargin+deltaXsinceLastMove < 0 ?  0 : (lp.leftMargin+deltaXsinceLastMove > w ?  w : lp.leftMargin+deltaXsinceLastMove),
            		lp.topMargin+deltaYsinceLastMove < 0 ? 0 : (lp.topMargin+deltaYsinceLastMove > h ? h : lp.topMargin+deltaYsinceLastMove), 0, 0);
    	    
            setLayoutParams(lp);
            
            Log.d(TAG, String.format("MOVE x: %d y:%d xo: %d yo: %d lm: %d rm:%d", (int) event.getX(),(int)event.getY(),offset_x,offset_y, lp.leftMargin, lp.topMargin));
            
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

            // Absolute placement from the raw position minus the ACTION_DOWN delta, clamped the
            // same way; with w=600, raw 900 and _xDelta 200 give 700, stored as 600. These values
            // replace the shifted ones above.
            layoutParams.leftMargin = X - _xDelta < 0 ? 0:(X - _xDelta > w ? w:(X - _xDelta));
            layoutParams.topMargin = Y - _yDelta < 0 ? 0: (Y - _yDelta > h ? h:(Y - _yDelta));
            layoutParams.rightMargin = -250;
            layoutParams.bottomMargin = -250;
            setLayoutParams(layoutParams);
            break;
        case MotionEvent.ACTION_CANCEL:
            Log.d(TAG, String.format("CANCEL x: %d y:%d xo: %d yo: %d", (int) event.getX(),(int)event.getY(),offset_x,offset_y));
            UnSelect();
            isMoving = false;
            break;
        }
	    
	    // update Root layout view because 
	    // after every change it will redraw itself
	    invalidate();
	    ((ViewGroup) getParent()).invalidate();
	    // True only after the gesture moved past the threshold, consuming the event; false lets
	    // the long-press detection continue.
	    return isMoving;
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press during a drag is declined; otherwise the settings dialog opens and the
		// click counts as consumed.
		if(isMoving) return false;
		Dialog settingsDialog= new GaugeSettingsDialog(context, this);
		settingsDialog.show();
		return true;
	}	
	
	 public GaugeType getGaugeType(){
	    	return type;
	    }
	
	 /**
	  * Returns true when the event is ignored, because its class is not exactly eventType or it
	  * comes too soon, and false when accepted. Only accepted events update last: with a 500 ms
	  * minimum and last=1000, an event at 1300 is ignored and one at 1600 is accepted, setting
	  * last to 1600.
	  */
	 public boolean onEvent(EventArgs e) {
			long now = SystemClock.uptimeMillis();
	        long diff = now - last;
	        
	        boolean ignoreEvent = (e.getClass() != eventType) || (diff < minimumTimeBetweenUpdates);

	        if(!ignoreEvent)
	        	last = now;
	
		return ignoreEvent;
	}
}
