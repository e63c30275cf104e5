/*
 * Shows a screen for entering a new password twice, holding a hash value taken from the arguments.
 * When save is tapped, the hash and both password entries go to the community listener. The same
 * keys are used for the arguments, the saved state and the request bundle, so fillBundle and
 * loadFromBundle mirror each other.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.PasswordView;

/**
 * A fragment where the user can set a new password.
 *
 */
public class NewPasswordFragment extends CommunityFragment {
    public static final String HASH_KEY = "hash";
    public static final String PASSWORD_KEY = "password";
    public static final String PASSWORD_REPEATED_KEY = "passwordRepeated";

    private PasswordView mPasswordView;
    /**
     * The hash is never shown; it is only carried from the arguments into each request and into
     * the saved state.
     */
    private String mHash;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_newpassword_fragment, container, false);

        mPasswordView = (PasswordView) view.findViewById(R.id.community_newpassword_password_view);

        // With neither saved state nor arguments, mHash stays null and the password fields keep
        // their initial content.
        if (savedInstanceState != null) {
            // Load any state from recreation.
            loadFromBundle(savedInstanceState);
        }
        else if (getArguments() != null) {
            loadFromBundle(getArguments());
        }

        final Button savePassword = (Button) view.findViewById(R.id.community_newpassword_save_button);
        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                fillBundle(bundle);

                // No comparison of the two entries is done here; both are sent as typed.
                mListener.onResetPasswordRequest(bundle);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        fillBundle(outState);

        super.onSaveInstanceState(outState);
    }

    private void fillBundle(Bundle bundle) {
        // Before onCreateView mPasswordView is null and nothing is written, so a later load reads
        // null for all three keys.
        if (mPasswordView != null) {
            bundle.putString(HASH_KEY, mHash);
            bundle.putString(PASSWORD_KEY, mPasswordView.getPassword());
            bundle.putString(PASSWORD_REPEATED_KEY, mPasswordView.getPasswordRepeated());
        }
    }

    private void loadFromBundle(Bundle bundle) {
        mHash = bundle.getString(HASH_KEY);

        mPasswordView.setPassword(bundle.getString(PASSWORD_KEY));
        mPasswordView.setPasswordRepeated(bundle.getString(PASSWORD_REPEATED_KEY));
    }
}
