/*
 * Shows a list of category names taken from the fragment arguments and reports the tapped row's id
 * and name to the hosting activity. onCreateView sets the action bar title from the "header"
 * argument and builds the list view, and onActivityCreated fills two parallel vectors from
 * "categoryIds" and "categoryNames" and sets the adapter. The click handler reads both vectors at
 * the same position, so the two lists must have equal length and matching order.
 */
package de.mirorix.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.adapters.DefaultListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DimensionUtils;

import java.util.Vector;

public class CategoryListFragment extends SherlockFragment {

	private ListView mListView;
	private final Vector<String> mCategoryNameList = new Vector<String>();
	private final Vector<String> mCategoryIdList = new Vector<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set before the view is created, since getArguments is used without a
		// null check.
		String header = getArguments().getString("header");
		getSherlockActivity().getSupportActionBar().setTitle(header);
		mListView = (ListView) inflater.inflate(R.layout.navigation_list_fragment, container, false);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.table_divider_color_submenu)));
		mListView.setDividerHeight(DimensionUtils.dpToPx(getActivity(), 1));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String categoryId = mCategoryIdList.get(position);
				String categoryName = mCategoryNameList.get(position);
				((ICategoryChooserListener) getActivity()).onSelectCategoryRequest(categoryId, categoryName);
			}
		});
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both vectors are cleared before refilling, so calling onActivityCreated again on the
		// same instance does not append duplicate rows.
		mCategoryIdList.clear();
		mCategoryIdList.addAll(getArguments().getStringArrayList("categoryIds"));
		mCategoryNameList.clear();
		mCategoryNameList.addAll(getArguments().getStringArrayList("categoryNames"));
		// The adapter shows names only; the matching id is looked up by row position on click.
		DefaultListAdapter adapter = new DefaultListAdapter(getActivity(), mCategoryNameList);
		mListView.setAdapter(adapter);
	}
	
	public interface ICategoryChooserListener {
		public void onSelectCategoryRequest(String code, String name);
	}
}
