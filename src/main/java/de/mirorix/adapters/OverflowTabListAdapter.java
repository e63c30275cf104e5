/*
 * Renders detail-list tab types as rows, each with a title string and an icon chosen by its type.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.fragments.IDetailListFragment.DetailListTabType;

import java.util.List;

/**
 * list adapter for the available overflow tabs
 */
public class OverflowTabListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<DetailListTabType> mOverflowTabs;
	/**
	 * Scratch reference reassigned on every getView call.
	 */
	private ViewHolder holder;

	public OverflowTabListAdapter(Activity activity, List<DetailListTabType> overflowTabs) {
		mOverflowTabs = overflowTabs;
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return mOverflowTabs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the tab type itself, in the same order getView draws the rows.
		return mOverflowTabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailListTabType tabType = mOverflowTabs.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.overflow_tab_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.overflowListItemTitle);
			holder.indicator = (ImageView) convertView.findViewById(R.id.overflowListItemIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each handled type sets both title and icon, overwriting whatever a recycled row showed
		// before.
		switch (tabType) {
		case ALPHABET:
			holder.title.setText(R.string.Alphabet);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_abc);
			break;
		case MAP:
			holder.title.setText(R.string.Karte);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_karte);
			break;
		case DISTANCE:
			holder.title.setText(R.string.Entfernung);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_entfernung);
			break;
		case DIFFICULTY:
			holder.title.setText(R.string.Schwierigkeit);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_difficulty);
			break;
		case DURATION:
			holder.title.setText(R.string.Dauer);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_dauer);
			break;
		case LENGTH:
			holder.title.setText(R.string.Strecke);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_length);
			break;
		case RANKING:
			holder.title.setText(R.string.Qualitaet);
			holder.indicator.setBackgroundResource(R.drawable.ic_tab_rank);
			break;
		// A type without a case sets nothing, so its row keeps the title and icon the recycled
		// view last had, or the layout defaults for a freshly inflated one.
		default:
			break;
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		ImageView indicator;
	}
}
