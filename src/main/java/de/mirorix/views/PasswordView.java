/*
 * Combines a password field, a repeat field, a caption and a PasswordSafetyView from the
 * password_view layout, and re-rates the first field after every change to it. Each change runs
 * PasswordSafety.getSafety on the current text, hands the result to the meter and replaces the
 * caption with that level's description. The repeat field is only stored and exposed; nothing here
 * compares the two.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class PasswordView extends LinearLayout {

    private EditText mPassword;
    private EditText mPasswordRepeated;
    private TextView mPasswordDescription;
    private PasswordSafetyView mSafetyView;

    public PasswordView(Context context) {
        super(context);
        init(context);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public String getPassword() {
        return mPassword.getText().toString();
    }

    public String getPasswordRepeated() {
        return mPasswordRepeated.getText().toString();
    }

    public void setPassword(String password) {
        mPassword.setText(password);
    }

    public void setPasswordRepeated(String passwordRepeated) {
        mPasswordRepeated.setText(passwordRepeated);
    }

    /**
     * The plain init must run first, because the hints are applied to the fields it looks up. A
     * hint that is absent leaves the layout's own hint in place.
     */
    private void init(Context context, AttributeSet attrs) {
        init(context);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Password);
        // index 0: password hint, index 1: repeated password hint
        String passwordHint = attributes.getString(0);
        String passwordRepeatedHint = attributes.getString(1);
        attributes.recycle();

        if (passwordHint != null) {
            mPassword.setHint(passwordHint);
        }
        if (passwordRepeatedHint != null) {
            mPasswordRepeated.setHint(passwordRepeatedHint);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.password_view, this, true);

        mPassword = (EditText) view.findViewById(R.id.password_edit);
        mPasswordRepeated = (EditText) view.findViewById(R.id.password_repeated_edit);
        mPasswordDescription = (TextView) view.findViewById(R.id.password_caption);
        // Measuring with 0 specs, which mean UNSPECIFIED mode, gives the caption its natural
        // height before any layout pass. That height becomes the meter's square edge, so the meter
        // lines up with the caption.
        mPasswordDescription.measure(0, 0);
        mSafetyView = (PasswordSafetyView) view.findViewById(R.id.password_safety_view);
        mSafetyView.setHeight(mPasswordDescription.getMeasuredHeight());
        mPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) {
                // Also fires for setPassword, since setText notifies text watchers, so changes
                // made in code update the meter too. Until the first change the meter shows the
                // none() level and the caption keeps the layout's text.
                updatePasswordSafety();
            }
        });
    }

    private void updatePasswordSafety() {
        PasswordSafety safety = PasswordSafety.getSafety(getPassword());
        mSafetyView.setSafety(safety);
        mPasswordDescription.setText(safety.getDescriptionId());
    }

}
