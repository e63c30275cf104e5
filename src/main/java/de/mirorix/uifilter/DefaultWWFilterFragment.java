/*
 * Provides the default filter screen. Its buttons open the category and region choosers, a GPS
 * button toggles the user's position as the region, and the find button or the keyboard search
 * action launches the search. onClick routes every button, and the editor's search action reuses
 * the find branch by passing its text through the find button's tag. updateUI redraws button
 * texts, the find button's enabled state, the GPS button's look and the search hint from the four
 * selection fields.
 */
package de.mirorix.uifilter;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class DefaultWWFilterFragment extends WWFilterFragmentBase implements View.OnClickListener {

	private Button mBtnFind;
	private Button mBtnWhat;
	private Button mBtnWhere;
	private Button mBtnUsePosition;
	private EditText mEditTextSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_default_ww_filter, container, false);
		mEditTextSearch = (EditText) rootView.findViewById(R.id.ww_filter_edittext);
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard search action is consumed, and other actions return false so
				// the system handles them.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String textQuery = v.getText().toString();
					// The query travels in the tag. Calling onClick directly works even while the
					// find button is disabled, so a text-only search needs no category.
					mBtnFind.setTag(textQuery);
					onClick(mBtnFind);
					handled = true;
				}
				return handled;
			}
		});
		mBtnWhat = (Button) rootView.findViewById(R.id.ww_filter_btn_what);
		mBtnWhat.setOnClickListener(this);
		mBtnWhere = (Button) rootView.findViewById(R.id.ww_filter_btn_where);
		mBtnWhere.setOnClickListener(this);
		mBtnFind = (Button) rootView.findViewById(R.id.ww_filter_btn_find);
		mBtnFind.setText(getTitleResId());
		// Stays disabled until updateUI sees a complete category selection.
		mBtnFind.setEnabled(false);
		mBtnFind.setOnClickListener(this);
		mBtnUsePosition = (Button) rootView.findViewById(R.id.ww_filter_btn_use_position);
		mBtnUsePosition.setOnClickListener(this);

		updateUI();

		return rootView;

	}

	@Override
	public void onClick(View view) {
		if (view == mBtnWhat) {
			what();

		} else if (view == mBtnWhere) {
			where();

		} else if (view == mBtnFind) {
			String userTextQuery = null;
			// The tag is cleared after reading, so a later button tap searches without the old
			// text.
			if (mBtnFind.getTag() != null) {
				userTextQuery = (String) mBtnFind.getTag();
				mBtnFind.setTag(null);
			}
			find(userTextQuery);

		} else if (view == mBtnUsePosition) {
			String useUserLocationAsRegion = null;
			String regionName = null;
			// The tag is true only while the user's position is the selected region, as set in
			// updateUI. A tap therefore either selects the position with its label or clears the
			// region by passing nulls.
			if (mBtnUsePosition.getTag() == null || !(Boolean) mBtnUsePosition.getTag()) {
				useUserLocationAsRegion = KEY_USE_USER_LOCATION_AS_REGION;
				regionName = getString(R.string.Aktuelle_Position);
			}
			whereSelected(useUserLocationAsRegion, regionName, null);
		}
	}

	@Override
	public void reset() {
		super.reset();
		mEditTextSearch.setText("");
	}

	@Override
	public void updateUI() {
		if (mSelectedCategoryIds != null && mSelectedCategoryName != null) {
			mBtnWhat.setText(mSelectedCategoryName);
			mBtnFind.setEnabled(true);
		} else {
			// A half-set pair is cleared so both fields are either set or null.
			mSelectedCategoryIds = null;
			mSelectedCategoryName = null;
			mBtnWhat.setText(getDefaultBtnWhatText());
			mBtnFind.setEnabled(false);
		}

		if (mSelectedRegionId != null && mSelectedRegionName != null) {
			mBtnWhere.setText(mSelectedRegionName);
			// A grey button with tag true marks the position as the active region, and blue with
			// false marks it inactive.
			if (mSelectedRegionId.equals(KEY_USE_USER_LOCATION_AS_REGION)) {
				mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_grau);
				mBtnUsePosition.setTag(true);
			} else {
				mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_blau);
				mBtnUsePosition.setTag(false);
			}

		} else {
			mSelectedRegionId = null;
			mSelectedRegionName = null;
			mBtnWhere.setText(R.string.Region_waehlen);
			mBtnUsePosition.setTag(false);
			mBtnUsePosition.setBackgroundResource(R.drawable.button_gps_blau);
		}

		// The hint names whatever is chosen. Category Hiking and region Tyrol give the Suche and
		// in strings followed by Hiking / Tyrol.
		if (mSelectedCategoryName != null && mSelectedRegionName != null) {
			mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " "
					+ mSelectedCategoryName + " / " + mSelectedRegionName);
		} else if (mSelectedCategoryName != null) {
			mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " "
					+ mSelectedCategoryName);
		} else if (mSelectedRegionName != null) {
			mEditTextSearch.setHint(getString(R.string.Suche) + " " + getString(R.string.in) + " "
					+ mSelectedRegionName);
		} else {
			mEditTextSearch.setHint(getString(R.string.Volltextsuche));

		}
	}

}
