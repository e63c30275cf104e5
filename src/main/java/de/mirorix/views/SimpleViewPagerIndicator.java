package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a {@link ViewPager}, with the dot of the current page
 * highlighted.
 */
public class SimpleViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

	/** Dot radius, space between dots and padding above and below, in dp. */
	private static final float DOT_RADIUS = 4f;
	private static final float DOT_GAP = 8f;
	private static final float VERTICAL_PADDING = 6f;

	private static final int COLOR_CURRENT = Color.rgb(85, 85, 85);
	private static final int COLOR_OTHER = Color.rgb(190, 190, 190);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mGap;
	private final float mPadding;

	private ViewPager mViewPager;
	private int mPageCount = 0;
	private int mCurrentPage = 0;

	public SimpleViewPagerIndicator(Context context) {
		this(context, null);
	}

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = DOT_RADIUS * density;
		mGap = DOT_GAP * density;
		mPadding = VERTICAL_PADDING * density;
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Follows the pages of the pager from now on.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	/**
	 * Takes the page count anew from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		PagerAdapter adapter = mViewPager.getAdapter();
		mPageCount = adapter != null ? adapter.getCount() : 0;
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(mPageCount * 2 * mRadius + Math.max(0, mPageCount - 1) * mGap)
				+ getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * mRadius + 2 * mPadding) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPageCount == 0) {
			return;
		}
		float rowWidth = mPageCount * 2 * mRadius + (mPageCount - 1) * mGap;
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (contentWidth - rowWidth) / 2f + mRadius;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int page = 0; page < mPageCount; page++) {
			mPaint.setColor(page == mCurrentPage ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mGap;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// only the selected page is shown
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// only the selected page is shown
	}
}
