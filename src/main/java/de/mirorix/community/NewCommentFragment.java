/*
 * Shows a form for writing a comment with a star rating and a description, plus a nested
 * PhotoSelectionFragment for attaching images. The Comment arrives as a Parcelable under
 * NEW_COMMENT_KEY, in the fragment arguments on first creation or in the saved state after
 * recreation, and updateComment copies it into the widgets. getComment writes the widget values
 * back into that same Comment object. Saving state and the send menu item both pass that edited
 * object on, the latter to the host activity through ICommentActionListener, which onAttach
 * requires the activity to implement.
 */
package de.mirorix.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.PhotoSelectionFragment;

/**
 * Provides GUI where the user can add a new comment (share his experiences)
 * to the community.
 *
 */
public class NewCommentFragment extends SherlockFragment {
    /**
     * Bundle key under which the Comment is read from the arguments and written to the saved
     * state.
     */
    public static final String NEW_COMMENT_KEY = "newcomment";
    /**
     * Tag under which the nested photo picker is added, so that getComment can find it again.
     */
    private static final String PHOTO_FRAGMENT_TAG = "PhotoFragment";

    private EditText mDescriptionEdit;
    private RatingBar mRatingBar;

    private ICommentActionListener mListener;
    /**
     * Comment being edited; it stays null until updateComment receives a non-null comment, and
     * until then getComment returns null.
     */
    private Comment mComment;


    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that the send item inflated in onCreateOptionsMenu is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.comment_newcomment_fragment, container, false);

        mRatingBar       = (RatingBar) view.findViewById(R.id.comment_rating_bar);
        mDescriptionEdit = (EditText)  view.findViewById(R.id.comment_description_edit);

        // Appends an ellipsis to the hint set in the layout; a hint "Describe" becomes "Describe
        // ...".
        mDescriptionEdit.setHint(mDescriptionEdit.getHint() + " ...");

        // On recreation only the comment is restored; the photo picker is added only on first
        // creation because the fragment manager restores the fragments it already holds.
        if (savedInstanceState != null) {
            // Load any state from recreation.
            loadFromBundle(savedInstanceState);
        }
        else {
            // Load initial data.
            Bundle arg = getArguments();

            loadFromBundle(arg);

            Bundle args = new Bundle();
            // Passed to the photo picker as its argument under the key imagesneedtitle.
            args.putBoolean("imagesneedtitle", true);

            final PhotoSelectionFragment photoSelection = new PhotoSelectionFragment();
            photoSelection.setArguments(args);
            // replace removes whatever is already in the container, so only one picker sits there
            // under PHOTO_FRAGMENT_TAG.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.photo_selection_fragment_container, photoSelection, PHOTO_FRAGMENT_TAG)
                    .commit();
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
                // Sends the comment with the current widget values taken over by getComment.
                mListener.onCommentCreationRequested(getComment());
                // True marks the item as handled; any other id returns false so that other
                // handlers can take it.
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
        // Stores the edited comment so onCreateView can restore it from savedInstanceState after
        // recreation.
        fillBundle(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Get the comment as currently specified by the user.
     * @return The comment.
     */
    public Comment getComment() {

        if (mComment != null) {
            // The rating is cut to an int, so 3.5 stars becomes 3.
            mComment.setNumberOfStars((int) mRatingBar.getRating());
            mComment.setDescription(mDescriptionEdit.getText().toString());

            final PhotoSelectionFragment photoFragment = (PhotoSelectionFragment) getFragmentManager().findFragmentByTag(PHOTO_FRAGMENT_TAG);

            // The picker is read only while it is resumed; for example, when state is saved after
            // onPause, the comment keeps the image list it had before.
            if (photoFragment != null && photoFragment.isResumed()) {
                // If the fragment is currently not visible, images are unchanged anyway.
                mComment.setImages(photoFragment.getSelectedImages());
            }
        }

        return mComment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (ICommentActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ICommentActionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference to the activity once the fragment is no longer attached to it.
        mListener = null;

        super.onDetach();
    }

    /**
     * Update the UI to reflect the comment as specified with the arguments.
     * @param comment The comment.
     */
    public void updateComment(Comment comment) {

        // mDescriptionEdit is null until onCreateView has run, so calls before that change neither
        // mComment nor the widgets; a null comment is ignored as well.
        if (mDescriptionEdit != null && comment != null) {
            mComment = comment;

            mRatingBar.setRating(mComment.getNumberOfStars());
            mDescriptionEdit.setText(mComment.getDescription());
        }
    }

    private void fillBundle(Bundle bundle) {
        final Comment comment = getComment();

        // Puts null when no comment was loaded; loadFromBundle then reads null and updateComment
        // ignores it.
        bundle.putParcelable(NEW_COMMENT_KEY, comment);
    }

    private void loadFromBundle(Bundle bundle) {
        final Comment comment = bundle.getParcelable(NEW_COMMENT_KEY);

        updateComment(comment);
    }
}
