/*
 * Holds animation state for one page sprite: one or two bitmaps, a path to travel, an oscillator
 * and an integer that bounces between two values. configure() sets the scale that loadImage() and
 * loadSecondaryImage() apply, so it has to run first; drawTo() then paints whichever bitmap
 * useSecondary selects. Each stepping method takes a time step in milliseconds and keeps its own
 * elapsed state, so path motion, oscillation and bouncing run independently. release() recycles
 * the bitmaps and nulls the helpers, after which the object can no longer be used.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

public final class PathAnimator {

	public ButtonAction buttonAction;
	public float progress;
	public float timeOffset;
	public Bitmap primaryBitmap;
	public Bitmap secondaryBitmap;
	public float durationSec;
	public Path path;
	public PathMeasure pathMeasure;
	public float pathLength;
	public Path altPath;
	public PathMeasure altPathMeasure;
	/**
	 * Package-private; drawTo() uses secondaryBitmap instead of the primary when this is true and
	 * that bitmap exists.
	 */
	boolean useSecondary;
	public boolean forward;
	public FrameListener callback;
	public FrameSet spriteFrames;
	/**
	 * Seconds for one leg of bounceStep(); cycleElapsed is kept within [0, cycleLength].
	 */
	float cycleLength;
	float cycleElapsed;
	/**
	 * Seconds for one half-swing of oscillate(); amplitude is the peak value it returns.
	 */
	public float period;
	public float amplitude;
	public float elapsed;
	boolean ascending;
	public float offset;
	int fromValue;
	int toValue;
	public Rect bounds;
	private Vector2 startPoint;
	public Vector2 endPoint;
	public Vector2 scaledEndPoint;
	private Vector2 scale;
	private String imagePath;
	private BitmapLoader bitmapLoader;
	private int frameWidth;
	private int frameHeight;
	Interpolator interpolator;
	
	public PathAnimator()
	{
		forward = true;
		cycleElapsed = 0;
		ascending = true;
		bounds = new Rect();
		startPoint = new Vector2();
		endPoint = new Vector2();
		scaledEndPoint = new Vector2();
		scale = new Vector2();
		scale.x = scale.y = 1;
		bitmapLoader = new BitmapLoader();
		useSecondary = false;
		
		// Clear any existing graphics
		if (primaryBitmap != null) primaryBitmap.recycle();
		primaryBitmap = null;
		
		if (secondaryBitmap != null) secondaryBitmap.recycle();
		secondaryBitmap = null;
		
		// Set no button action for now
		buttonAction = ButtonAction.BUTTONACTION_NONE;
		
		progress = 0.0f;
		timeOffset = 0.0f;
	}
	
	public final PointF advanceOnPath(long timeStep)
	{
		// progress is the fraction of the path covered: with durationSec = 2, a 100 ms step adds
		// 0.05, and one subtraction wraps it back to the start.
		progress += (float)timeStep / (durationSec * 1000.0f);
		if (progress > 1) progress -= 1;
		
		float[] position = new float[2];
		float [] tangent = new float[2];
		float addedDist = (progress) * pathLength;
		
		// Needs pathMeasure built over the path and pathLength set to its length; the tangent is
		// filled in but not returned.
		pathMeasure.getPosTan(addedDist, position, tangent);
		
		PointF p = new PointF();
		p.x = position[0]; p.y = position[1];
		return p;
	}
	
	public final void release()
	{
		// Bitmaps are recycled so their pixel memory is freed at once, not left for the garbage
		// collector; every method except release() needs the fields nulled here.
		bounds = null;
		startPoint = null;
		endPoint = null;
		scaledEndPoint = null;
		scale = null;
		bitmapLoader = null;
		
		path = null;
		pathMeasure = null;
		altPath = null;
		altPathMeasure = null;
		
		if (primaryBitmap != null) primaryBitmap.recycle();
		primaryBitmap = null;
		
		if (secondaryBitmap != null) secondaryBitmap.recycle();
		secondaryBitmap = null;
		
		imagePath = null;
		
		spriteFrames = null;
		callback = null;
		interpolator = null;
	}
	
	public final void loadImage(Context context, String filename)
	{
		// Load graphic from assets folder
		imagePath = new String(filename);
		
		// Load master bitmap
		Bitmap bitmap = bitmapLoader.loadBitmap(context, imagePath, false, false);
		
		// A missing asset returns early and leaves primaryBitmap as it was.
		if (bitmap == null) return;
		
		frameWidth = bitmap.getWidth();
		frameHeight = bitmap.getHeight();
		
		// Size follows the configure() scale and is truncated to int, e.g. a 200x100 asset with
		// scale 1.5 by 2 gives a 300x200 bitmap.
		int scaledWidth = (int)(frameWidth * scale.x);
		int scaledHeight = (int)(frameHeight * scale.y);
		
		primaryBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, bitmap.getConfig());
		
		Canvas canvas = new Canvas(primaryBitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		
		// Scale if needed
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, scaledWidth, scaledHeight), paint);
	}
	
	public final void loadScaledImage(Context context, String filename, int width, int height, boolean secondary)
	{
		// Load graphic from assets folder
		imagePath = new String(filename);
		
		Bitmap bitmap;
		
		try {
			bitmap = bitmapLoader.loadBitmap(context, imagePath, false, false);
			// A null bitmap or any load exception returns early, leaving the target bitmap field
			// unchanged.
			if (bitmap == null) return;
		} catch (Exception ex)	{ return; }
		
		// Unlike loadImage(), the size is the given width and height, not the configure() scale,
		// and the source bitmap is recycled after drawing.
		frameWidth = width;
		frameHeight = height;
		
		Canvas canvas;
		
		if (secondary == false)
		{
			primaryBitmap = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
			canvas = new Canvas(primaryBitmap);
		}
		else
		{
			secondaryBitmap = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
			canvas = new Canvas(secondaryBitmap);
		}
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		
		// Scale if needed
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, frameWidth, frameHeight), paint);
		
		bitmap.recycle();
	}
	
	public final void drawTo(Canvas canvas, float x, float y, Paint paint)
	{
		// Falls back to the primary bitmap when the secondary is missing or not selected, and
		// draws nothing if neither exists.
		if (secondaryBitmap != null && useSecondary == true)
			canvas.drawBitmap(secondaryBitmap, x, y, paint);
		else if (primaryBitmap != null)
			canvas.drawBitmap(primaryBitmap, x, y, paint);
	}
	
	public final void configure(PointF start, PointF end, Rect bounds)
	{
		startPoint.set(start);
		endPoint.set(end);
		
		// Copied field by field, so the scaling below never changes the caller's Rect.
		this.bounds.left = bounds.left; this.bounds.right = bounds.right;
		this.bounds.top = bounds.top; this.bounds.bottom = bounds.bottom;
		
		// start.x and start.y act as the reference width and height: a 1024-wide page with start.x
		// = 512 gives scale.x = 2, doubling bounds and endPoint horizontally; a zero there gives
		// an infinite scale.
		scale.x = BookPage.pageWidth / start.x;
		scale.y = BookPage.pageHeight / start.y;
		
		// Resize image if page and asset sizes don't match
		this.bounds.left *= scale.x; this.bounds.right *= scale.x;
		this.bounds.top *= scale.y; this.bounds.bottom *= scale.y;
		endPoint.x *= scale.x; endPoint.y *= scale.y;
		scaledEndPoint.set(endPoint);
	}
		
	public final float oscillate(long timeStep)
	{
		float timeDeltaSec = 0.0f;
		
		if (forward == true)
			timeDeltaSec = (float)timeStep / 1000.0f;
		else
			timeDeltaSec = -(float)timeStep / 1000.0f;
		
		// elapsed moves forward or back by the step in seconds and is clamped to [0, period].
		elapsed += timeDeltaSec;
		if (elapsed < 0) elapsed = 0;

		if (elapsed > period) elapsed = period;
		
		// interpolator must be set before the first call, and period must be non-zero.
		float eased = interpolator.getInterpolation(elapsed / period);
		
		// Reaching either end flips direction for the next call, so elapsed sweeps 0 to period and
		// back like a pendulum.
		if (elapsed >= period)
		{
			// Reverse at end of the loop
			forward = !forward;
			elapsed = period;
		}
		
		if (elapsed <= 0)
		{
			// Reverse at start of the loop
			forward = !forward;
			elapsed = 0;
		}
		
		// Maps eased 0..1 onto -amplitude..+amplitude; amplitude 10 with eased 0.25 returns -5.
		return -amplitude + 2.0f * amplitude * eased;
	}
	
	public final void loadSecondaryImage(Context context, String filename)
	{
		// Load graphic from assets folder
		imagePath = new String(filename);
		
		// Load master bitmap
		Bitmap bitmap = bitmapLoader.loadBitmap(context, imagePath, false, false);
		
		// Same scaling as loadImage(), but the result goes to secondaryBitmap; a failed load
		// leaves it unchanged.
		if (bitmap != null)
		{
			frameWidth = bitmap.getWidth();
			frameHeight = bitmap.getHeight();
			
			int scaledWidth = (int)(frameWidth * scale.x);
			int scaledHeight = (int)(frameHeight * scale.y);
			
			secondaryBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, bitmap.getConfig());
			Canvas canvas = new Canvas(secondaryBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			
			// Scale if needed
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, scaledWidth, scaledHeight), paint);
		}
	}
	
	final int bounceStep(long timeStep)
	{
		int currentValue = 0;
		
		// cycleElapsed walks up or down in seconds; an overshoot past either end is reflected
		// back, so the value bounces within [0, cycleLength].
		if (ascending == true)
			cycleElapsed += (float)timeStep / 1000.0f;
		else
			cycleElapsed -= (float)timeStep / 1000.0f;
		
		float progress = cycleElapsed / cycleLength;
		
		if (progress > 1)
		{
			/* We hit end, so shift down */
			cycleElapsed = cycleLength - (cycleElapsed - cycleLength);
			
			/* Keep within range for safety */
			progress = 1;
			
			/* Reverse direction */
			ascending = false;
		}
		
		if (progress < 0)
		{
			/* We hit beginning so reverse */
			cycleElapsed = -cycleElapsed;
			
			/* Reverse direction */
			ascending = true;
			/* Keep within range for safety */
			progress = 0;
		}
		
		// Linear map onto the integer range, truncated toward zero: fromValue 10, toValue 20 and
		// progress 0.55 give 15.
		float value = toValue - fromValue;
		currentValue = fromValue + (int)(progress * value);
		
		return(currentValue);
	}
}
