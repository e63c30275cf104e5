package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * Web view whose page is confirmed by tapping it: a tap anywhere on the page goes to the
 * view's OnClickListener, which a plain web view never calls. Scrolling is no tap.
 */
public class ConfirmWebView extends WebView {

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mTapping = false;

	public ConfirmWebView(Context context) {
		this(context, null);
	}

	public ConfirmWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mTapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mTapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTapping) {
				performClick();
			}
			mTapping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			mTapping = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
