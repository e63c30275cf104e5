/*
 * Draws a compass bitmap centred in the view over a translucent dark background and turns it by
 * the angle last passed to setCompassRotation. The bitmap is scaled once, on the first draw, from
 * the canvas size at that moment.
 */
package de.mirorix.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.ImageLoader;

public class CompassView extends View {
    private Paint mPaint;
    private Bitmap mCompassBmp;
    private float mCurrentAngle = Float.NaN;
    private float mCenter;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompassView(Context context) {
        super(context);
        initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Example: a 400x800 canvas is taller than wide, so l = 280, and mCenter = -140. Later
        // size changes keep this first bitmap.
        if(mCompassBmp == null) {
            float l;
            if (width < height) {
                l = width * 0.7f;
            } else {
                l = height * 0.6f;
            }
            mCompassBmp = ImageLoader.getScaledImage(R.drawable.kompass, l, l);
            // Half the bitmap size, negated, so drawing at (mCenter, mCenter) after the translate
            // puts the bitmap's centre at the canvas centre.
            mCenter = -(l / 2f);
        }
        canvas.translate(width/2, height/2);
        // Black with alpha 70 of 255, a faint shade behind the dial.
        canvas.drawARGB(70, 0, 0, 0);

        // NaN means no angle has been set yet, so the dial is drawn unrotated.
        if(!Float.isNaN(mCurrentAngle)) {
            canvas.rotate(mCurrentAngle);
        }
        canvas.drawBitmap(mCompassBmp, mCenter, mCenter, mPaint);
    }

    public void setCompassRotation(float angle) {
        mCurrentAngle = angle;
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }
}
