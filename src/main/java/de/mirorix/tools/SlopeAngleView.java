/*
 * Draws a slope gauge: a darkened left half, a centre line, and a rounded box showing the slope in
 * whole degrees between two arrow bitmaps, all turned by the angle given to setSlope. setDisplay
 * must run first, because it sizes the text, loads the arrows and stores the screen size that
 * setMarginTop and onDraw read. setMarginTop then fixes the vertical centre of the rotating parts.
 * Each setSlope call stores the rotation and the shown slope and requests a redraw.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.ImageLoader;

public class SlopeAngleView extends View
{
	private Paint mNumberRectanglePaint;
	private Paint mSlopeValuePaint;
	private Paint mZeroLinePaint;
	private Paint mBitmapPaint;

	private Bitmap mArrowRight;
	private Bitmap mArrowLeft;

	private int mScreenHeight;
	/**
	 * Screen height minus the top margin, and onDraw centres the rotating parts at half of it. It
	 * stays 0 until setMarginTop is called.
	 */
	private int mVisibleScreenHeight;
	private int mScreenWidth;

	private float mHalfNumberRectHeight;
	private float mHalfNumberRectWidth;
	private float mHalfTextHeight;

	private float mHalfArrowWidth;
	private float mHalfArrowHeight;

	private float mCurrentRotation;
	private int mCurrentSlope;

	public SlopeAngleView(Context context)
	{
		super(context);
		initView(context);
	}

	public SlopeAngleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public void setDisplay(DimensionUtils.DisplaySize ds)
	{
		mScreenWidth = ds.getScreenWidth();
		this.mScreenHeight = ds.getScreenHeight();

		mSlopeValuePaint.setTextSize(ds.getScaledTextSize((int) (this.mScreenWidth * 0.06f)));

		Rect rekt = new Rect();

		// The label is measured with a two-digit value, so the box fits any two-digit slope. The
		// box is 1.2 times the text width and 1.5 times its height.
		mSlopeValuePaint.getTextBounds("88°", 0, 3, rekt);

		mHalfNumberRectHeight = rekt.height() * 0.75f;
		mHalfNumberRectWidth = rekt.width() * 0.6f;
		
		mHalfTextHeight = rekt.height() / 2;
		

		// Both arrows are scaled from 4% and 6% of the screen width. Only the right one is
		// measured, and its half sizes are used to place both.
		mArrowRight = ImageLoader.getScaledImage(R.drawable.gra_spitze_weiss_rechts, mScreenWidth * 0.04f, mScreenWidth * 0.06f);
		mArrowLeft = ImageLoader.getScaledImage(R.drawable.gra_spitze_weiss_links, mScreenWidth * 0.04f, mScreenWidth * 0.06f);

		mHalfArrowHeight = mArrowRight.getHeight() / 2;
		mHalfArrowWidth = mArrowRight.getWidth() / 2;
	}

	public void setMarginTop(int margin)
	{
		mVisibleScreenHeight = mScreenHeight - margin;
	}

	public void setSlope(float angle)
	{
		// Folds the angle into 0..90, and the shown slope is 90 minus the factor: 30 gives 30, 120
		// gives 60, 200 gives 20, 300 gives 60. Angles below 0 take the first branch, and angles
		// above 360 keep their raw value.
		float degreeCorrectionFactor = angle;

		if (angle <= 90)
		{
			degreeCorrectionFactor = 90 - angle;
		}
		else if (angle > 90 && angle <= 180)
		{
			degreeCorrectionFactor = angle - 90;
		}
		else if (angle > 180 && angle <= 270)
		{
			degreeCorrectionFactor = 90 - (angle - 180);
		}
		else if (angle > 270 && angle <= 360)
		{
			degreeCorrectionFactor = angle - 270;
		}

		// The box is turned by angle + 270, which is angle - 90 modulo 360.
		mCurrentRotation = angle + 270;
		mCurrentSlope = -Math.round(degreeCorrectionFactor - 90);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Semi-transparent black left half, then a 2-pixel white centre line drawn with the text
		// paint.
		canvas.drawRect(0, 0, mScreenWidth / 2, mScreenHeight, mZeroLinePaint);
		canvas.drawRect(mScreenWidth / 2 - 1, 0, mScreenWidth / 2 + 1, mScreenHeight, mSlopeValuePaint);

		canvas.translate(mScreenWidth / 2, mVisibleScreenHeight / 2);

		// The rotation is split so the label box turns only in whole degrees while the arrows also
		// get the fractional rest: 300.4 turns the box by 300, then the arrows by a further 0.4.
		final int tempRotation = Math.round(mCurrentRotation);
		final float correctionFactor = mCurrentRotation - tempRotation;

		canvas.rotate(tempRotation);
		canvas.drawRect(-mHalfNumberRectWidth, -mHalfNumberRectHeight, mHalfNumberRectWidth, mHalfNumberRectHeight, mNumberRectanglePaint);

		// Centre-aligned text with its baseline half a text height below the origin sits roughly
		// centred in the box.
		canvas.drawText(String.valueOf(mCurrentSlope) + "°", 0, mHalfTextHeight, mSlopeValuePaint);

		canvas.rotate(correctionFactor);
		// The arrows sit 37% of the screen width left and right of the centre, each centred on
		// that point.
		canvas.drawBitmap(mArrowLeft, -(mScreenWidth * 0.37f) - mHalfArrowWidth, -mHalfArrowHeight, mBitmapPaint);
		canvas.drawBitmap(mArrowRight, (mScreenWidth * 0.37f) - mHalfArrowWidth, -mHalfArrowHeight, mBitmapPaint);
	}

	private void initView(Context context)
	{
		// Only the paints are set up here; text size, bitmaps and dimensions come later from
		// setDisplay.
		mZeroLinePaint = new Paint();
		mZeroLinePaint.setColor(0x90000000);

		mNumberRectanglePaint = new Paint();
		mNumberRectanglePaint.setAntiAlias(true);
		mNumberRectanglePaint.setColor(0xB0000000);
		mNumberRectanglePaint.setPathEffect(new CornerPathEffect(10));

		mSlopeValuePaint = new Paint();
		mSlopeValuePaint.setAntiAlias(true);
		mSlopeValuePaint.setTextAlign(Paint.Align.CENTER);
		mSlopeValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mSlopeValuePaint.setColor(Color.WHITE);

		mBitmapPaint = new Paint();
		mBitmapPaint.setFilterBitmap(true);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
	}
}
