package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.CategoryListFragment;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

/**
 * Lets the user walk down a category tree, one list per level, starting at the category named by
 * "categoryRootId" (the root of the tree without it). A category without children, or the "all"
 * entry of a level, is the choice: it goes back to the caller as "categoryIds" and "categoryName"
 * when the screen was started for a result, otherwise its object list is opened.
 */
public class CategoryChooserActivity extends ActionBarActivity implements
		CategoryListFragment.ICategoryChooserListener {

	/** Argument that holds the id of the category whose children a list shows. */
	private static final String PARENT_ID_KEY = "categoryRootId";

	private TreeType mTreeType;
	private String mCategoryRootId;
	private boolean mAddAllOption;
	private String mHeaderText;
	private CategoryItem mCategoryTree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		// A missing tree type falls back to TOUR, as in the what/where filter.
		String treeTypeName = getIntent().getStringExtra("treeType");
		mTreeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : TreeType.TOUR;
		mCategoryRootId = getIntent().getStringExtra("categoryRootId");
		mAddAllOption = getIntent().getBooleanExtra("addAllOption", false);
		mHeaderText = getIntent().getStringExtra("headerText");
		if (mHeaderText != null) {
			setActionBarTitle(mHeaderText);
		}

		// After a recreation the lists are restored by the fragment manager, but the tree is still
		// needed to resolve the next selection.
		new LoadCategoryTreeTask(savedInstanceState == null).executeWrapped();
	}

	@Override
	public void onSelectCategoryRequest(String code, String name) {
		// Lists restored after a recreation can be tapped before the tree has loaded again.
		if (mCategoryTree == null) {
			return;
		}
		CategoryItem category = mCategoryTree.findById(code);
		// The "all" entry of a level carries the id of the category whose children are listed.
		String parentId = getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments()
				.getString(PARENT_ID_KEY);
		if (category.hasChildren() && !code.equals(parentId)) {
			setFragment(createListFragment(category, category.getName()));
		} else {
			onCategoryChosen(category.getIdOrChildIds(), name);
		}
	}

	private CategoryListFragment createListFragment(CategoryItem parent, String header) {
		Bundle args = new Bundle();
		args.putString("header", header);
		args.putStringArrayList("categoryIds", parent.getChildrenIds(mAddAllOption));
		args.putStringArrayList("categoryNames", parent.getChildrenNames(mAddAllOption, getString(R.string.alle)));
		args.putString(PARENT_ID_KEY, parent.getId());
		CategoryListFragment fragment = new CategoryListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the choice to the caller, or opens its list: directly, or through the region chooser
	 * when the app filters by region.
	 */
	private void onCategoryChosen(String categoryIds, String categoryName) {
		Intent intent;
		if (getCallingActivity() != null) {
			intent = new Intent();
			intent.putExtra("categoryIds", categoryIds);
			intent.putExtra("categoryName", categoryName);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		if (AppProperties.includeRegionFilter()) {
			intent = new Intent(this, RegionChooserActivity.class);
			intent.putExtra("categoryName", categoryName);
			intent.putExtra("headerText", getString(R.string.Region_waehlen));
		} else {
			intent = new Intent(this, DetailListTabActivity.class);
			intent.putExtra("ACTIVITY_MODE", 10);
			intent.putExtra("headerText", categoryName);
			if (getIntent().hasExtra("startTabKey")) {
				intent.putExtra("startTabKey", getIntent().getStringExtra("startTabKey"));
			}
		}
		intent.putExtra("categoryIds", categoryIds);
		intent.putExtra("treeType", mTreeType.name());
		if (getIntent().hasExtra("source_ids")) {
			intent.putExtra("source_ids", getIntent().getStringArrayExtra("source_ids"));
		}
		startActivity(intent);
	}

	private void showLoadingError() {
		new AlertDialog.Builder(this).setTitle(R.string.Verbindungsfehler)
				.setMessage(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}

	/**
	 * Loads the category tree off the UI thread and, on a fresh start, shows the children of the
	 * start category.
	 */
	private class LoadCategoryTreeTask extends AsyncTask<Void, Void, CategoryItem> {

		private final boolean mShowFirstList;

		public LoadCategoryTreeTask(boolean showFirstList) {
			mShowFirstList = showFirstList;
		}

		@SuppressLint("NewApi")
		public void executeWrapped() {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				execute();
			}
		}

		@Override
		protected CategoryItem doInBackground(Void... params) {
			return OAApiV2.instance(CategoryChooserActivity.this).getCategoryTree(CategoryChooserActivity.this, mTreeType);
		}

		@Override
		protected void onPostExecute(CategoryItem tree) {
			if (isFinishing()) {
				return;
			}
			CategoryItem start = null;
			if (tree != null) {
				start = mCategoryRootId != null ? tree.findById(mCategoryRootId) : tree;
			}
			if (start == null) {
				showLoadingError();
				return;
			}
			mCategoryTree = tree;
			if (mShowFirstList) {
				setAsFirstFragment(createListFragment(start, mHeaderText != null ? mHeaderText : start.getName()));
			}
		}
	}
}
