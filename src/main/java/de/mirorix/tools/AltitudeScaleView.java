package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.utils.DimensionUtils;

/**
 * Custom View showing a scale used by {@link AltitudeView} to display the altitude
 *
 */
public class AltitudeScaleView extends View {

    private Paint mPaint;
    private int mDisplayHeight;
    private float mScaleWidth;
    private float mScaleViewWidth;
    private DimensionUtils.DisplaySize mDisplay;

    /**
     * Constructor
     * @param context Context of the application
     */
    public AltitudeScaleView(Context context) {
        super(context);
        initView();
    }

    /**
     * Constructor
     * @param context Context of the application
     * @param attrs Xml Attributes
     */
    public AltitudeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // black, transparent background of the scale
        mPaint.setColor(0xC0000000);
        // mDisplayHeight is an int, converted to float for the rectangle's bottom.
        canvas.drawRect(0.0f, 0.0f, mScaleViewWidth, mDisplayHeight, mPaint);

        // all numbers until "5000"
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < 6; i++) {
            // Screen y grows downward, so the altitude's height is subtracted from the zero line;
            // labelled lines are 0, 1000 … 5000.
            float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 1000);

            // draw a line showing a certain altitude
            canvas.drawRect(0, height - 1, mScaleWidth, height + 1, mPaint);
            // draw text showing the altitude corresponding to the line
            canvas.drawText("  " + String.valueOf(i * 1000), mScaleWidth, height - (mPaint.ascent() / 3), mPaint);
        }

        // small lines showing altitude steps of 200m until 5000 (and no altitude shown because user knows step size)
        mPaint.setColor(Color.LTGRAY);
        // Steps of 200 m from 0 to 4800; every fifth one is a thousand-metre line already drawn
        // with a label.
        for (int i = 0; i < 25; i++) {
            // don't draw lines shown with a number
            if (i % 5 != 0) {
                float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 200);

                canvas.drawLine(0, height, mScaleWidth / 2, height, mPaint);
            }
        }

        // little lines showing altitude steps of 100m until 5000 (and no altitude shown because user knows step size)
        for (int i = 1; i < 50; i = i + 2) {
            float height = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(i * 100);

            canvas.drawLine(0, height, mScaleWidth / 4, height, mPaint);
        }
    }

    /**
     * Sets the display dimensions used to position the scale
     *
     * @param display display dimensions
     */
    public void setDisplay(DimensionUtils.DisplaySize display) {
        mDisplay = display;
        mDisplayHeight = display.getScreenHeight();
        mScaleWidth = display.getScaleWidth();

        // calculate minimum layout width based on the scaled width and the width of the text "  5000  " at the scale value "5000 "
        mPaint.setTextSize(display.getScaledTextSize(12));
        mScaleViewWidth = display.getScaleWidth() + mPaint.measureText("  5000  ");
        // Needs layout params, so this must be called after the view is attached to a parent
        // layout, as in onCreate.
        getLayoutParams().width = (int) mScaleViewWidth;
    }

    public void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // temporary DisplaySize so that users who set up this object later get a default view
        mDisplay = new DimensionUtils.DisplaySize();
    }
}
