/*
 * Lets the user enter or pick a weather description and hand it to the host activity. Taps on
 * WeatherView items copy their description into the text field. An optional argument under
 * WEATHER_DESCRIPTION_KEY fills the field when the view is created. A reset menu item empties the
 * field, and the confirm button passes its current text to the activity. The activity must
 * implement IWeatherSelectionListener.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.views.WeatherView;

public class WeatherSelectionFragment extends SherlockFragment {

    public interface IWeatherSelectionListener {
        /**
         * Receives the field text as it is, which can be empty after a reset.
         */
        void onWeatherSelected(String description);
    }

    /**
     * Argument key read in onCreateView to fill the text field.
     */
    public static final String WEATHER_DESCRIPTION_KEY = "weatherdescription";

    private EditText mEditText;
    private WeatherView mWeatherView;
    private Button mConfirmButton;

    private IWeatherSelectionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weather_selection_fragment, container, false);

        mEditText = (EditText) view.findViewById(R.id.weather_edit);
        mWeatherView = (WeatherView) view.findViewById(R.id.weather_view);
        mWeatherView.setOnItemClickListener(new WeatherView.OnItemClickListener() {
            @Override
            public void onItemClick(String weatherDescriptoin) {
                // Replaces any typed text with the tapped description.
                mEditText.setText(weatherDescriptoin);
            }
        });
        mConfirmButton = (Button) view.findViewById(R.id.weather_confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // After detach the listener is null, so a click then does nothing.
                if (mListener != null) {
                    mListener.onWeatherSelected(mEditText.getText().toString());
                }
            }
        });

        // Runs on each view creation, so the argument text is set again each time the view is
        // rebuilt.
        if (getArguments() != null) {
            String weatherDescription = getArguments().getString(WEATHER_DESCRIPTION_KEY);
            mEditText.setText(weatherDescription);
        }
       
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reset_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the reset item is handled here; any other item returns false so other handlers can
        // take it.
        switch (item.getItemId()) {
        case R.id.reset_menu_item:
            mEditText.setText("");
            break;

        default:
            result = false;
            break;
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity without the interface fails at attach time with a message naming the
            // activity.
            mListener = (IWeatherSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IWeatherSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

}
