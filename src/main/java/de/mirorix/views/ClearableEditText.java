/*
 * Wraps an inflated layout of an input field, an inline label and a clear icon. The icon's
 * visibility follows the text: every edit shows it when text is present, and focus changes show it
 * only while focused with text present. Tapping the icon empties the field and passes the previous
 * text to each registered listener.
 */
package de.mirorix.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ClearableEditText extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher {
	
	public static interface ClearableEditTextListener {
		/**
		 * Receives the input field and the text it held just before clearing.
		 */
		public void onCleared(EditText editText, String value);
	}
	
	private EditText mEditText;
	private ImageView mClearButton;
	private TextView mInlineLabel;
	private List<ClearableEditTextListener> mListeners;

	public ClearableEditText(Context context) {
		this(context, null, 0);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Log.e(getClass(), "Constructor called");
		
		mListeners = new ArrayList<ClearableEditText.ClearableEditTextListener>();
		
		LayoutInflater.from(context).inflate(R.layout.clearable_edittext, this, true);
		mInlineLabel = (TextView) findViewById(R.id.clearable_edittext_inlinelabel);
		mEditText = (EditText) findViewById(R.id.clearable_edittext_input);
		// This view serves as the focus, text and click listener at once, so all three callbacks
		// drive the same clear icon.
		mEditText.setOnFocusChangeListener(this);
		mEditText.addTextChangedListener(this);
		mClearButton = (ImageView) findViewById(R.id.clearable_edittext_clear);
		mClearButton.setOnClickListener(this);

	}

	public void addClearListener(ClearableEditTextListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeClearListener(ClearableEditTextListener listener) {
		mListeners.remove(listener);
	}
	
	public EditText getEditText() {
		return mEditText;
	}

	public TextView getInlineLabel() {
		return mInlineLabel;
	}

	public ImageView getClearButton() {
		return mClearButton;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus hides the icon even when text remains; regaining focus with text shows it
		// again.
		mClearButton.setVisibility((hasFocus && mEditText.getText().length() > 0) ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		// Read before clearing, so listeners get the old value: "abc" is reported while the field
		// becomes empty.
		String removed = mEditText.getText().toString();
		mEditText.setText("");

		for (ClearableEditTextListener listener : mListeners) {
			if (listener != null) {
				listener.onCleared(mEditText, removed);
			}
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every change, including the programmatic clear in onClick, so clearing hides
		// the icon.
		mClearButton.setVisibility(s.toString().length() == 0 ? GONE : VISIBLE);
	}
	
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
