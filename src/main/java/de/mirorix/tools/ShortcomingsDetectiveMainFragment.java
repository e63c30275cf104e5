package de.mirorix.tools;

import android.app.Activity;
import android.content.res.Configuration;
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
import de.mirorix.fragments.PhotoSelectionFragment;

/**
 * This fragment is the "main" fragment for the sign error report. It contains an EditText in which the user can type
 * its notes for the sent mail. It also contains the {@link PhotoSelectionFragment} which lets the user add images to
 * the sent mail. The task of sending the mail is no part of this fragment, but it will report it to the launch
 * activity which is the {@link ShortcomingsDetectiveActivity}.
 */
public class ShortcomingsDetectiveMainFragment extends SherlockFragment {

  /**
   * Set in onAttach to the hosting activity, which must implement the listener.
   */
  private IShortcomingsDetectiveActionListener actionListener;

  /**
   * Holds the typed text across configuration changes and is restored in onCreateView.
   */
  private String mReportText;

  private EditText mEditText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu is called and the send item appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.shortcomings_detective_main, container, false);

    mEditText = (EditText) view.findViewById(R.id.shortcomings_detective_description);
    mEditText.setText(mReportText);

    // On recreation the photo fragment is restored by the fragment manager; adding it again would
    // duplicate it.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(R.id.photo_fragment_container, new PhotoSelectionFragment(), PhotoSelectionFragment.class.getName())
          .commit();
    }
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.send_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.send_menu_item:
      // The photo fragment is found by the class-name tag used when it was added, so both places
      // must use the same tag.
      actionListener.onSendReportRequest(mEditText.getText().toString(),
          ((PhotoSelectionFragment) getFragmentManager().findFragmentByTag(PhotoSelectionFragment.class.getName()))
              .getSelectedImages());
      return true;
      default : return false;
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      actionListener = (IShortcomingsDetectiveActionListener) activity;
    } catch (ClassCastException e) {
      // Rethrown with a message naming the required interface, so a wrong host fails at attach
      // time rather than on send.
      throw new ClassCastException(activity.toString() + " must implement IShortcomingsDetectiveActionListener");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Captures the text before views are rebuilt, so onCreateView can put it back.
    mReportText = mEditText.getText().toString();
  }
}
