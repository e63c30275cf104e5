package de.mirorix.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text until it fits the width it gets. The text size set from
 * outside is the largest one used; the text grows back to it when there is room.
 */
public class FontFitTextView extends TextView {

	/** Smallest text size, in sp. */
	private static final float MIN_TEXT_SIZE = 8f;
	/** The search for the fitting size stops when the bounds are this close, in pixels. */
	private static final float PRECISION = 0.5f;

	private float mMaxTextSize;
	private final Paint mTestPaint = new Paint();

	public FontFitTextView(Context context) {
		this(context, null);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			refitText(getText().toString(), MeasureSpec.getSize(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// mMaxTextSize is not set yet while the super constructor sets the first text
		if (mMaxTextSize > 0) {
			requestLayout();
		}
	}

	/**
	 * Sets the largest text size, up to the maximum, at which the text fits the width.
	 */
	private void refitText(String text, int width) {
		float available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		float minSize = Math.min(mMaxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE,
				getResources().getDisplayMetrics()));
		mTestPaint.set(getPaint());

		float size = mMaxTextSize;
		mTestPaint.setTextSize(size);
		if (mTestPaint.measureText(text) > available) {
			// binary search between the smallest size and the maximum
			float low = minSize;
			float high = mMaxTextSize;
			while (high - low > PRECISION) {
				float middle = (low + high) / 2f;
				mTestPaint.setTextSize(middle);
				if (mTestPaint.measureText(text) > available) {
					high = middle;
				} else {
					low = middle;
				}
			}
			size = low;
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
