/*
 * Shows a form for a new condition report with three text fields (title, description, risk
 * description) and four buttons for photos, weather, date and location. The buttons edit nothing
 * here: each calls the IConditionActionListener with the current Condition so the host activity
 * can choose that value. The public updateCondition takes a Condition in, rewriting every text
 * field and button label from it. The Condition travels as a Parcelable under NEW_CONDITION_KEY in
 * the arguments or the saved state, and getCondition copies the three texts into that same object
 * before each hand-over.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.ListButton;

/**
 * Provides GUI where the user can add a new condition (share his experiences)
 * to the community
 *
 */
public class NewConditionFragment extends SherlockFragment {
    /**
     * Bundle key for the Condition in the arguments and the saved state.
     */
    public static String NEW_CONDITION_KEY = "newcondition";

    private EditText mTitleEdit;
    private EditText mDescriptionEdit;
    private EditText mRiskDescriptionEdit;
    private ListButton mAddPhotoButton;
    private ListButton mWeatherButton;
    private ListButton mSelectDateButton;
    private ListButton mLocationButton;

    private IConditionActionListener mListener;
    /**
     * Condition being edited; it stays null until updateCondition receives a non-null condition.
     */
    private Condition mCondition;


    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that the send item inflated in onCreateOptionsMenu is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.condition_newcondition_fragment, container, false);

        mTitleEdit           = (EditText)   view.findViewById(R.id.condition_title_edit);
        mDescriptionEdit     = (EditText)   view.findViewById(R.id.condition_description_edit);
        mRiskDescriptionEdit = (EditText)   view.findViewById(R.id.condition_riskdescription_edit);
        mAddPhotoButton      = (ListButton) view.findViewById(R.id.condition_addphoto_button);
        mWeatherButton       = (ListButton) view.findViewById(R.id.condition_wheather_button);
        mSelectDateButton    = (ListButton) view.findViewById(R.id.condition_date_button);
        mLocationButton      = (ListButton) view.findViewById(R.id.condition_location_button);

        // Each button calls getCondition first, so the listener also receives the text typed so
        // far; after onDetach mListener is null and clicks are ignored.
        mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPhotoSelectionRequested(getCondition());
                }
            }
        });

        mWeatherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onWeatherSelectionRequested(getCondition());
                }
            }
        });

        mSelectDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDateSelectionRequested(getCondition());
                }
            }
        });

        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLocationSelectionRequested(getCondition());
                }
            }
        });

        // Both branches only load the Condition, one from the state saved by onSaveInstanceState,
        // the other from the arguments.
        if (savedInstanceState != null) {
            // Load any state from recreation.
            loadFromBundle(savedInstanceState);
        }
        else {
            // Load initial data.
            loadFromBundle(getArguments());
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater ) {
        inflater.inflate(R.menu.send_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean ret;

        switch (item.getItemId()) {
            case R.id.send_menu_item:
                // Sends the condition with the typed texts; photos, weather, date and location are
                // whatever the object already holds.
                mListener.onConditionCreationRequested(getCondition());
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the edited condition so onCreateView can restore it after recreation.
        fillBundle(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Get the condition as currently specified by the user.
     * @return The condition.
     */
    public Condition getCondition() {

        // Only the three text fields are copied; this fragment never sets the photo, weather, date
        // or location values, which come in through updateCondition.
        if (mCondition != null) {
            mCondition.setTitle(mTitleEdit.getText().toString());
            mCondition.setLongText(mDescriptionEdit.getText().toString());
            mCondition.setRiskDescription(mRiskDescriptionEdit.getText().toString());
        }

        return mCondition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (IConditionActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IConditionActionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;

        super.onDetach();
    }

    public void updateCondition(Condition condition) {

        // mTitleEdit is null before onCreateView, so updates that come earlier are dropped and
        // mCondition stays unchanged; a null condition is ignored too.
        if (mTitleEdit != null && condition != null) {
            mCondition = condition;

            mTitleEdit.setText(mCondition.getTitle());
            mDescriptionEdit.setText(mCondition.getLongText());
            mRiskDescriptionEdit.setText(mCondition.getRiskDescription());

            // Labels show a count or value when one is present; with 2 images the photo button
            // reads the Fotos string followed by " (2)", and without images it shows the add-photo
            // string.
            mAddPhotoButton.setText(mCondition.hasImages()     ? getString(R.string.Fotos) + " (" + mCondition.getImageCount() + ")" : getString(R.string.Foto_hinzufuegen));
            mWeatherButton.setText(mCondition.hasWeatherDescription() ? getString(R.string.Wetter) + " (" + mCondition.getWeatherDescription() + ")" : getString(R.string.Wetter_hinzufuegen));
            // The date button has no branch for a missing date and always shows the friendly date
            // name in parentheses.
            mSelectDateButton.setText(getString(R.string.Datum) + " (" + mCondition.getFriendlyDateName() + ")");
            // The location label uses the location's friendly name only when hasLocation is true.
            mLocationButton.setText(mCondition.hasLocation()       ? getString(R.string.Standort) + " (" + mCondition.getLocation().getFriendlyName() + ")"      : getString(R.string.Standort_waehlen));
        }
    }

    private void fillBundle(Bundle bundle) {
        final Condition condition = getCondition();

        // Puts null when no condition was loaded; updateCondition ignores that null on loading.
        bundle.putParcelable(NEW_CONDITION_KEY, condition);
    }

    private void loadFromBundle(Bundle bundle) {
        final Condition condition = bundle.getParcelable(NEW_CONDITION_KEY);

        updateCondition(condition);
    }
}
