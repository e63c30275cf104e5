/*
 * Wraps a PhotoSelectionFragment with a confirm button and hands the chosen images to the hosting
 * activity. onAttach requires the activity to implement IPhotoSelectionListener. The inner
 * fragment is added on first creation only, with the incoming "imageslist" argument and titles
 * switched on. The button later finds it by tag and passes its selected list to the listener.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.ImageWithTitle;

import java.util.ArrayList;

public class PhotoSelectionConfirmFragment extends SherlockFragment {

    public interface IPhotoSelectionListener {
        void onPhotosSelected(ArrayList<ImageWithTitle> selectedImages);
    }

    private IPhotoSelectionListener mListener;
    private Button                  mConfirmButton;

    /**
     * Used both by the add transaction and by the lookup on confirm; both go through
     * getFragmentManager(), so they resolve in the same manager.
     */
    private static final String     PHOTO_FRAGMENT_TAG = "PhotoFragment";

    public PhotoSelectionConfirmFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.photo_selection_confirm_fragment, container, false);

        mConfirmButton = (Button) view.findViewById(R.id.photo_selection_confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null between onDetach and the next onAttach, so a click in that
                // window does nothing.
                if (mListener != null) {
                    PhotoSelectionFragment photos = (PhotoSelectionFragment) getFragmentManager().findFragmentByTag(
                            PHOTO_FRAGMENT_TAG);
                    mListener.onPhotosSelected(photos.getSelectedImages());
                }
            }
        });

        // On recreation the fragment manager restores the inner fragment itself, so adding a new
        // one here would replace it and drop its state.
        if (savedInstanceState == null) {
            PhotoSelectionFragment photoSelection = new PhotoSelectionFragment();

            if (getArguments() != null) {
                Bundle params = new Bundle();
                params.putParcelableArrayList("imageslist",
                        getArguments().getParcelableArrayList("imageslist"));
                // Titles are always required when the photos are picked through this screen, so
                // each new photo goes through the title dialog.
                params.putBoolean(PhotoSelectionFragment.IMAGES_NEED_TITLE_KEY, true);
                photoSelection.setArguments(params);
            }

            getFragmentManager().beginTransaction()
                    .replace(R.id.photo_selection_fragment_container, photoSelection, PHOTO_FRAGMENT_TAG).commit();
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with a message that names the activity, so a host without
            // the interface fails as soon as it attaches.
            mListener = (IPhotoSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IPhotoSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;

        super.onDetach();
    }
}
