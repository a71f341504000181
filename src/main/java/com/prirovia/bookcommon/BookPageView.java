/*
 * Renders an animated book page. startBook turns each FrameSet of a BookData into a PathAnimator
 * with its bitmaps, easing, oscillation, pulsing alpha, orbit and curved path, and records when
 * the last timed animation ends. onDraw then runs every frame. It first shows the startup image,
 * fading and enlarging it over the elements' start poses. It then draws each element at its eased
 * or end pose, plays element sounds and draws particles and the hit-map overlay, and it calls
 * invalidate to keep the loop going. Once every element is complete, finished is set and
 * onTouchEvent starts acting on touches, often through an AlertDialog whose listeners hold this
 * view and clear busy. release recycles the startup image and nulls fields, including paint and
 * pages, that onDraw and onTouchEvent read.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A self-drawing view whose state is driven by the frame loop in onDraw and by static flags in
 * AppState and BookPage.
 */
public final class BookPageView extends BaseView {
	
	/**
	 * Set when a read-mode button opens a dialog; dismissDialog cancels it and clears the field,
	 * and release drops it.
	 */
	public AlertDialog dialog;
	/**
	 * Set by startBook; its frameSets build pages, and hasParticles decides whether particles are
	 * created and drawn.
	 */
	BookData book;
	/**
	 * When true, startBook skips the flip sound and the startup timing, and onDraw draws every
	 * element at its end pose and never navigates on totalDuration.
	 */
	boolean resuming;
	/**
	 * One PathAnimator per FrameSet, in frameSets order; later entries draw on top, so touch hit
	 * tests walk from the end to find the topmost element first.
	 */
	List pages = new ArrayList();
	/**
	 * Drawn by onDraw until fadeProgress reaches fadeStart plus fadeDuration, then recycled and
	 * set to null so the startup phase cannot come back.
	 */
	Bitmap startupImage;
	/**
	 * In milliseconds, the same unit as elapsedTime; startBook takes it from
	 * SoundManager.getPlayingDuration when not resuming.
	 */
	long startTime; // time at which the element animations start
	/**
	 * For example, startTime 2000 with one element of startDelay 0.5 and animDuration 1.5 gives
	 * 500 + 1500 + 2000 = 4000.
	 */
	long totalDuration; // time at which the last element animation ends
	long elapsedTime; // time elapsed since the animations started
	/**
	 * Makes SoundManager.resumeAll run only once, on the first frame after the startup phase.
	 */
	boolean endShown = false;
	/**
	 * Makes the background music start at most once from onDraw; while music is muted it stays
	 * false and the check repeats each frame.
	 */
	boolean endMusicStarted = false;
	/**
	 * Set by onDraw once every element is complete, or at once when resuming; this class never
	 * sets it back to false, and until then onTouchEvent consumes touches without acting.
	 */
	boolean finished = false;
	/**
	 * Advanced by frameDelta in milliseconds on each startup frame and compared with
	 * AppState.fadeStart and AppState.fadeDuration.
	 */
	int fadeProgress = 0; // counter for fading startup image
	/**
	 * Eases the startup fade so the alpha and scale change quickly at first and slowly near the
	 * end.
	 */
	DecelerateInterpolator fadeInterpolator = new DecelerateInterpolator();
	boolean interactive = false;
	
    /**
     * Marks the page view active in AppState and creates the paint, touch point and base matrix
     * that drawing and touch handling use.
     */
    public BookPageView(Context context)
    {
        super(context);
        AppState.pageViewActive = true;
        this.context = context;
        paint = new Paint();
        touching = false;
        fadeOffset = 0;
        touchPoint = new PointF(0.0f, 0.0f);
        baseMatrix = new Matrix();
        // Clearing the will-not-draw flag ensures Android calls onDraw, which drives the whole
        // animation and redraw loop.
        setWillNotDraw(false);
    }
    
    /**
     * Returns every element to its primary image, undoing the highlight that ACTION_DOWN sets on a
     * button element.
     */
    final void resetPageFlags()
    {
        for(int i = 0; i < pages.size(); i++)
            ((PathAnimator)pages.get(i)).useSecondary = false;

    }
    
    /**
     * Cancelling before dismissing lets the dialog's cancel listener run; the field is then
     * cleared, so a second call does nothing.
     */
    @Override
    public final void dismissDialog()
    {
        if(dialog != null)
        {
            dialog.cancel();
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Rebuilds pages from newBook, loads each element's bitmaps and effect settings, and computes
     * totalDuration. It must run before onDraw animates elements, since onDraw reads the animator
     * fields set here. It resets the frame clocks and elapsedTime and clears busy at the end, so
     * touches are accepted again.
     */
    public final void startBook(BookData newBook, boolean newResuming)
    {
                BitmapLoader bitmapLoader = new BitmapLoader();
        	if(!this.resuming)
        	{
                	startupImage = bitmapLoader.loadBitmap(AppState.appContext, "images/ombook_startup.png", true, false);
        	}
                
        	this.book = newBook;
        	resuming = newResuming;
        	if(!resuming)
        	{
                	SoundManager.getInstance();
                	SoundManager.loadSound(AppState.pageFlipSound, AppState.pageFlipVolume, AppState.pageFlipLoops);

                	SoundManager.getInstance();
                	// Element timings are measured from this offset rather than from zero.
                	startTime = SoundManager.getPlayingDuration();
        	}
        	// Starting from startTime means a book with no element ending later gives a
        	// totalDuration equal to startTime.
        	totalDuration = startTime;
        	// A second start replaces the elements of the first.
        	for(int i = 0; i < pages.size(); i++)
        	    ((PathAnimator)pages.get(i)).release();
        	pages.clear();
        	// Each FrameSet becomes one animator at the same index, so pages and frameSets stay in
        	// step.
        	for(int frameIndex = 0; frameIndex < book.frameSets.size(); frameIndex++)
        	{
        	    PathAnimator animator = new PathAnimator();
        	    pages.add(animator);
        	    FrameSet frameSet = (FrameSet)book.frameSets.get(frameIndex);
        	    animator.spriteFrames = frameSet;
                	// configure gets the element's end position and bounds; onTouchEvent later
                	// hit-tests against the animator's bounds.
                	animator.configure(book.scale, frameSet.transform.endPos, frameSet.bounds);
                	
                	
                	// On this SDK level only, the loader first asks for a name with "_sm" added
                	// after the first dot, and falls back to the full name when that bitmap comes
                	// back null.
                	if(AppState.sdkVersion == Build.VERSION_CODES.JELLY_BEAN){
                		if(frameSet.primaryImage != null)
                		{
                			// A primaryImage equal to the bare folder prefix names no file, so
                			// nothing is loaded and the element is skipped when drawn unless it is
                			// a particle element.
                			if(!"images/".equals(frameSet.primaryImage)){
                    	            String[] nameParts = frameSet.primaryImage.split("\\.");
                    	            // If the image name has more than just "filetype" part of its name
                    	            if(nameParts.length > 0){
                    	            	// Only the text before the first dot and the text after it
                    	            	// are kept. images/tree.png becomes images/tree_sm.png,
                    	            	// a.b.png becomes a_sm.b, and images/tree images/tree_sm.
                    	            	String smImage = nameParts.length > 1 ? nameParts[0] + "_sm." + nameParts[1] : nameParts[0] + "_sm";
                    	            	// The last argument picks the target: false fills
                    	            	// primaryBitmap and true fills secondaryBitmap, as the
                    	            	// null checks after each call show.
                    	            	animator.loadScaledImage(getContext(), smImage, frameSet.size.x, frameSet.size.y, false);
                    	            	// If image could not be found then use original image instead
                    	            	if(animator.primaryBitmap == null){
                    	            		animator.loadScaledImage(getContext(), frameSet.primaryImage, frameSet.size.x, frameSet.size.y, false);
                    	            	}
                    	            }
                			}
                		}

                        	// The secondary image uses the same "_sm" attempt and fallback,
                        	// writing secondaryBitmap.
                        	if(frameSet.secondaryImage.equals("") == false){
                        	    String[] nameParts = frameSet.secondaryImage.split("\\.");
                        	    // If the image name has more than just "filetype" part of its name
                        	    if(nameParts.length > 0){
                        	    	String smImage = nameParts.length > 1 ? nameParts[0] + "_sm." + nameParts[1] : nameParts[0] + "_sm";
                        	    	animator.loadScaledImage(getContext(),
                        	    			smImage, 
                                				frameSet.size.x, 
                                				frameSet.size.y, 
                                				true);
                                // If image could not be found then use original image instead
                                	if(animator.secondaryBitmap == null){
                                		animator.loadScaledImage(getContext(),
                                        			frameSet.secondaryImage, 
                                        			frameSet.size.x, 
                                        			frameSet.size.y, 
                                        			true);
                                    	}
                        	    }
                            
                        	}
                	}
                	else{
                		// Other SDK levels load the full image names directly, with no "_sm"
                		// attempt.
                		if(frameSet.primaryImage != null){
                			if(!"images/".equals(frameSet.primaryImage)){
                    	    	    animator.loadScaledImage(getContext(), 
                    	    				frameSet.primaryImage, 
                    	    				frameSet.size.x, 
                    	    				frameSet.size.y, 
                    	    				false);
                			}
                    	}

                    	if(frameSet.secondaryImage.equals("") == false){
                    	    animator.loadScaledImage(getContext(), 
                    			    		frameSet.secondaryImage, 
                    			    		frameSet.size.x, 
                    			    		frameSet.size.y, 
                    			    		true);
                    	}                		
                	}
                	// Easing of the timed animation
                	if (frameSet.interpolatorType != InterpolatorType.NONE){
                	    if (frameSet.interpolatorType == InterpolatorType.LINEAR){
                	 	    	frameSet.interpolator = new LinearInterpolator();
                	    }
                	    else if (frameSet.interpolatorType == InterpolatorType.EASE_IN){
                	 	    	frameSet.interpolator = new AccelerateInterpolator();
                	    }
                	    else if (frameSet.interpolatorType == InterpolatorType.EASE_IN_OUT){
                	 	    	frameSet.interpolator = new AccelerateDecelerateInterpolator();
                	    }
                	    else if (frameSet.interpolatorType == InterpolatorType.EASE_OUT){
                	 	    	frameSet.interpolator = new DecelerateInterpolator();
                	    }
                	}
                	
                	// Oscillating rotation
                	if(frameSet.amplitude != 0.0){
                	    animator.amplitude = frameSet.amplitude;
                	    animator.period = frameSet.period;
                	    animator.interpolator = new AccelerateDecelerateInterpolator();
                	}

                	// Pulsing alpha
                	if(frameSet.timedAlpha == true){
                	    animator.fromValue = frameSet.fromValue;
                	    animator.toValue = frameSet.toValue;
                	    animator.cycleLength = frameSet.cycleLength;
                	}
                	// The seconds become milliseconds and the cast drops any fraction; for
                	// example, startDelay 0.25 and animDuration 1.0 with startTime 0 end at 1250.
                	long widgetEndTime = (long)((frameSet.animDuration * 1000) + (frameSet.startDelay * 1000))+startTime;
                	if (widgetEndTime > totalDuration) {
                		totalDuration = widgetEndTime;
                	}
                	// Makes images orbit
                	if (frameSet.orbitRadius != null){
                	    PointF orbitRadius = frameSet.orbitRadius;
                	    RectF pathRect = new RectF();
                	    animator.path = new Path();
                	    animator.pathMeasure = new PathMeasure();
                	    pathRect.left = (-orbitRadius.x/2);
                	    pathRect.right = (orbitRadius.x/2);
                	    pathRect.top = (-orbitRadius.y/2);
                	    pathRect.bottom = (orbitRadius.y/2);
                	    animator.path.addOval(pathRect, Path.Direction.CCW);
                	    animator.pathMeasure.setPath(animator.path, true);
                	    // The stored length and orbitDuration let advanceOnPath turn elapsed time
                	    // into a distance along the oval.
                	    animator.pathLength = animator.pathMeasure.getLength();
                	    animator.durationSec = frameSet.orbitDuration;
                	}

                	// Makes images travel a curved path
                	if(frameSet.pathControl != null){
                	    PointF startPoint;
                	    startPoint = frameSet.transform.startPos;
                	    PointF control;
                	    control = frameSet.pathControl;
                		PointF endPoint;
                	    endPoint = frameSet.transform.endPos;
                	    animator.altPath = new Path();
                	    animator.altPathMeasure = new PathMeasure();

                	    animator.altPath.moveTo(startPoint.x, startPoint.y);
                	    animator.altPath.quadTo(control.x, control.y, endPoint.x, endPoint.y);
                	    animator.altPath.quadTo(control.x, control.y, startPoint.x, startPoint.y);
                	    animator.altPathMeasure.setPath(animator.altPath, true);
                	    animator.offset = animator.altPathMeasure.getLength();
                	}
                	// Copied to the animator so touch handling can see which action the element
                	// triggers.
                	animator.buttonAction = frameSet.buttonAction;

        	}
        	// Both frame clocks restart at the current time and elapsedTime returns to zero, so
        	// element timing restarts with the new book.
        	frameStartTime = System.currentTimeMillis();
        	lastFrameTime = frameStartTime;
        	elapsedTime = 0;
                
        	if(book.hasParticles)
        	{
            		// createParticles may return null; setup, and later drawing, only happen for a
            		// non-null system.
            		particles = BookPage.createParticles();
            		if(particles != null)
            		    particles.setup(book.particleConfig);
        	}
        	// Clearing busy lets onTouchEvent act again; the read-mode buttons set it before
        	// opening their dialog.
        	busy = false;
    }
    
    @Override
    public final void startMusic()
    {
        SoundManager.getInstance();
        SoundManager.playBackground(AppState.musicName);
    }
    
    /**
     * Calls the base release, releases each animator and recycles the startup image; after this,
     * paint and pages are null, so the view must not be drawn or touched again.
     */
    @Override
    public final void release()
    {
        super.releaseView();
        overlayLayer = null;
        paint = null;
        for(int i = 0; i < pages.size(); i++)
        {
            ((PathAnimator)pages.get(i)).release();
            pages.set(i, null);
        }

        pages.clear();
        pages = null;
        matrixCache = null;
        backgroundLayer = null;
        bitmapCache = null;
        book = null;
        context = null;
        particles = null;
        if(startupImage != null)
        {
            startupImage.recycle();
            startupImage = null;
        }
        fadeInterpolator = null;
        dialog = null;
    }
    
    /**
     * Lays out nothing; everything is drawn directly in onDraw.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }

    /**
     * Runs once per frame and ends both phases with invalidate, so drawing repeats continuously.
     * Each frame updates timers and matrices, fills the page with white, and then runs either the
     * startup phase or the element phase, which has a timed branch and a resuming branch. The
     * element phase also draws the overlay, handles pending navigation and page refresh, and steps
     * the base animation.
     */
    @Override
    protected final void onDraw(Canvas canvas)
    	    {
    	        // Returns before invalidate, so the redraw loop stops once the app is released.
    	        if(AppState.released)
    	            return;
    	        paint.setFilterBitmap(true);
    	        drawCanvas = canvas;
    	        // Computed once per frame and used for every animator step, sound timer and
    	        // particle update, so all elements advance by the same time.
    	        long frameDelta = frameDelta();
    	        updateTimers();
    	        updateMatrices();
    	        advance(frameDelta);
    	        // setConcat(screenMatrix, composite) applies pageMatrix first and screenMatrix
    	        // second, mapping page coordinates to the screen.
    	        Matrix canvasCompositeMatrix = new Matrix();
    	        canvasCompositeMatrix.set(pageMatrix);
    	        canvasCompositeMatrix.setConcat(screenMatrix, canvasCompositeMatrix);
    	        drawCanvas.setMatrix(canvasCompositeMatrix);
    	        // The rect is in page units, BookPage.width by BookPage.height, since the canvas
    	        // matrix already maps the page to the screen.
    	        Rect canvasRect = new Rect();
    	        canvasRect.top = 0;
    	        canvasRect.bottom = BookPage.height;
    	        canvasRect.left = 0;
    	        canvasRect.right = BookPage.width;
    	        // Opaque white also sets the paint alpha to 255, which
    	        // the startup image uses before the fade begins.
    	        paint.setColor(Color.WHITE);
    	        canvas.drawRect(canvasRect, paint);
    	        // The startup phase lasts while the image exists and fadeProgress is below
    	        // fadeStart plus fadeDuration; with a fadeDuration of zero, fadeProgress can never
    	        // be both above fadeStart and below that sum, so the fade branch is never entered.
    	        if(!resuming && startupImage != null && fadeProgress < AppState.fadeStart + AppState.fadeDuration)
    	        {
    	            // Before fadeStart only the startup image is drawn; after it, the elements are
    	            // drawn at their start poses beneath the fading image.
    	            if(fadeProgress > AppState.fadeStart)
    	            {
    	                for(int i = 0; i < pages.size(); i++)
    	                {
    	                    PathAnimator animator = (PathAnimator)pages.get(i);
    	                    FrameSet frameSet = animator.spriteFrames;
    	                    // Elements with no bitmap are skipped unless they are particle
    	                    // elements.
    	                    if(animator.primaryBitmap == null && !frameSet.isParticles)
    	                        continue;
    	                    ElementTransform transform = frameSet.transform;
    	                    paint.setAlpha(frameSet.startAlpha);
    	                    PointF cropOffset = new PointF();
    	                    Matrix elementMatrix = new Matrix();
    	                    float pageScaleX = transform.startScale.x;
    	                    float pageScaleY = transform.startScale.y;
    	                    float scaledTranslateX = transform.startPos.x;
    	                    float scaledTranslateY = transform.startPos.y;
    	                    float rotationAngle = transform.startAngle;
    	                    if(animator.primaryBitmap != null)
    	                    {
    	                        // Skips elements wholly off the page: left or top edge beyond the
    	                        // page, or right or bottom edge left of or above zero. For
    	                        // example, a 200-wide bitmap at scale 0.5 and x -120 ends at 100 -
    	                        // 120 = -20, so it is skipped.
    	                        if(scaledTranslateX > BookPage.width || scaledTranslateY > BookPage.height || animator.primaryBitmap.getWidth() * pageScaleX + scaledTranslateX < 0.0F || animator.primaryBitmap.getHeight() * pageScaleY + scaledTranslateY < 0.0F)
    	                            continue;
    	                        // Scaling about the view centre maps x to s*x - (s-1)*cx, and the
    	                        // translate adds (s-1)*cx back, so the bitmap's top-left lands
    	                        // exactly at the element position. For example, with s 2 and cx
    	                        // 400, 0 goes to -400 and then to T.
    	                        elementMatrix.preScale(pageScaleX, pageScaleY, viewWidth / 2, viewHeight / 2);
    	                        elementMatrix.postTranslate(scaledTranslateX + (pageScaleX - 1.0F) * viewWidth / 2.0F, scaledTranslateY + (pageScaleY - 1.0F) * viewHeight / 2.0F);
    	                        float matrixValues[] = new float[9];
    	                        elementMatrix.getValues(matrixValues);
    	                        // The translation is the
    	                        // element's top-left, so the pivot is the centre of the scaled
    	                        // bitmap.
    	                        elementMatrix.postRotate(rotationAngle, matrixValues[Matrix.MTRANS_X] + animator.primaryBitmap.getWidth() * pageScaleX / 2.0F, matrixValues[Matrix.MTRANS_Y] + animator.primaryBitmap.getHeight() * pageScaleY / 2.0F);
    	                    }
    	                    // Start poses are drawn only when both scales exceed 0.3, while the
    	                    // element phase uses 0.03.
    	                    if(pageScaleX > 0.3D && pageScaleY > 0.3D)
    	                    {
    	                        Matrix cullingMatrix = new Matrix();
    	                        cullingMatrix.set(pageMatrix);
    	                        // preConcat puts the element matrix first, so the element is
    	                        // placed on the page and the result then goes to the screen.
    	                        cullingMatrix.preConcat(elementMatrix);
    	                        cullingMatrix.setConcat(screenMatrix, cullingMatrix);
    	                        drawCanvas.setMatrix(cullingMatrix);
    	                        // cropOffset is a fresh PointF, so drawTo gets a zero offset.
    	                        animator.drawTo(canvas, cropOffset.x, cropOffset.y, paint);
    	                    }
    	                }

    	                canvas.setMatrix(pageMatrix);
    	                // For example, fadeStart 500, fadeDuration 1000 and fadeProgress 1000 give
    	                // 0.5; the decelerate curve 1-(1-0.5)^2 gives 0.75, so alpha is 255*0.25,
    	                // cast to 63, and the scale is 1 + 0.55*0.75 = 1.4125.
    	                float elapsed = (float)(fadeProgress - AppState.fadeStart) / AppState.fadeDuration;
    	                float t = fadeInterpolator.getInterpolation(elapsed);
    	                float newAlpha = 255F * (1.0F - t);
    	                if(newAlpha < 0.0F)
    	                    newAlpha = 0.0F;
    	                paint.setAlpha((int)newAlpha);
    	                float scaleAmount = 1.0F + 0.55F * t;
    	                Matrix postPageMatrix = new Matrix();
    	                Matrix scaleMatrix = new Matrix();
    	                postPageMatrix.set(pageMatrix);
    	                // Scaling about the view centre makes the image grow from the middle.
    	                // screenMatrix comes last, as for the elements.
    	                scaleMatrix.setScale(scaleAmount, scaleAmount, viewWidth / 2, viewHeight / 2);
    	                // pageMatrix is applied after the centre scale, and screenMatrix last.
    	                postPageMatrix.preConcat(scaleMatrix);
    	                postPageMatrix.setConcat(screenMatrix, postPageMatrix);
    	                drawCanvas.setMatrix(postPageMatrix);
    	            }
    	            // Before fadeStart the paint still has full alpha from the white fill and the
    	            // canvas has the composite matrix, so the image covers the page unscaled.
    	            canvas.drawBitmap(startupImage, 0.0F, 0.0F, paint);
    	            // The int cast drops any fraction of the frame time.
    	            fadeProgress = (int)(fadeProgress + frameDelta);
    	            invalidate();
    	        } else
    	        {
    	            // Background music starts once, on the first element-phase frame when not
    	            // resuming and not muted.
    	            if(!resuming && !AppState.musicMuted && !endMusicStarted)
    	            {
    	                endMusicStarted = true;
    	                SoundManager.getInstance();
    	                SoundManager.playBackground(AppState.musicName);
    	            }
    	            if(!resuming && !endShown)
    	            {
    	                endShown = true;
    	                SoundManager.getInstance();
    	                SoundManager.resumeAll();
    	            }
    	            // Resets the alpha left over from the fade before the elements are drawn.
    	            paint.setAlpha(255);
    	            if(!resuming)
    	            {
    	                // Recycling here and nulling the field makes the startup condition false
    	                // on every later frame.
    	                if(startupImage != null)
    	                {
    	                    startupImage.recycle();
    	                    startupImage = null;
    	                }
    	                // Counts elements that are done this frame; an element with nothing to
    	                // draw counts as done at once.
    	                int completeElements = 0;
    	                for(int i = 0; i < pages.size(); i++)
    	                {
    	                    PathAnimator animator = (PathAnimator)pages.get(i);
    	                    FrameSet frameSet = animator.spriteFrames;
    	                    if(animator.primaryBitmap == null && !frameSet.isParticles)
    	                    {
    	                        completeElements++;
    	                        continue;
    	                    }
    	                    
    	                    ElementTransform transform = frameSet.transform;
    	                    PointF cropOffset = new PointF();
    	                    Matrix elementMatrix = new Matrix();
    	                    boolean needsAngleProcessing = false;
    	                    float pageScaleX;
    	                    float pageScaleY;
    	                    float scaledTranslateX;
    	                    float scaledTranslateY;
    	                    float rotationAngle;
    	                    // Timed elements hold their start pose until their delay passes, then
    	                    // ease toward the end pose, then stay at the end pose with their
    	                    // continuous effects.
    	                    if(frameSet.interpolatorType != InterpolatorType.NONE){
    	                        // This local shadows the field: the element's delay in
    	                        // milliseconds plus the book's start offset, for example 500 +
    	                        // 2000 = 2500.
    	                        long startTime = (int)(frameSet.startDelay * 1000) + this.startTime;
    	                        if(elapsedTime <= startTime)
    	                        {
    	                            pageScaleX = transform.startScale.x;
    	                            pageScaleY = transform.startScale.y;
    	                            scaledTranslateX = transform.startPos.x;
    	                            scaledTranslateY = transform.startPos.y;
    	                            rotationAngle = transform.startAngle;
    	                            paint.setAlpha(frameSet.startAlpha);
    	                        } else
    	                        if(elapsedTime <= startTime + frameSet.animDuration * 1000.0F)
    	                        {
    	                            float elapsed = (float)(elapsedTime - startTime) / (frameSet.animDuration * 1000);
    	                            elapsed = elapsed <= 1.0F ? elapsed : 1.0F;
    	                            // Because the window test uses <=, a frame landing exactly on
    	                            // the end gives 1.0 and counts as complete.
    	                            if(elapsed == 1.0F)
    	                               completeElements++;
    	                            float interpolatedt = frameSet.interpolator.getInterpolation(elapsed);
    	                            if(frameSet.pathControl != null){
    	                                // Half the closed path length is one leg, so an eased
    	                                // value of 1 places the element at the end point.
    	                                float offset = interpolatedt * 0.5F * animator.offset;
    	                                float position[] = new float[2];
    	                                float tangent[] = new float[2];
    	                                animator.altPathMeasure.getPosTan(offset, position, tangent);
    	                                PointF newPosition = new PointF();
    	                                newPosition.x = position[0];
    	                                newPosition.y = position[1];
    	                                scaledTranslateX = newPosition.x;
    	                                scaledTranslateY = newPosition.y;
    	                            }
    	                            else{
    	                                // Moves on the straight line from start to end by the
    	                                // eased fraction; for example, 0.5 from x 0 to x 100 gives
    	                                // 50.
    	                                scaledTranslateX = transform.startPos.x + interpolatedt * (transform.endPos.x - transform.startPos.x);
    	                                scaledTranslateY = transform.startPos.y + interpolatedt * (transform.endPos.y - transform.startPos.y);
    	                            }
    	                            pageScaleX = transform.startScale.x + interpolatedt * (transform.endScale.x - transform.startScale.x);
    	                            pageScaleY = transform.startScale.y + interpolatedt * (transform.endScale.y - transform.startScale.y);
    	                            rotationAngle = transform.startAngle + interpolatedt * (transform.endAngle - transform.startAngle);
    	                            // Alpha is eased like the pose, and the cast drops any
    	                            // fraction.
    	                            paint.setAlpha((int)(frameSet.startAlpha + interpolatedt * (frameSet.endAlpha - frameSet.startAlpha)));
    	                        } else
    	                        {
    	                            pageScaleX = transform.endScale.x;
    	                            pageScaleY = transform.endScale.y;
    	                            scaledTranslateX = transform.endPos.x;
    	                            scaledTranslateY = transform.endPos.y;
    	                            rotationAngle = transform.endAngle;
    	                            paint.setAlpha(frameSet.endAlpha);
    	                            // bounceStep advances the pulse by this frame's time and its
    	                            // value replaces endAlpha.
    	                            if (frameSet.timedAlpha == true){
    	                                paint.setAlpha(animator.bounceStep(frameDelta));
    	                            }
    	                            // The orbit offset is added to the end position, so the
    	                            // element circles around its final place.
    	                            if (frameSet.orbitRadius != null){
    	                                PointF orbitPoint = animator.advanceOnPath(frameDelta);
    	                                scaledTranslateX += orbitPoint.x;
    	                                scaledTranslateY += orbitPoint.y;
    	                            } 
    	                            completeElements++;
    	                            // Oscillation applies only after the timed animation ends.
    	                            if(frameSet.amplitude != 0.0F) needsAngleProcessing = true; 
    	                            // soundElapsed gathers frame time until soundInterval seconds
    	                            // pass, then the next sound in the list plays and the index
    	                            // wraps to 0 at the list size. The frame that plays a sound
    	                            // adds no time, so each gap is at least the interval.
    	                            if (frameSet.sounds != null){
    	                                if (frameSet.soundElapsed >= (frameSet.soundInterval * 1000)){
        				    SoundManager.playIfIdle((String)frameSet.sounds.get(frameSet.soundIndex), frameSet.soundVolume);
        				    frameSet.soundElapsed = 0;
        				    frameSet.soundIndex++;
        				    if (frameSet.soundIndex == frameSet.sounds.size()){
        				        frameSet.soundIndex = 0;
        				    }
        				}
        				else{
        				    frameSet.soundElapsed += frameDelta;
        				}
    	                            }
    	                        }
    	                    } else{
    	                        pageScaleX = transform.endScale.x;
    	                        pageScaleY = transform.endScale.y;
    	                        scaledTranslateX = transform.endPos.x;
    	                        scaledTranslateY = transform.endPos.y;
    	                        rotationAngle = transform.endAngle;
    	                        paint.setAlpha(frameSet.endAlpha);
    	                        if (frameSet.timedAlpha == true){
    	                            paint.setAlpha(animator.bounceStep(frameDelta));
    	                        }
    	                        if (frameSet.orbitRadius != null){
    	                            PointF orbitPoint = animator.advanceOnPath(frameDelta);
    	                            scaledTranslateX += orbitPoint.x;
    	                            scaledTranslateY += orbitPoint.y;
    	                        } 
    	                        completeElements++;
    	                        if(frameSet.amplitude != 0.0F) needsAngleProcessing = true; 
    	                        if (frameSet.sounds != null){
    	                            if (frameSet.soundElapsed >= (frameSet.soundInterval * 1000)){
    				        SoundManager.playIfIdle((String)frameSet.sounds.get(frameSet.soundIndex), frameSet.soundVolume);
    				        frameSet.soundElapsed = 0;
    				        frameSet.soundIndex++;
    				        if (frameSet.soundIndex == frameSet.sounds.size()){
    				            frameSet.soundIndex = 0;
    				        }
    				    }
    				    else{
    				        frameSet.soundElapsed += frameDelta;
    				    }
    	                        }
    	                    }
    	                    // oscillate replaces the angle outright, so endAngle does not affect
    	                    // oscillating elements.
    	                    if(needsAngleProcessing){
    	                        rotationAngle = animator.oscillate(frameDelta);
    	                    }
    	                    if(animator.primaryBitmap != null)
    	                    {
    	                        // This branch culls against viewWidth and viewHeight, while the
    	                        // startup and resuming branches use BookPage.width and
    	                        // BookPage.height.
    	                        if(scaledTranslateX > viewWidth || scaledTranslateY > viewHeight || animator.primaryBitmap.getWidth() * pageScaleX + scaledTranslateX < 0.0F || animator.primaryBitmap.getHeight() * pageScaleY + scaledTranslateY < 0.0F)
    	                            continue;
    	                        elementMatrix.preScale(pageScaleX, pageScaleY, viewWidth / 2, viewHeight / 2);
    	                        elementMatrix.postTranslate(scaledTranslateX + (pageScaleX - 1.0F) * viewWidth / 2.0F, scaledTranslateY + (pageScaleY - 1.0F) * viewHeight / 2.0F);
    	                        float matrixValues[] = new float[9];
    	                        elementMatrix.getValues(matrixValues);
    	                        // For bitmaps narrower than half the view, an angle within 0.1
    	                        // degree of zero becomes 0.1.
    	                        if (Math.abs(rotationAngle) < 0.1f && animator.primaryBitmap.getWidth() < viewWidth / 2.0F){
    	                        	rotationAngle = 0.1f;
    	                        }
    	                        // A FrameSet rotation centre is used only for oscillating
    	                        // elements; all others rotate about the centre of their scaled
    	                        // bitmap.
    	                        if(needsAngleProcessing && frameSet.rotationCenter != null){
    	                            elementMatrix.postRotate(rotationAngle, frameSet.rotationCenter.x, frameSet.rotationCenter.y);
    	                        }
    	                        else{ 	
    	                            elementMatrix.postRotate(rotationAngle, matrixValues[Matrix.MTRANS_X] + animator.primaryBitmap.getWidth() * pageScaleX / 2.0F, matrixValues[Matrix.MTRANS_Y] + animator.primaryBitmap.getHeight() * pageScaleY / 2.0F);
    	                        }
    	                    }
    	                    // Particle elements draw the particle system instead of a bitmap, in
    	                    // page coordinates without an element matrix. update takes seconds, so
    	                    // a 16 ms frame passes 0.016, and it runs once for each particle
    	                    // element in a frame.
    	                    if(frameSet.isParticles)
    	                    {
    	                        if(book.hasParticles && particles != null)
    	                        {
    	                            Matrix cullingMatrix = new Matrix();
    	                            cullingMatrix.set(pageMatrix);
    	                            cullingMatrix.setConcat(screenMatrix, cullingMatrix);
    	                            drawCanvas.setMatrix(cullingMatrix);
    	                            particles.update((float)frameDelta / 1000F);
    	                            for(int flakeIndex = 0; flakeIndex < particles.count; flakeIndex++)
    	                            {
    	                                Snowflake snowflake = (Snowflake)particles.flakes.get(flakeIndex);
    	                                // Each flake is drawn at its own position with its own
    	                                // image, using the paint alpha left by this element.
    	                                canvas.drawBitmap((Bitmap)particles.images.get(snowflake.imageIndex), snowflake.x, snowflake.y, paint);
    	                            }

    	                        }
    	                    } else
    	                    {
    	                        // useFadeAlpha replaces any alpha chosen above with
    	                        // BookPage.fadeAlpha.
    	                        if(frameSet.useFadeAlpha)
    	                            paint.setAlpha(BookPage.fadeAlpha(frameDelta));
    	                        if(pageScaleX > 0.03D && pageScaleY > 0.03D)
    	                        {
    	                            Matrix cullingMatrix = new Matrix();
    	                            cullingMatrix.set(pageMatrix);
    	                            cullingMatrix.preConcat(elementMatrix);
    	                            cullingMatrix.setConcat(screenMatrix, cullingMatrix);
    	                            drawCanvas.setMatrix(cullingMatrix);
    	                            animator.drawTo(canvas, cropOffset.x, cropOffset.y, paint);
    	                        }
    	                    }
    	                }

    	                // Time advances after drawing, so the first element frame is drawn at
    	                // elapsedTime 0.
    	                elapsedTime += frameDelta;
    	                // finished needs every element counted in the same frame.
    	                if(completeElements == pages.size())
    	                   finished = true;
    	            } else
    	            {
    	                // When resuming, touches work at once and every element shows its end pose
    	                // with its continuous effects, without easing.
    	                finished = true;
    	                for(int i = 0; i < pages.size(); i++)
    	                {
    	                    PathAnimator animator = (PathAnimator)pages.get(i);
    	                    FrameSet frameSet = animator.spriteFrames;
    	                    if(animator.primaryBitmap == null && !frameSet.isParticles)
    	                        continue;
    	                    ElementTransform transform = frameSet.transform;
    	                    paint.setAlpha(frameSet.endAlpha);
    	                    if (frameSet.timedAlpha == true){
    	                        paint.setAlpha(animator.bounceStep(frameDelta));
    	                    }
    	                    if (frameSet.sounds != null){
    	                        if (frameSet.soundElapsed >= (frameSet.soundInterval * 1000)){
    				    SoundManager.playIfIdle((String)frameSet.sounds.get(frameSet.soundIndex), frameSet.soundVolume);
    				    frameSet.soundElapsed = 0;
    				    frameSet.soundIndex++;
    				    if (frameSet.soundIndex == frameSet.sounds.size()){
    				        frameSet.soundIndex = 0;
    				    }
    				}
    				else{
    				    frameSet.soundElapsed += frameDelta;
    				}
    	                    }
    	                    PointF cropOffset = new PointF();
    	                    Matrix elementMatrix = new Matrix();
    	                    float scaledTranslateX = transform.endPos.x;
    	                    float scaledTranslateY = transform.endPos.y;
    	                    float pageScaleX = transform.endScale.x;
    	                    float pageScaleY = transform.endScale.y;
    	                    float rotationAngle = transform.endAngle;
    	                    boolean needsAngleProcessing = false;
    	                    if(frameSet.amplitude != 0.0F) needsAngleProcessing = true; 
    	                    if(frameSet.orbitRadius != null){
    	                        PointF orbitPoint = animator.advanceOnPath(frameDelta);
    	                        scaledTranslateX += orbitPoint.x;
    	                        scaledTranslateY += orbitPoint.y;
    	                    }
    	                    
    	                    if(needsAngleProcessing){
    	                        rotationAngle = animator.oscillate(frameDelta);
    	                    }
    	                    if(animator.primaryBitmap != null)
    	                    {
    	                        if(scaledTranslateX > BookPage.width || scaledTranslateY > BookPage.height || animator.primaryBitmap.getWidth() * pageScaleX + scaledTranslateX < 0.0F || animator.primaryBitmap.getHeight() * pageScaleY + scaledTranslateY < 0.0F)
    	                            continue;
    	                        elementMatrix.preScale(pageScaleX, pageScaleY, viewWidth / 2, viewHeight / 2);
    	                        elementMatrix.postTranslate(scaledTranslateX + (pageScaleX - 1.0F) * viewWidth / 2.0F, scaledTranslateY + (pageScaleY - 1.0F) * viewHeight / 2.0F);
    	                        float matrixValues[] = new float[9];
    	                        elementMatrix.getValues(matrixValues);
    	                        if (Math.abs(rotationAngle) < 0.1f && (float)animator.primaryBitmap.getWidth() < viewWidth / 2){
    	                        	rotationAngle = 0.1f;
    	                        }
    	                        if(needsAngleProcessing && frameSet.rotationCenter != null){
    	                            elementMatrix.postRotate(rotationAngle, frameSet.rotationCenter.x, frameSet.rotationCenter.y);
    	                        }
    	                        else
    	                            elementMatrix.postRotate(rotationAngle, matrixValues[Matrix.MTRANS_X] + animator.primaryBitmap.getWidth() * pageScaleX / 2.0F, matrixValues[Matrix.MTRANS_Y] + animator.primaryBitmap.getHeight() * pageScaleY / 2.0F);
    	                    }
    	                    if(frameSet.isParticles)
    	                    {
    	                        if(book.hasParticles && particles != null)
    	                        {
    	                            Matrix cullingMatrix = new Matrix();
    	                            cullingMatrix.set(pageMatrix);
    	                            cullingMatrix.setConcat(screenMatrix, cullingMatrix);
    	                            drawCanvas.setMatrix(cullingMatrix);
    	                            particles.update((float)frameDelta / 1000F);
    	                            for(int flakeIndex = 0; flakeIndex < particles.count; flakeIndex++)
    	                            {
    	                                Snowflake snowflake = (Snowflake)particles.flakes.get(flakeIndex);
    	                                canvas.drawBitmap((Bitmap)particles.images.get(snowflake.imageIndex), snowflake.x, snowflake.y, paint);
    	                            }

    	                        }
    	                    } else
    	                    {
    	                        if(frameSet.useFadeAlpha)
    	                            paint.setAlpha(BookPage.fadeAlpha(frameDelta));
    	                        if(pageScaleX > 0.03D && pageScaleY > 0.03D)
    	                        {
    	                            Matrix cullingMatrix = new Matrix();
    	                            cullingMatrix.set(pageMatrix);
    	                            cullingMatrix.preConcat(elementMatrix);
    	                            cullingMatrix.setConcat(screenMatrix, cullingMatrix);
    	                            drawCanvas.setMatrix(cullingMatrix);
    	                            animator.drawTo(canvas, cropOffset.x, cropOffset.y, paint);
    	                        }
    	                    }
    	                }

    	                // elapsedTime still advances here, for the one-second pendingAdvance check
    	                // below.
    	                elapsedTime += frameDelta;
    	            }
    	            // The overlay is drawn with full alpha and without any element transform.
    	            paint.setAlpha(255);
    	            Matrix canvasOverlayMatrix = new Matrix();
    	            canvasOverlayMatrix.set(pageMatrix);
    	            canvasOverlayMatrix.setConcat(screenMatrix, canvasOverlayMatrix);
    	            drawCanvas.setMatrix(canvasOverlayMatrix);
    	            // The hit-map bitmap is drawn only when the overlay is not hidden and both the
    	            // map and its bitmap exist.
    	            if(!AppState.hideOverlay && BookPage.hitMap != null && BookPage.hitMapBitmap != null)
    	                 canvas.drawBitmap(BookPage.hitMapBitmap, BookPage.hitMapBounds.left, BookPage.hitMapBounds.top, paint);
    	            // Navigation is checked when not resuming and time has passed totalDuration,
    	            // or when a pending advance is set and more than one second has passed.
    	            // restartPending wins over advancePending, and pendingAdvance is cleared
    	            // either way.
    	            if((elapsedTime > totalDuration && resuming==false) || (elapsedTime > 1000 && AppState.pendingAdvance))
    	            {
    	                if(AppState.restartPending)
    	                {
    	                    BookPage.navigator.restart();
    	                    AppState.restartPending = false;
    	                } else
    	                if(AppState.advancePending && !AppState.hideOverlay)
    	                {
    	                    BookPage.navigator.open(null, true, null);
    	                    AppState.advancePending = false;
    	                }
    	                AppState.pendingAdvance = false;
    	            }
    	            // Runs the base view's own animation step with this frame's time.
    	            stepAnimation((float)frameDelta);
    	            // The page refresh happens once per request because the flag is cleared right
    	            // after.
    	            if(pendingReset)
    	            {
    	                BookPage.refreshPage();
    	                pendingReset = false;
    	            }
    	            invalidate();

    	        }
    	    }

    /**
     * Returns true for every event, so the view consumes all touches. Nothing happens while busy,
     * locked or paused, or before the element animations are finished.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent)
    {
        if(busy || locked || paused)
            return true;
        
        if(finished){
            int action = motionEvent.getAction();
           	
            // Records the touch and highlights the topmost element with a button action under the
            // finger; the strict comparisons mean a touch on an edge misses.
            if(action == MotionEvent.ACTION_DOWN){
                float touchedX = motionEvent.getX(0);
                float touchedY = motionEvent.getY(0);
                touching = true;
                touchDownTime = System.currentTimeMillis();
                touchPoint.x = motionEvent.getX(0);
                touchPoint.y = motionEvent.getY(0);
                for(int i = pages.size() - 1; i >= 0; i--)
                {
                    PathAnimator animator = (PathAnimator)pages.get(i);
                    Rect bounds = animator.bounds;
                    if(touchedX > bounds.left && touchedX < bounds.right && touchedY > bounds.top && touchedY < bounds.bottom && animator.spriteFrames.buttonAction != ButtonAction.BUTTONACTION_NONE)
                    {
                        ((PathAnimator)pages.get(i)).useSecondary = true;
                        return true;
                    }
                }

            }
            
            // Acts only when a down was seen after finished was set, and clears touching so one
            // release is handled once.
            if(action == MotionEvent.ACTION_UP && touching){
                touching = false;
               	
                float touchedX = motionEvent.getX(0);
                float touchedY = motionEvent.getY(0);

                // Hit-map rects are checked before elements, so they take priority; any matching
                // rect opens the same target.
                if(BookPage.hitMap != null && BookPage.hitMapBitmap != null)
                {
                    for(int i = 0; i < BookPage.hitMap.rects.length; i++)
                    {
                        if(BookPage.hitMap.rects[i].contains((int)touchedX, (int)touchedY))
                        {
                            BookPage.navigator.open(BookPage.hitMap.target, false, BookPage.hitMap.extra);
                            return true;
                        }
                    }

                }
                // Walks from the topmost element down; an element whose action is not handled
                // falls to default and the loop moves on to elements below it.
                for(int i = pages.size() - 1; i >= 0; i--)
                {
                    PathAnimator animator = (PathAnimator)pages.get(i);
                    Rect bounds = animator.bounds;
                    if(touchedX > bounds.left && touchedX < bounds.right && touchedY > bounds.top && touchedY < bounds.bottom)
                        switch(animator.spriteFrames.buttonAction)
                        {
                        default:
                            break;

                        case BUTTONACTION_READTOME:
                        case BUTTONACTION_READITMYSELF:
                        case BUTTONACTION_AUTOPLAY:
                            // busy blocks all touches until a dialog listener or another startBook
                            // clears it.
                            busy = true;
                            BookPage.setPageState(2);
                            // The dialog is built before it is known whether it will be shown; the
                            // cancel listener is set in every case.
                            dialog = new AlertDialog.Builder(getContext()).create();
                            dialog.setOnCancelListener(new DialogCancelListener(this));
                            if(animator.spriteFrames.buttonAction == ButtonAction.BUTTONACTION_READTOME)
                            {
                                dialog.setTitle("Would you like to resume where you left off?");
                                BookPage.readMode = ReadMode.READMODE_READTOME;
                            } else
                            if(animator.spriteFrames.buttonAction == ButtonAction.BUTTONACTION_READITMYSELF)
                            {
                                dialog.setTitle("Would you like to resume where you left off?");
                                BookPage.readMode = ReadMode.READMODE_READMYSELF;
                            } else
                            {
                                BookPage.readMode = ReadMode.READMODE_AUTOPLAY;
                                dialog.setTitle("Auto play is self-running.");
                                dialog.setMessage("Use Home button to quit.");
                                // Auto play shows OK and CANCEL when the parent's playState.count
                                // is zero or less; otherwise it falls through to the RESUME
                                // choices with its own title and message. The cast requires the
                                // parent to be a BookPage.
                                if(((BookPage)getParent()).playState.count <= 0)
                                {
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new AutoPlayOkListener(this));
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new CancelResumeListener(this));
                                    dialog.setIcon(0);
                                    dialog.show();
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                                    return true;
                                }
                            }
                            // With a count of zero or less, read-to-me and read-myself navigate
                            // directly and the dialog is never shown.
                            if(((BookPage)getParent()).playState.count <= 0)
                            {
                                ((BookPage)getParent()).navigate(true, false);
                                return true;
                            }
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "RESUME", new ResumeListener(this));
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new CancelResumeListener(this));
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "START OVER", new StartOverListener(this));
                            dialog.setIcon(0);
                            dialog.show();
                            // getButton returns the buttons only after show() has created them, so
                            // the sizing must come after it.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                            return true;

                        // Opens the info page with a rotation transition; the highlight is not
                        // reset on this path.
                        case BUTTONACTION_INFO:
                            BookPage.setPageState(2);
                            ((BookPage)getParent()).showPage(PageType.PAGETYPE_INFO, TransitionType.TRANSITION_ROTATION);
                            return true;

                        // Opens the apps page and clears every highlight itself, since returning
                        // skips the reset below.
                        case BUTTONACTION_PROMO:
                            BookPage.setPageState(2);
                            ((BookPage)getParent()).showPage(PageType.PAGETYPE_APPS, TransitionType.TRANSITION_ROTATION);
                            for(int pageIndex = 0; pageIndex < pages.size(); pageIndex++)
                                ((PathAnimator)pages.get(pageIndex)).useSecondary = false;

                            return true;
                        }
                }

                // Reached when no hit-map rect or handled button was released on, so any highlight
                // from the down is removed.
                resetPageFlags();
            }
        }
        return true;
    }
}
