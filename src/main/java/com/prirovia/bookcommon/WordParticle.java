/*
 * Animates one word of page text: it is drawn once into a bitmap, then flies from a start point to
 * its resting place while spinning and zooming, holds, fades out, and has its bitmap recycled. The
 * calls must come in order: setup() reads the text item, font and colours and creates
 * measurePaint; initPosition() measures, fits and clamps the word and arms it; renderBitmap()
 * draws the outlined text. Each frame, update() advances the timers and draw() paints the word and
 * steps its state from active to holding to fading. A tracking sound plays once when elapsed
 * passes the trigger time.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public final class WordParticle {
	String label;
	private float textHeight;
	private float descent;
	private float textWidth;
	boolean fixedWidth;
	boolean italic;
	private boolean active;
	String category;
	/**
	 * Seconds since the word started showing; update() advances it only while a rendered bitmap
	 * exists.
	 */
	private float elapsed;
	public float speed;
	public float delay;
	private float posY;
	public float textSize;
	private float baseTextSize;
	private float fittedTextSize;
	private float strokeWidth;
	private float x;
	Bitmap bitmap;
	String text;
	private Paint measurePaint;
	Paint renderPaint;
	Typeface typeface;
	String trackingUrl;
	private int screenWidth;
	private int screenHeight;
	private float startX;
	private float startY;
	float duration;
	private float spin;
	/**
	 * active, holding and fadingOut form the life cycle active, then holding, then fadingOut, then
	 * all false, at which point draw() recycles the bitmap.
	 */
	private boolean holding;
	private float holdTime;
	private boolean fadingOut;
	/**
	 * Kept in the raw units passed to update(), while elapsed and holdTime are divided by 1000.
	 */
	private float fadeTime;
	public float alpha;
	float minScale;
	private boolean needsBitmap;
	int fillColor;
	int strokeColor;
	public Rect bounds;
	private float scaleX;
	/**
	 * Inverse of the shrink applied to a fixed-width word that is too wide; draw() multiplies the
	 * starting zoom by it.
	 */
	float fitScale;
	private DecelerateInterpolator easing;
	boolean triggered;
	float triggerTime;
	float startOffset;
	boolean suppressTrigger;
	boolean isSpace;
	public List glyphs;
	
	public WordParticle()
	{
		alpha = 1.0f;
		renderPaint = new Paint();
		delay = 0;
		triggered = false;
		suppressTrigger = false;
		duration = AppState.defaultDuration;
		// -1 means no explicit time, and draw() then derives one from delay, wordOffset and
		// startOffset.
		triggerTime = -1.0f;
		startOffset = 0;
		italic = false;
		minScale = 1;
		fitScale = 1;
		isSpace = false;
		glyphs = new ArrayList();
	}
	
	public final void release()
	{
		bounds = null;
		measurePaint = null;
		typeface = null;
		
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
		
		renderPaint = null;
		easing = null;
		
		// Entries are nulled and the list dropped, so glyphs cannot be used after release().
		for (int i = 0; i < glyphs.size(); i++) glyphs.set(i, null);
		
		glyphs.clear();
		glyphs = null;
	}
	
	public final void initPosition(int screenWidth, int screenHeight, float startX, float startY, Typeface useTypeface, float x, float y, boolean fixedWidth)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.x = x;
		this.posY = y;
		
		// Italic words keep the typeface picked in setup(); others take useTypeface or the cached
		// default font.
		if (!this.italic)
		{
			if (useTypeface == null)
			{
				String fontPath;
				fontPath = "fonts/".concat(AppState.defaultFontName).concat(".ttf");
		
				int i;
				// Linear search of the shared font cache by name; i equals the size afterwards
				// only when nothing matched, and then the font is loaded from assets and cached.
				for (i = 0;i < AppState.fonts.size();i++)
				{
					if (!AppState.defaultFontName.equals(((FontEntry)AppState.fonts.get(i)).name)) continue;
					typeface = ((FontEntry)AppState.fonts.get(i)).typeface;
					break;
				}

				if (i == AppState.fonts.size())
				{
					FontEntry fontentry = new FontEntry();
					typeface = Typeface.createFromAsset(AppState.appContext.getAssets(), fontPath);
					fontentry.name = AppState.defaultFontName;
					fontentry.typeface = typeface;
					AppState.fonts.add(fontentry);
				}
			}
			else
			{
				typeface = useTypeface;
			}
		}

		this.fixedWidth = fixedWidth;
		
		if (fixedWidth)
		{
			this.startX = startX;
			this.startY = startY;
		}
		else
		{
			this.startX = x;
			this.startY = posY;
		}
		
		// measurePaint is created in setup(), so initPosition() fails if called first.
		measurePaint.setTypeface(typeface);
		measurePaint.setTextAlign(Paint.Align.LEFT);
		measurePaint.setStrokeWidth(strokeWidth);
		measurePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		measurePaint.setTextSize(fittedTextSize);
				
		if (this.fixedWidth)
		{
			// The width includes the stroke on both sides.
			textWidth = measurePaint.measureText(text, 0, text.length()) + strokeWidth * 2;

			// Words wider than 85% of the page shrink to fit: with a 1000 px page and a 1000 px
			// word the scale is 0.85, text size and stroke are multiplied by it, and fitScale
			// becomes about 1.18.
			if (textWidth > 0.85f * BookPage.pageWidth)
			{
				float scale = 0.85f * BookPage.pageWidth / textWidth;
				fittedTextSize *= scale;
				fitScale = 1 / scale;
				strokeWidth *= scale;

				measurePaint.setTextSize(fittedTextSize);
				measurePaint.setStrokeWidth(strokeWidth);
				textWidth = measurePaint.measureText(text, 0, text.length()) + strokeWidth * 2;
			}

			Paint.FontMetrics fontmetrics = measurePaint.getFontMetrics();
			// x and posY become the top-left corner of a word centred on the given point.
			this.x -= textWidth / 2;
			textHeight = fontmetrics.descent - fontmetrics.ascent;
			this.posY -= textHeight / 2;

			descent = fontmetrics.descent;

			// Offset the start position by the scaled text height above the baseline
			float shift = AppState.fontScale * (textHeight - descent);
			this.startY -= shift;			

			// A lone space becomes a timed blank only when spaceDuration is positive.
			if (text.equals(" "))
				if (AppState.spaceDuration > 0) isSpace = true;
		}
		else
		{
			// First figure out where to start it
			// Calculate size and code as normal then set original max x/y
			this.x = this.startX;
			// Here the given point serves as both start and resting place; the start is centred
			// with the base size and the resting place with the fitted size.
			posY =  this.startY;

			measurePaint.setTextSize(baseTextSize);

			textWidth = measurePaint.measureText(text, 0, text.length());
			Paint.FontMetrics fontmetrics = measurePaint.getFontMetrics();
			textHeight = fontmetrics.descent - fontmetrics.ascent;
			this.startX -= textWidth / 2;
			this.startY -= textHeight / 2;

			measurePaint.setTextSize(fittedTextSize);

			textWidth = measurePaint.measureText(text, 0, text.length()) + strokeWidth * 2;

			if (textWidth > 0.85f * BookPage.pageWidth)
			{
				// Unlike the fixed-width branch, this shrink leaves fitScale and strokeWidth
				// unchanged.
				fittedTextSize *= 0.85f * BookPage.pageWidth / textWidth;
				measurePaint.setTextSize(fittedTextSize);
				textWidth = measurePaint.measureText(text, 0, text.length()) + strokeWidth * 2;
			}

			Paint.FontMetrics fittedMetrics = measurePaint.getFontMetrics();
			textHeight = fittedMetrics.descent - fittedMetrics.ascent;

			descent = fittedMetrics.descent;

			this.x -= textWidth/2;
			posY -= textHeight/2;
		}
		
		// The right clamp runs before the left one, so on a screen too narrow for the word it ends
		// at edgeMargin; posY stays between half a line and 1.5 lines above the bottom.
		if (this.x > (screenWidth - (textWidth + AppState.edgeMargin))) this.x = (screenWidth - (textWidth + AppState.edgeMargin));
		if (this.x < AppState.edgeMargin) this.x = AppState.edgeMargin;
		if (posY > screenHeight - 1.5f * textHeight) posY = (screenHeight - 1.5f * textHeight);
		if (posY < 0.5f * textHeight) posY = (0.5f * textHeight);

		holding = false;
		holdTime = 0.0f;
		fadingOut = false;
		fadeTime = 0;
		spin = 0.0f;
		
		// Resamples until the magnitude is at least 2, giving a random rotation in [-10, -2] or
		// [2, 10] degrees.
		while (Math.abs(spin) < 2)
		{
			spin = ((float)Math.random() - 0.5f) * 20.0f;
		}
	
		elapsed = 0;
		active = true;
		// needsBitmap stays true until renderBitmap() runs, which holds elapsed at 0 and keeps
		// draw() from showing the bitmap.
		needsBitmap = true;
		easing = new DecelerateInterpolator();
	}
	
	public final void setup(PageContext context, int textIndex, String category, float delay, String trackingUrl, float duration, int fillColor, int strokeColor, boolean disableTrigger)
	{
		suppressTrigger = disableTrigger;
		this.category = category;
		this.delay = delay;
		this.trackingUrl = trackingUrl;
		this.duration = duration;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		// Stroke width is a fixed ratio of the page width.
		strokeWidth = AppState.strokeRatio * context.page.size.x;
		text = context.page.textItems.get(textIndex).text;
		triggerTime = context.page.textItems.get(textIndex).triggerTime;
		label = context.page.textItems.get(textIndex).label;
		
		baseTextSize = context.style.baseFontSize;
		// A base size below 1 counts as unset and becomes 27.
		if (baseTextSize < 1) baseTextSize = 27.0f;
		// draw() starts at zoom fontScale * fitScale, so with fontScale 0.5 a base of 27 renders
		// at 54 and first appears at 27 (for fitScale 1), growing to full size at rest.
		fittedTextSize = baseTextSize / AppState.fontScale;
		textSize = baseTextSize;
		measurePaint = new Paint();
		
		String useFontName;
		
		if (context.style.fontInfo.fallback == null)
			useFontName = AppState.defaultFontName;
		else
			useFontName = context.style.fontInfo.name;
		
		// Italic words swap to the italic file of the listed faces; any other font keeps its
		// regular face.
		if (context.page.textItems.get(textIndex).italic == true)
		{
			this.italic = true;
			if (useFontName.equals("timesnewromanpsmt") || useFontName.equals("timesnewromanps_boldmt"))
			{
				if (useFontName.equals("timesnewromanpsmt"))
					useFontName = "timesnewromanps_italicmt";
				else if (useFontName.equals("timesnewromanps_boldmt"))
					useFontName = "timesnewromanps_bolditalicmt";
			}
			else if (useFontName.equals("trebuchetms"))
			{
				useFontName = "trebuchetms_italic";				
			}
		}

		"fonts/".concat(useFontName).concat(".ttf");

		int i;

		// Reuses a cached typeface; BookPage.loadFont is called only when no cache entry has this
		// name.
		for (i = 0;i < AppState.fonts.size();i++)
		{
			if (!useFontName.equals(((FontEntry)AppState.fonts.get(i)).name)) continue;
			typeface = ((FontEntry)AppState.fonts.get(i)).typeface;
			measurePaint.setTypeface(typeface);
			break;
		}
		
		if ( i == AppState.fonts.size())
		{
			typeface = BookPage.loadFont(useFontName);
			measurePaint.setTypeface(typeface);
		}

		measurePaint.setAntiAlias(true);
		measurePaint.setStrokeCap(Paint.Cap.ROUND);
		measurePaint.setTextSize(textSize);
		measurePaint.setFilterBitmap(true);

		x = 0;
		posY = 0;
		active = false;
		elapsed = 0;
		spin = 0;
		fadeTime = 0;
		holdTime = 0;
		bounds = new Rect();
		// Copies the text item's rectangle, so later changes to either one leave the other alone.
		bounds.set(context.page.textItems.get(textIndex).bounds);
		scaleX= 1.0f;
		
		// A single space holds for 0.1 s; every other word holds for wordSpeed seconds.
		if (text.equals(" "))
			speed = 0.1f;
		else
			speed = AppState.wordSpeed;
	}

	public final boolean update(float time)
	{
		// The clock starts only after renderBitmap(), so a word never fades or ends before it has
		// a bitmap.
		if (bitmap != null) {
			if (!needsBitmap) {
				elapsed += time / 1000.0f;
			}
		}

		if (fadingOut) {
			fadeTime += time;
		}
		else if (holding) {
			holdTime += time / 1000.0f;
		}

		// A space ends after spaceDuration seconds; a word ends once fadeTime passes fadeDuration
		// and elapsed passes delay plus twice wordOffset; every other case returns true.
		if (isSpace) {
			return !(elapsed > AppState.spaceDuration);
		}
		else if (fadeTime > AppState.fadeDuration && elapsed > (delay / 1000.0f) + AppState.wordOffset * 2)
		{
			return false;
		}
		else
		{
			if (holdTime > speed)
				return true;
			else if (elapsed > AppState.staggerDelay)
				return true;
			else
				return true;
		}
	}

	public final boolean draw(Canvas canvas)
	{
		// Returns false without drawing once the life cycle has ended.
		if (!active && !holding && !fadingOut)
		{
			return false;
		}
		else
		{
			float scale;

			measurePaint.setStrokeWidth(0);
			
			measurePaint.setColor(Color.rgb(0, 0, 0));
			measurePaint.setTextSize(textSize);

			alpha = 1.0f;
			if (fadingOut) {
				// Alpha falls linearly: halfway through fadeDuration it is 0.5.
				alpha = 1 - (fadeTime / AppState.fadeDuration);
				if (alpha < 0) alpha = 0;
				if (alpha > 1) {
					alpha = 1;
					scale = 1;
				}
				else
				{
					scale = 1;
				}
			}
			else if (holding) {
				scale = 1;
			}
			else {
				// During flight, scale eases from 0 to 1 over staggerDelay seconds on a
				// decelerating curve, so the word moves fastest at first.
				float elapsedNormalised = elapsed / AppState.staggerDelay;
				
				if (elapsedNormalised > 1) elapsedNormalised = 1;
				
				scale = easing.getInterpolation(elapsedNormalised);
			}
			
			/* Check for any text triggers... */
			if (suppressTrigger == false && AppState.triggersEnabled)
			{
				if (trackingUrl != null)
				{
					float triggerTimeFinal;
					
					// Example: delay 500 ms, wordOffset 0.2 and startOffset 0 give a trigger at
					// 0.7 s.
					if (triggerTime == -1.0f)
						triggerTimeFinal = delay / 1000.0f + AppState.wordOffset + startOffset;
					else
						triggerTimeFinal = triggerTime;
					
					/* Now test for triggering... */
					if (triggered == false && elapsed > triggerTimeFinal) {
						// Once triggered is set, the sound cannot play again for this particle.
						triggered = true;
						SoundManager.getInstance().playSound(trackingUrl, AppState.triggerSound);
					}
				}
			}

			if (scale < 0)
				scale = 0;
			if (scale > 1)
				scale = 1;

			// Starts from the canvas's current matrix and afterwards resets the canvas to
			// identity, so no earlier canvas transform survives this call.
			Matrix matrix = canvas.getMatrix();
			float spinDelta = spin * scale;

			// Single-letter words are not painted when skipSingleLetter is set, but their state
			// still advances below.
			if (bitmap != null && !needsBitmap && (!(text.length() == 1 && AppState.skipSingleLetter)))
			{
				measurePaint.setAlpha((int)(255 * alpha));

				// zoom runs from fontScale * fitScale at scale 0 to exactly 1 at scale 1, while
				// the translation moves the top-left corner from the start point to (x, posY).
				float zoom = AppState.fontScale * fitScale + (1 - AppState.fontScale * fitScale) * scale;
				matrix.preTranslate(startX + (x - startX) * scale, startY + (posY - startY) * scale);
				// Horizontal zoom starts at zoom / easeDivisor and reaches zoom at scale 1; the
				// rotation pivots on the scaled bitmap centre.
				float zoomX = (scale - (scale - 1) / AppState.easeDivisor) * zoom;
				matrix.preRotate(spinDelta, textWidth * zoomX / 2, textHeight * zoom / 2);
				matrix.preScale(zoomX, zoom);

				canvas.setMatrix(matrix);
				canvas.drawBitmap(bitmap, 0, 0, measurePaint);
			}
			matrix.reset();
			canvas.setMatrix(matrix);

			if (isSpace) {
				active = false;
				fadingOut = false;
				holding = elapsed < AppState.spaceDuration;
			}
			else if (fadeTime > AppState.fadeDuration &&
					elapsed > (delay / 1000.0f) + AppState.wordOffset * 2) {
				fadingOut = false;
				active = false;
			} else if (holdTime > speed) {
				holding = false;
				fadingOut = true;
			} else if (elapsed > AppState.staggerDelay) {
				holding = true;
			}

			if (minScale < 1) minScale = 1;

			// When all three flags are false the bitmap is recycled and cleared, so later draws
			// return false.
			if (!active && !holding && !fadingOut) {
				if (bitmap != null)
					bitmap.recycle();
				bitmap = null;
			}
			return (active || holding || fadingOut);
		}
	}

	public final void stop()
	{
		// Only clears the flags; the next draw() then returns early, before the step that recycles
		// the bitmap.
		active = false;
		holding = false;
		fadingOut = false;
	}

	public final void renderBitmap()
	{
		// The baseline sits descent plus stroke above the bottom: textHeight 40, descent 8 and
		// stroke 2 give 30, and text starts one stroke in so the outline fits.
		int bmpTextBaseline = (int)textHeight - (int)descent - (int)strokeWidth;

		renderPaint.setTypeface(typeface);
		renderPaint.setTextAlign(Paint.Align.LEFT);
		renderPaint.setTextScaleX(scaleX);
		renderPaint.setTextSize(fittedTextSize);
		// ARGB_8888 starts transparent, so only the glyphs show when the bitmap is drawn.
		this.bitmap = Bitmap.createBitmap((int)textWidth, (int)textHeight, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);

		// The outline is painted first at 220/255 of alpha, then the fill at full alpha on top of
		// it.
		renderPaint.setStrokeWidth(strokeWidth);
		renderPaint.setColor(strokeColor);
		renderPaint.setAlpha((int)(220 * alpha));
		renderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cv.drawText(text, 0 + strokeWidth, bmpTextBaseline, renderPaint);
		renderPaint.setColor(fillColor);
		renderPaint.setAlpha((int)(255 * alpha));
		renderPaint.setStyle(Paint.Style.FILL);
		cv.drawText(text, 0 + strokeWidth, bmpTextBaseline, renderPaint);
		// Clearing needsBitmap starts the elapsed clock in update() and lets draw() show the
		// bitmap.
		needsBitmap = false;
	}
};
