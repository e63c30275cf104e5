/*
 * Wraps a CompoundButton inflated from support_switch in a FrameLayout and forwards the checked
 * state and the change listener to it. The XML constructors put an optional caption from the first
 * Common styleable attribute on the button.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class Switch extends FrameLayout {

    private CompoundButton mCompoundButton;

    public Switch(Context context) {
        super(context);
        init(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle only reaches the superclass; the caption is read without it.
        init(context, attrs);
    }

    public boolean isChecked() {
        return mCompoundButton.isChecked();
    }

    public void setChecked(boolean value) {
        mCompoundButton.setChecked(value);
    }

    /**
     * The listener receives the inner CompoundButton as its button argument, not this wrapper.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCompoundButton.setOnCheckedChangeListener(listener);
    }


    private void init(Context context, AttributeSet attrs) {
        init(context);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Common);
        // index 0: caption text
        String text = attributes.getString(0);
        attributes.recycle();

        if (text != null) {
            mCompoundButton.setText(text);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.support_switch, this, true);
        mCompoundButton = (CompoundButton) view.findViewById(R.id.support_switch_compound_button);
        // Each instance starts checked. A listener set later through setOnCheckedChangeListener is
        // not told of this initial state.
        mCompoundButton.setChecked(true);
    }
}
