package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Base of the grid buttons: a clickable tile whose background shows when it is pressed.
 * Subclasses add the label and the icon as children.
 */
public class ADACButton extends FrameLayout {

	public ADACButton(Context context) {
		this(context, null, 0);
	}

	public ADACButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.color.list_background_selector);
		setClickable(true);
	}
}
