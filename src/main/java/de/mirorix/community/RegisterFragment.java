/*
 * Shows a registration form with first name, last name, email, a password entered twice and a
 * subscribe checkbox. One set of keys is used for the arguments, the saved state, the register
 * request and the bundle handed over on pause, so fillBundle and loadFromBundle stay in step. On
 * each pause the current entries go to the listener through onSaveRegisterBundleRequest.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.PasswordView;

/**
 * A fragment where the user can enter his login data to register to the community.
 *
 */
public class RegisterFragment extends CommunityFragment {
    public static final String FIRSTNAME_KEY = "firstname";
    public static final String LASTNAME_KEY = "lastname";
    public static final String EMAIL_KEY = "email";
    public static final String PASSWORD_KEY = "password";
    public static final String PASSWORD_REPEATED_KEY = "passwordRepeated";
    public static final String SUBSCRIBE_KEY = "subscribe";

    private EditText mFirstnameEdit;
    private EditText mLastnameEdit;
    private EditText mEmailEdit;
    private PasswordView mPasswordView;
    private CheckBox mSubscribeCheck;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_register_fragment, container, false);

        mFirstnameEdit   = (EditText)     view.findViewById(R.id.community_register_firstname_edit);
        mLastnameEdit    = (EditText)     view.findViewById(R.id.community_register_lastname_edit);
        mEmailEdit       = (EditText)     view.findViewById(R.id.community_register_email_edit);
        mPasswordView    = (PasswordView) view.findViewById(R.id.community_register_password_view);
        mSubscribeCheck  = (CheckBox)     view.findViewById(R.id.community_register_subscribe_checkbox);

        // Without saved state the arguments are loaded; missing keys give null text and an
        // unchecked box.
        if (savedInstanceState != null) {
            // Load any state from recreation.
            loadFromBundle(savedInstanceState);
        }
        else {
            loadFromBundle(getArguments());
        }

        final Button registerButton = (Button) view.findViewById(R.id.community_register_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                fillBundle(bundle);

                // The listener receives every field as typed, including both password entries;
                // nothing is checked here.
                mListener.onRegisterRequest(bundle);
            }
        });

        final TextView annotation = (TextView) view.findViewById(R.id.community_register_subscribe_description);

        // Indents the description by the checkbox's left compound padding so it lines up with the
        // checkbox label text rather than with the box.
        annotation.setPadding(mSubscribeCheck.getCompoundPaddingLeft(), 0, 0, 0);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        fillBundle(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every pause, so the host receives the entries even when the fragment is left without
     * onSaveInstanceState being called.
     */
    @Override
    public void onPause() {
        final Bundle bundle = new Bundle();

        fillBundle(bundle);

        mListener.onSaveRegisterBundleRequest(bundle);

        super.onPause();
    }

    private void fillBundle(Bundle bundle) {
        // Only the first edit is tested because onCreateView sets all the fields together, so
        // before that nothing is written.
        if (mFirstnameEdit != null) {
            bundle.putString(FIRSTNAME_KEY, mFirstnameEdit.getText().toString());
            bundle.putString(LASTNAME_KEY, mLastnameEdit.getText().toString());
            bundle.putString(EMAIL_KEY, mEmailEdit.getText().toString());
            bundle.putString(PASSWORD_KEY, mPasswordView.getPassword());
            bundle.putString(PASSWORD_REPEATED_KEY, mPasswordView.getPasswordRepeated());
            bundle.putBoolean(SUBSCRIBE_KEY, mSubscribeCheck.isChecked());
        }
    }

    private void loadFromBundle(Bundle bundle) {
        mFirstnameEdit.setText(bundle.getString(FIRSTNAME_KEY));
        mLastnameEdit.setText(bundle.getString(LASTNAME_KEY));
        mEmailEdit.setText(bundle.getString(EMAIL_KEY));
        mPasswordView.setPassword(bundle.getString(PASSWORD_KEY));
        mPasswordView.setPasswordRepeated(bundle.getString(PASSWORD_REPEATED_KEY));
        // Defaults to unchecked when the key is missing.
        mSubscribeCheck.setChecked(bundle.getBoolean(SUBSCRIBE_KEY, false));
    }
}
