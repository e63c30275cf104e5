/*
 * Draws a strength meter of five equal squares with 2-pixel gaps. The first getSquareCount()
 * squares of the current PasswordSafety get its colour, and the rest get the colour of the none()
 * level. setSafety swaps the level and invalidates so onDraw repaints. mHeight is the square edge
 * for both drawing and measuring.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PasswordSafetyView extends View {

    private final int SEPARATOR_WIDTH = 2;

    private Paint mPaint;
    private int mHeight = 35;
    private PasswordSafety mSafety = PasswordSafety.none();

    public PasswordSafetyView(Context context) {
        super(context);
        initView();
    }

    public PasswordSafetyView(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setSafety(PasswordSafety safety) {
        mSafety = safety;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 5; i++) {
            mPaint.setColor(getSquareColor(i));
            drawSquare(i, canvas);
        }
    }

    private int getSquareColor(int number) {
        return number < mSafety.getSquareCount() ? mSafety.getColor() : PasswordSafety.none().getColor();
    }

    private void drawSquare(int number, Canvas canvas) {
        // Square n starts at n*(edge+gap) and spans one edge, so with edge 35 square 2 covers x 74
        // to 109.
        canvas.drawRect(
                mHeight * number + number * SEPARATOR_WIDTH, 0,
                (number + 1) * mHeight + number * SEPARATOR_WIDTH, mHeight, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: at the default edge the width is 5*35 + 4*2 = 183.
        setMeasuredDimension(mHeight * 5 + SEPARATOR_WIDTH * 4, mHeight);
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

}
