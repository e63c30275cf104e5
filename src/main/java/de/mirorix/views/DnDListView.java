package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * List whose rows can be dragged to another place. A drag starts when a row is touched on its
 * drag indicator (R.id.dndItem_dragIndicator, if shown); a copy of the row then follows the
 * finger, and the {@link DragPixelListener} hears where it goes and where it is dropped.
 */
public class DnDListView extends ListView {

	/**
	 * Hears a drag in view (x, y) and screen (rawX, rawY) pixels.
	 */
	public interface DragPixelListener {
		/** The row at itemPosition was picked up. */
		void startDragging(int itemPosition, int x, int y, int rawX, int rawY);

		/** The row was moved to the given point. */
		void drag(int x, int y, int rawX, int rawY);

		/**
		 * The row was dropped; itemPositionTo is the row under the drop point, -1 if there is none.
		 */
		void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y, int rawX, int rawY);
	}

	/** Opacity of the dragged copy. */
	private static final int DRAG_ALPHA = 180;

	private DragPixelListener mDragPixelListener;

	private int mDragPosition = INVALID_POSITION;
	private Bitmap mDragBitmap;
	/** Top of the dragged copy in view pixels, and the finger's distance from it. */
	private int mDragTop;
	private int mDragOffset;
	/** Where the drag started, reported again if it is cancelled. */
	private int mStartX, mStartY, mStartRawX, mStartRawY;
	private final Paint mDragPaint = new Paint();

	public DnDListView(Context context) {
		this(context, null);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(DRAG_ALPHA);
	}

	public void setDragPixelListener(DragPixelListener listener) {
		mDragPixelListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragging(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mDragTop = y - mDragOffset;
			invalidate();
			if (mDragPixelListener != null) {
				mDragPixelListener.drag(x, y, (int) ev.getRawX(), (int) ev.getRawY());
			}
			break;
		case MotionEvent.ACTION_UP:
			stopDragging(positionAt(y), x, y, (int) ev.getRawX(), (int) ev.getRawY());
			break;
		case MotionEvent.ACTION_CANCEL:
			// goes back to where it came from
			stopDragging(mDragPosition, mStartX, mStartY, mStartRawX, mStartRawY);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a drag if the touch is on the drag indicator of a row.
	 */
	private boolean startDragging(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View indicator = row.findViewById(R.id.dndItem_dragIndicator);
		if (indicator == null || !indicator.isShown() || !isInside(indicator, row, x - row.getLeft(), y - row.getTop())) {
			return false;
		}

		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragPosition = position;
		mDragOffset = y - row.getTop();
		mDragTop = row.getTop();
		mStartX = x;
		mStartY = y;
		mStartRawX = (int) ev.getRawX();
		mStartRawY = (int) ev.getRawY();
		invalidate();
		if (mDragPixelListener != null) {
			mDragPixelListener.startDragging(position, x, y, mStartRawX, mStartRawY);
		}
		return true;
	}

	private void stopDragging(int positionTo, int x, int y, int rawX, int rawY) {
		int positionFrom = mDragPosition;
		mDragPosition = INVALID_POSITION;
		mDragBitmap = null;
		invalidate();
		if (mDragPixelListener != null) {
			mDragPixelListener.stopDragging(positionFrom, positionTo, x, y, rawX, rawY);
		}
	}

	/**
	 * The row at the given height: the first visible row not above it, the last one below the
	 * rows, so dividers and the space under the list count too.
	 */
	private int positionAt(int y) {
		int count = getChildCount();
		if (count == 0) {
			return INVALID_POSITION;
		}
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}

	/**
	 * Whether the point (in the row's coordinates) lies within the view, a descendant of the row.
	 */
	private static boolean isInside(View view, View row, int x, int y) {
		int left = 0;
		int top = 0;
		for (View v = view; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragTop, mDragPaint);
		}
	}
}
