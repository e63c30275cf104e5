/*
 * Shows one email field for requesting a new password. The address is kept in a LoginData stored
 * as a Parcelable under "loginData" across recreation. The edit text is copied into that LoginData
 * before state is saved and before onNewPasswordRequest receives the user value.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.LoginData;

/**
 * A fragment where the user can request a new password.
 *
 */
public class RequestNewPasswordFragment extends CommunityFragment {
    /**
     * Holds the user value; a fresh LoginData is created when the bundle passed to loadFromBundle
     * is null.
     */
    private LoginData mData;
    private EditText mEmailEdit;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.community_requestnewpassword_fragment, container, false);

        mEmailEdit = (EditText) view.findViewById(R.id.community_requestnewpassword_email_edit);

        if (savedInstanceState != null) {
            // Load any state from recreation.
            loadFromBundle(savedInstanceState);
        }
        else {
            loadFromBundle(getArguments());
        }

        final Button requestNewPasswordButton = (Button) view.findViewById(R.id.community_requestnewpassword_request_button);
        requestNewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Copies the text currently typed into mData and sends that user.
                    mData.setUser(mEmailEdit.getText().toString());
                    // Passes the user string read back from mData, which is the text just typed.
                    mListener.onNewPasswordRequest(mData.getUser());
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The edit text is copied into mData here as well, before saving state.
        if (mEmailEdit != null) {
            mData.setUser(mEmailEdit.getText().toString());

            // Uses the same "loginData" key that loadFromBundle reads.
            outState.putParcelable("loginData", mData);
        }

        super.onSaveInstanceState(outState);
    }

    private void loadFromBundle(Bundle bundle) {
        // A null bundle yields a new LoginData; otherwise the stored object is used.
        mData = bundle != null ? (LoginData) bundle.getParcelable("loginData") : new LoginData();

        mEmailEdit.setText(mData.getUser());
    }
}
