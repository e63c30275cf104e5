/*
 * Offers the last seven days, from today back to six days ago, as selectable items and passes the
 * chosen label and timestamp to the host activity. onCreateView builds items whose id equals the
 * number of days back, and the click handler turns that id back into a timestamp. onAttach takes
 * the listener from the activity and onDetach clears it.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DateParser;
import de.mirorix.views.NamedItemsView;

import java.util.Vector;

public class DateSelectionFragment extends SherlockFragment {

	public interface IDateSelectionListener {
		public void onDateSelected(String label, long datelongTimeStamp);
	}

	private NamedItemsView mDateSelectionView;
	private IDateSelectionListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.date_selection_fragment, container, false);
		mDateSelectionView = (NamedItemsView) v.findViewById(R.id.items_view);
		// Captured once when the view is created, so labels and timestamps stay relative to this
		// moment while the view lives.
		final long today = System.currentTimeMillis();
		Vector<NamedItemsView.NamedItem> datesRange = new Vector<NamedItemsView.NamedItem>();
		// The first two items use fixed resource labels, later ones use the weekday name; each
		// description is the readable date.
		datesRange.add(new NamedItemsView.NamedItem(0, getString(R.string.Heute), DateParser.getReadableDateString(today)));
		datesRange.add(new NamedItemsView.NamedItem(1, getString(R.string.Gestern), DateParser.getReadableDateString(today
				- 86400000L)));
		for (int i = 2; i < 7; i++) {
			// 86400000 ms is 24 hours, so i = 3 gives today minus 259,200,000 ms.
			long deltaTime = today - i * 86400000L;
			datesRange.add(new NamedItemsView.NamedItem(i, DateParser.getReadableDayOfWeekString(deltaTime), DateParser
					.getReadableDateString(deltaTime)));
		}
		mDateSelectionView.setElements(datesRange, new NamedItemsView.OnItemClickListener() {

			@Override
			public void onItemClick(NamedItemsView.NamedItem selectedItem) {
				if (mListener != null) {
					// Ids 0 and 1 report their relative name, the others report the date string.
					String date = selectedItem.getId() < 2
							? selectedItem.getName()
							: selectedItem.getDescription();
					// For id 2 the timestamp is today minus 172,800,000 ms, the same value used to
					// build that item.
					long timestamp = today - selectedItem.getId() * 86400000L;
					mListener.onDateSelected(date, timestamp);
				}
			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (IDateSelectionListener) activity;
		} catch (ClassCastException e) {
			// The rethrown exception names the activity that lacks the interface.
			throw new ClassCastException(activity.toString() + " must implement IDateSelectionListener");
		}
	}

	@Override
	public void onDetach() {
		// Cleared so clicks after detaching are dropped by the null check in the click handler.
		mListener = null;
		super.onDetach();
	}
}
