package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawer with a handle and a content view (android:handle, android:content), sliding the content
 * in and out when the handle is tapped or dragged. The platform's drawer does the work; its
 * listeners are offered here under this class. The handle also answers a click (as accessibility
 * services and keyboards give it), which the platform's drawer ignores.
 */
@SuppressWarnings("deprecation")
public class SlidingDrawer extends android.widget.SlidingDrawer {

	/** Called when the drawer has opened. */
	public interface OnDrawerOpenListener extends android.widget.SlidingDrawer.OnDrawerOpenListener {
	}

	/** Called when the drawer has closed. */
	public interface OnDrawerCloseListener extends android.widget.SlidingDrawer.OnDrawerCloseListener {
	}

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getHandle().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateToggle();
			}
		});
	}
}
