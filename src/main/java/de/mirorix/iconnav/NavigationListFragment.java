/*
 * Shows a navigation menu as a list: onCreateView inflates the list, applies an optional divider
 * and binds an adapter built from the menu items, and onItemClick passes the tapped item on to the
 * registered navigation listener, if one is set.
 */
package de.mirorix.iconnav;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.DimensionUtils;

public class NavigationListFragment extends NavigationFragment implements AdapterView.OnItemClickListener
{
	private boolean mDisplayIcons;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the layout for this fragment
		ListView listView = (ListView) inflater.inflate( R.layout.navigation_list_fragment, container, false );
		// getDividerColor() holds a color resource id, not a color; 0 keeps the layout's default
		// divider.
		if ( getDividerColor() != 0 )
		{
			listView.setDivider( new ColorDrawable( getResources().getColor( getDividerColor() ) ) );
			// A ColorDrawable has no intrinsic height, so the divider height is set explicitly to
			// 1 dp converted to pixels.
			listView.setDividerHeight(DimensionUtils.dpToPx(getActivity(), 1));
		}
		// Without a menu the list stays empty and no click listener is attached.
		if ( mNavigationMenu != null )
		{
			// The icon flag is read only here, so setDisplayIcons must be called before the view
			// is created to have any effect.
			NavigationListAdapter adapter = new NavigationListAdapter( getActivity(), mNavigationMenu.asList(), mDisplayIcons );
			listView.setAdapter( adapter );
			listView.setOnItemClickListener( this );
			adapter.notifyDataSetChanged();
		}
		return listView;
	}

	/**
	 * Set if the list should display Icons
	 * 
	 * @param displayIcons
	 */
	public void setDisplayIcons( boolean displayIcons )
	{
		mDisplayIcons = displayIcons;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		final NavigationItem item = (NavigationItem) parent.getAdapter().getItem( position );
		if ( mNavigationItemClickListener != null )
		{
			mNavigationItemClickListener.onNavigationItemClicked( item );
		}
	}
}
