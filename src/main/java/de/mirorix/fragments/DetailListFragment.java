/*
 * Shows a sectioned, sortable list of tours and points of interest. Users can open an item, add it
 * to or remove it from the Merkzettel with a long press, or save or discard several checked items
 * through an action mode. The fragment arguments, read once in onCreate, decide which adapter
 * sections are enabled, whether skiresorts show as a snow report, and which edit actions exist.
 * The host pushes data through the IDetailListFragment callbacks: each merges into
 * mSortedElements, re-sorts with the tab type's comparator, rebuilds the section indexer and posts
 * an adapter refresh to the list view. The edit menu item turns on checkbox mode and starts the
 * action mode, and ending the action mode turns it off again.
 */
package de.mirorix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.adapters.SectionType;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracing.TracingListItemListener;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailListFragment extends SherlockListFragment implements
		IDetailListFragment, AdapterView.OnItemLongClickListener,
		ActionMode.Callback {
	private DetailListAdapter mAdapter;
	private OAApiV1 api;
	private ListView mListView;
	/**
	 * The list the adapter was built on; the add, remove and clear callbacks change it in place.
	 */
	private List<TourOrPoi> mSortedElements;
	private DetailListTabType mTabType;
	/**
	 * Mirrors the adapter's checkbox mode; toggleCheckBoxMode keeps the two in step.
	 */
	private boolean mCheckBoxModeEnabled;
	private boolean mHasEditableContent;
	/**
	 * Both flags come from the arguments and decide whether the edit menu item and the discard and
	 * save action items appear.
	 */
	private boolean mCanSaveOffline;
	public static final String KEY_HAS_EDITABLE_CONTENT = "has_editable_content";
	public static final String KEY_CAN_SAVE_OFFLINE = "can_save_offline";
	public static final String KEY_DISPLAY_FAVORITES_SECTIONS = "display_favorites_sections";
	public static final String KEY_DISPLAY_COLLECTOR_SECTIONS = "display_collector_sections";

	/**
	 * The tab type is stored by enum name under the same key that onCreate turns back into a value
	 * with valueOf, so the two must stay in step.
	 */
	public static DetailListFragment newInstance(DetailListTabType tabType) {
		DetailListFragment f = new DetailListFragment();
		Bundle args = new Bundle();
		args.putString("IDetailListFragment-tabtype", tabType.name());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.api = OAApiV1.instance(getActivity());

		// The adapter is given this same list instance, so changes made to mSortedElements reach
		// it once notifyDataSetChanged runs.
		this.mSortedElements = new ArrayList<TourOrPoi>();
		this.mAdapter = new DetailListAdapter(getActivity(), mSortedElements);

		// Each flag defaults to false when its key is missing, so an empty Bundle enables no
		// sections and neither edit action.
		if (getArguments() != null) {
			if (getArguments().getBoolean(KEY_DISPLAY_FAVORITES_SECTIONS,
					false)) {
				this.mAdapter.enableSection(SectionType.ROUTING_TOURS);
				this.mAdapter.enableSection(SectionType.GPX_TRACKS);
				this.mAdapter.enableSection(SectionType.TOURS);
				this.mAdapter.enableSection(SectionType.POIS);
				this.mAdapter.enableSection(SectionType.HUTS);
				this.mAdapter.enableSection(SectionType.SKIRESORTS);
				this.mAdapter.enableSection(SectionType.OFFERS);
				this.mAdapter.enableSection(SectionType.CONDITIONS);
			}
			if (getArguments().getBoolean(KEY_DISPLAY_COLLECTOR_SECTIONS,
					false)) {
				this.mAdapter.enableSection(SectionType.COLLECTED);
				this.mAdapter.enableSection(SectionType.NEARBY);
				this.mAdapter.enableSection(SectionType.REMAINING);
			}
			if (getArguments().getBoolean("snowreport")) {
				this.mAdapter.setSkiresortAsSnowreport(true);
			}
			this.mCanSaveOffline = getArguments().getBoolean(
					KEY_CAN_SAVE_OFFLINE);
			this.mHasEditableContent = getArguments().getBoolean(
					KEY_HAS_EDITABLE_CONTENT);
		}

		setListAdapter(this.mAdapter);

		this.mCheckBoxModeEnabled = false;

		// With no arguments at all the tab falls back to TEMPORARY.
		this.mTabType = DetailListTabType.valueOf(getArguments() != null ? getArguments()
				.getString("IDetailListFragment-tabtype")
				: DetailListTabType.TEMPORARY.name());

		setHasOptionsMenu(true);
		Log.e(getClass(), "OnCreate");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Edit is offered only outside snow report mode and only when there is something to
		// discard or save; the country item is shown only in snow report mode.
		menu.findItem(R.id.detaillistfragment_menu_edit).setVisible(
				!mAdapter.showsSkiresortsAsSnowreport()
						&& (mHasEditableContent || mCanSaveOffline));
		menu.findItem(R.id.detaillistfragment_menu_country).setVisible(
				mAdapter.showsSkiresortsAsSnowreport());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = true;
		if (menuItem.getItemId() == R.id.detaillistfragment_menu_edit) {
			toggleCheckBoxMode();
			// Checkbox mode is switched on before the action mode starts, because
			// onCreateActionMode inflates its menu only while checkbox mode is on.
			getSherlockActivity().startActionMode(this);
		} else if (menuItem.getItemId() == R.id.detaillistfragment_menu_country) {
			Intent intent = new Intent(getActivity(), SkiresortActivity.class);
			intent.putExtra("headerText", getString(R.string.Schneebericht));
			intent.putExtra("snowreport", true);
			startActivity(intent);
			// The snow report is reopened as a new SkiresortActivity and the current activity is
			// finished, so the two do not stack.
			getActivity().finish();
		} else {
			consumed = super.onOptionsItemSelected(menuItem);
		}

		return consumed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		Log.e(getClass(), "OnCreateView called");
		return inflater.inflate(R.layout.listfragment_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = getListView();

		mListView.setOnItemLongClickListener(this);

		int bgColor = getResources().getColor(android.R.color.white);
		mListView.setBackgroundColor(bgColor);
		mListView.setCacheColorHint(bgColor);
		mListView.setVerticalScrollBarEnabled(false);
		// The listener always runs the fast-scroll handling and forwards events to a
		// TracingListItemListener only when tracing is enabled.
		mListView
				.setOnScrollListener(FastScrollWorkaroundListener
						.getFastScrollWorkaroundListener(AppProperties
								.enableTracing() ? new TracingListItemListener(
								mAdapter) : null));

		Log.e(getClass(), "OnActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, since the callbacks skip the refresh while the fragment is
		// not resumed.
		mAdapter.notifyDataSetChanged();
		if (getArguments() != null
				&& getArguments().getBoolean("IDetailListFragment-resetListPosition",
				false)) {
			// The reset flag is removed before use, so the jump to the top happens on one resume
			// only.
			getArguments().remove("IDetailListFragment-resetListPosition");
			mListView.setSelection(0);
		}
		Log.e(getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(getClass(), "OnDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.e(getClass(), "OnDestroyView");
		super.onDestroyView();
	}

	/**
	 * Flips both this flag and the adapter's mode, then redraws the rows that are visible so their
	 * checkboxes appear or vanish.
	 */
	private void toggleCheckBoxMode() {
		this.mCheckBoxModeEnabled = !this.mCheckBoxModeEnabled;
		this.mAdapter.setCheckBoxModeEnabled(mCheckBoxModeEnabled);
		getListView().invalidateViews();
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		TourOrPoi details = (TourOrPoi) mAdapter.getItem(position);

		// GPX tracks go to the tracking screen with only their title; every other type opens the
		// details screen with id, type and title.
		if (details.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			Intent intent = new Intent(getActivity(),
					TrackingTabActivity.class);
			intent.putExtra("headerText", details.getTitle());

			startActivity(intent);
		} else {

			String objectId = details.getId();
			String type = details.getType();
			String title = details.getTitle();

			Log.e(getClass(), type);

			Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
			intent.putExtra("headerText", title);
			intent.putExtra("objectId", objectId);
			intent.putExtra("objectType", type);

			// Started through the host activity, so the result with request code 433 goes to the
			// activity and not to this fragment.
			getActivity().startActivityForResult(intent, 433);
		}
	}

	/**
	 * Shows a yes/no dialog whose choice depends on whether the item is on the Merkzettel right
	 * now, and returns true so the long press does not also count as a click.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		AlertDialog aDialog = null;

		final TourOrPoi currentToP = (TourOrPoi) mAdapter.getItem(position);
		if (api.isInMerkzettel(currentToP)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(
					getString(R.string.Wollen_Sie_das_Objekt_vom_Merkzettel_entfernen_))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.Ja),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									api.removeFromMerkzettel(currentToP);
									// In editable lists the item is also removed from the
									// activity's object container; if no enabled items remain, a
									// dialog whose OK finishes the activity is shown. Otherwise
									// only a toast confirms the removal.
									if (mHasEditableContent) {
										DetailListTabActivity activity = (DetailListTabActivity) getActivity();
										activity.getObjectContainer().remove(
												currentToP);
										if (mAdapter.getEnabledItemCount() == 0) {
											// The title and message differ when the activity mode
											// equals 13.
											String title = getString(activity
													.getActivityMode() == 13 ? R.string.Ihre_Tourenliste_ist_leer
													: R.string.Ihr_Merkzettel_ist_leer);
											String message = getString(activity
													.getActivityMode() == 13 ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_
													: R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
											AlertDialog.Builder builder = new AlertDialog.Builder(
													getActivity());
											builder.setTitle(title)
													.setMessage(message)
													.setCancelable(false)
													.setPositiveButton(
															R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	getActivity()
																			.finish();
																}
															});
											AlertDialog alert = builder.create();
											alert.show();
										}
									} else {
										Toast.makeText(
												getActivity(),
												R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_,
												Toast.LENGTH_LONG).show();
									}

								}
							}).setNegativeButton(getString(R.string.Nein),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			aDialog = adb.create();
			aDialog.show();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(
					getString(R.string.Wollen_Sie_das_Objekt_zum_Merkzettel_hinzufuegen_))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.Ja),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									api.addToMerkzettel(currentToP);

									Toast.makeText(
											getActivity(),
											R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_,
											Toast.LENGTH_LONG).show();
								}
							}).setNegativeButton(getString(R.string.Nein),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			aDialog = adb.create();
			aDialog.show();

		}
		return true;
	}

	@Override
	public DetailListTabType getTabType() {
		return mTabType;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false here cancels the action mode unless checkbox mode is on.
		boolean result = false;
		// if in check box mode, inflate the standard actionmode menu for
		// checkbox mode
		if (mCheckBoxModeEnabled) {
			mode.getMenuInflater().inflate(
					R.menu.detaillisttabactivity_actionmode_menu, menu);
			// Discard and save are removed when their flag is off, so only the allowed batch
			// actions remain.
			if (!mHasEditableContent)
				menu.removeItem(R.id.detaillisttabactivity_actionmode_discard);
			if (!mCanSaveOffline)
				menu.removeItem(R.id.detaillisttabactivity_actionmode_save);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;

		if (item.getItemId() == R.id.detaillisttabactivity_actionmode_save) {
			List<TourOrPoi> toSave = new ArrayList<TourOrPoi>();

			// Collects every item whose checkbox is ticked, in adapter order.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				TourOrPoi top = (TourOrPoi) mAdapter.getItem(i);
				if (top.isCheckedInListView())
					toSave.add(top);
			}

			((DetailListTabActivity) getActivity()).saveObjectsOffline(toSave);
			mode.finish();
			result = true;
		} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_discard) {
			// remove checked objects from merkzettel

			List<TourOrPoi> toDelete = new ArrayList<TourOrPoi>();
			OAApiV1 api = OAApiV1.instance(getActivity());

			for (int i = 0; i < mAdapter.getCount(); i++) {
				TourOrPoi top = (TourOrPoi) mAdapter.getItem(i);
				// Each checked item is unchecked before removal, so it does not come back checked
				// if it is shown again.
				if (top.isCheckedInListView()) {
					top.setCheckedInListView(false);
					toDelete.add(top);
					api.removeFromMerkzettel(top);
				}
			}

			((DetailListTabActivity) getActivity()).getObjectContainer()
					.removeAll(toDelete);
			// If nothing enabled is left, the same empty-list dialog as the long-press path
			// appears, and its OK finishes the activity.
			if (mAdapter.getEnabledItemCount() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				DetailListTabActivity activity = (DetailListTabActivity) getActivity();
				String title = getString(activity.getActivityMode() == 13 ? R.string.Ihre_Tourenliste_ist_leer
						: R.string.Ihr_Merkzettel_ist_leer);
				String message = getString(activity.getActivityMode() == 13 ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_
						: R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
				builder.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										getActivity().finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			mode.finish();
			result = true;
		} else {
			// Any other item just closes the action mode and reports the click as not handled.
			mode.finish();
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Turns checkbox mode off however the action mode ends, whether by an action, the back key
		// or the done button.
		if (mCheckBoxModeEnabled) {
			toggleCheckBoxMode();
		}
	}

	@Override
	public void onDetailListElementAdded(Collection<? extends TourOrPoi> newElements,
			TourOrPoi added) {
		// Wraps the single element so the batch path does the merge, sort and refresh.
		List<TourOrPoi> wrapper = new ArrayList<TourOrPoi>();
		wrapper.add(added);
		onDetailListElementsAdded(newElements, wrapper);
	}

	/**
	 * On API 11 and later, shows the fast-scroll thumb during a fling and hides it when scrolling
	 * stops; a touch scroll leaves it as it is. setFastScrollAlwaysVisible exists only from API
	 * 11, hence the version check.
	 */
	private static class FastScrollWorkaroundListener {
		private static void scrollStateChanged(AbsListView view,
				int scrollState) {
			if (Build.VERSION.SDK_INT >= 11) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					view.setFastScrollAlwaysVisible(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					view.setFastScrollAlwaysVisible(true);
					break;
				default:
					break;
				}
			}
		}

		private static AbsListView.OnScrollListener getFastScrollWorkaroundListener(
				final TracingListItemListener tracingListener) {
			// The tracing variant runs the fast-scroll handling first and then forwards both
			// scroll state and scroll position; the other variant ignores scroll position.
			return tracingListener != null ? new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					scrollStateChanged(view, scrollState);
					tracingListener.onScrollStateChanged(view, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					tracingListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			} : new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					scrollStateChanged(view, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			};
		}
	}

	@Override
	public void onDetailListElementsAdded(
			Collection<? extends TourOrPoi> newElements,
			Collection<? extends TourOrPoi> added) {
		// Before re-sorting, records the first visible element and its pixel offset. For example,
		// item X at offset -20 that moves to index 5 after the sort is put back with
		// setSelectionFromTop(5, -20).
		TourOrPoi focusedElement = null;
		int top = 0;
		if (isResumed() && getListView() != null) {
			if (mAdapter.getCount() > 0) {

				// Any failure while reading the visible position is only printed, so adding
				// elements still goes on, just without restoring the position.
				try {
					focusedElement = (TourOrPoi) mAdapter.getItem(getListView()
							.getFirstVisiblePosition());
					View v = getListView().getChildAt(0);
					top = (v == null) ? 0 : v.getTop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Elements in added are appended and then sorted, so the list keeps the tab's order.
		// Duplicates are not filtered out.
		mSortedElements.addAll(added);

		Comparator<TourOrPoi> comparator = mTabType.getComparator();
		if (comparator != null) {
			try {
				// Collections.sort may throw IllegalArgumentException when a comparator breaks its
				// contract. The rethrown message carries the tab type to show which comparator
				// failed.
				Collections.sort(mSortedElements, comparator);
			} catch (IllegalArgumentException e) {
				String message = e.getMessage();
				if (message == null)
					message = "Error occured while sorting!";
				throw new IllegalArgumentException(message + " Type of tab: "
						+ mTabType.name());
			}
		}
		// Passing mSortedElements again also restores it as the adapter's list after a search
		// result replaced it.
		mAdapter.setElements(mSortedElements);
		mAdapter.initializeSectionIndexer(mTabType);
		Log.e(getClass(), mTabType + ": Adding " + added.size()
				+ " elements to the fragmentlist. whole size is now : "
				+ mSortedElements.size());

		if (isResumed() && getListView() != null) {
			final TourOrPoi focused = focusedElement;
			final int topSel = top;
			// Refreshing and restoring the position are posted to the list view's queue, so they
			// run on the UI thread after the current work is done. If the fragment is not resumed,
			// onResume does the refresh later.
			getListView().post(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
					if (focused != null) {
						// The focused element is found again by its new index after the sort.
						int index = mAdapter.indexOf(focused);
						getListView().setSelectionFromTop(index, topSel);
					}
				}
			});
		}
	}

	@Override
	public void onDetailListElementRemoved(
			Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {
		List<TourOrPoi> toRemove = new ArrayList<TourOrPoi>();
		toRemove.add(removed);
		onDetailListElementsRemoved(newElements, toRemove);
	}

	@Override
	public void onDetailListSearchResult(
			Collection<? extends TourOrPoi> searchedElements) {
		// Search results go into a new sorted list handed to the adapter, leaving mSortedElements
		// untouched so clearing the search can bring it back.
		List<TourOrPoi> elements = new ArrayList<TourOrPoi>(searchedElements);
		Comparator<TourOrPoi> comparator = mTabType.getComparator();
		if (comparator != null) {
			Collections.sort(elements, comparator);
		}
		mAdapter.setElements(elements);
		mAdapter.initializeSectionIndexer(mTabType);
		if (isResumed() && getListView() != null) {
			getListView().post(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onDetailListSearchResultCleared(
			Collection<? extends TourOrPoi> newElements) {
		// Adding an empty collection only re-sorts mSortedElements and gives it back to the
		// adapter, which restores the full list after a search.
		onDetailListElementsAdded(newElements, new ArrayList<TourOrPoi>());
	}

	@Override
	public void onDetailListElementsRemoved(
			Collection<? extends TourOrPoi> newElements,
			Collection<? extends TourOrPoi> removed) {
		// Removes every matching element from the shared list and rebuilds the section indexer;
		// the refresh is posted only while the fragment is resumed.
		this.mSortedElements.removeAll(removed);
		mAdapter.initializeSectionIndexer(mTabType);
		if (isResumed() && getListView() != null) {
			getListView().post(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onDetailListElementsCleared() {
		// Empties the shared list in place; the adapter shows an empty list once the posted
		// refresh runs or the fragment resumes.
		this.mSortedElements.clear();
		if (isResumed() && getListView() != null) {
			getListView().post(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
