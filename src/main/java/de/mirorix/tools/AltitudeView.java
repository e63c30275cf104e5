package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

import de.mirorix.utils.DimensionUtils;

/**
 * Custom View showing a green bar at the relative altitude saved in the view with the
 * altitude number next to it.
 *
 */
public class AltitudeView extends View {

    // color of the green bar and the number background
    private static final int YELLOW_GREEN = Color.rgb(0xAD, 0xFF, 0x2F);

    private Paint mPaint;

    private DimensionUtils.DisplaySize mDisplay;

    // Y position of the middle of the altitude bar
    private float mPixelFromTop;

    // width of the bar/visible screen width
    private int mScreenWidth;

    // rectangle dimensions of the altitude number background
    private float mNumberRectHeight;
    private float mNumberRectWidth;

    // padding between top border of the altitude number background and the altitude number so that it's vertically centered
    private float mNumberHeight;

    // current altitude
    private long mCurrentAltitude;

    /**
     * Constructor
     * @param context Context of the application
     */
    public AltitudeView(Context context) {
        super(context);
        initView();
    }

    /**
     * Constructor
     * @param context Context of the application
     * @param attrs Xml Attributes
     */
    public AltitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // select green color
        mPaint.setColor(YELLOW_GREEN);

        // draw altitude bar
        canvas.drawRect(0, mPixelFromTop - 2, mScreenWidth, mPixelFromTop + 2, mPaint);
        // draw altitude background
        canvas.drawRect(mScreenWidth - mNumberRectWidth, mPixelFromTop - mNumberRectHeight, mScreenWidth, mPixelFromTop, mPaint);
        // select text color
        mPaint.setColor(Color.BLACK);
        // draw altitude
        canvas.drawText(String.valueOf(mCurrentAltitude) + " m", mScreenWidth - mNumberRectWidth / 2, mPixelFromTop - mNumberHeight, mPaint);
    }

    /**
     * Sets the display dimensions used to position the altitude bar
     * @param display display dimensions
     */
    public void setDisplay(DimensionUtils.DisplaySize display) {
        mDisplay = display;
        mScreenWidth = display.getScreenWidth();
        // The bar starts at the zero-altitude line until a value is set.
        mPixelFromTop = display.getZeroHeight();

        // measure the dimensions of the altitude number background
        mPaint.setTextSize(mDisplay.getScaledTextSize(30));
        Rect rect = new Rect();
        // The widest expected label "5000 m" sizes the background box, with 1.5 times its measured
        // size as margin.
        mPaint.getTextBounds("5000 m", 0, 6, rect);
        mNumberRectHeight = rect.height() * 1.5f;
        mNumberRectWidth = rect.width() * 1.5f;
        // Half of the extra height lies above the text, e.g. a text height of 20 gives a box
        // height of 30 and an offset of 5.
        mNumberHeight = (mNumberRectHeight - rect.height()) / 2;
        mCurrentAltitude = 0;
    }


    /**
     * Sets the altitude value and starts the animation of the yellow-green altitude bar
     */
    public void setAltitudeValue(long altitude) {
        // actually show altitude number
        mCurrentAltitude = altitude;

        // calculate middle of the altitude bar in pixel relative to the top of the screen
        float oldPixelFromTop = mPixelFromTop;
        // Requires setDisplay to have run; otherwise the default DisplaySize from initView is
        // used.
        mPixelFromTop = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(altitude);

        // animate altitude bar change
        final TranslateAnimation anim = new TranslateAnimation(0, 0, oldPixelFromTop - mPixelFromTop, 0);
        setAnimation(anim);
        anim.setDuration(1200l);
        anim.setFillAfter(true);
        anim.setStartOffset(10l);
        anim.start();
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

}
