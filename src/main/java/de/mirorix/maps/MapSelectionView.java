/*
 * Expandable list that builds its own MapSelectionListAdapter at construction, clears the cache
 * colour hint to transparent and removes the default group indicator.
 */
package de.mirorix.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class MapSelectionView extends ExpandableListView {

    private MapSelectionListAdapter listAdapter;

    public MapSelectionView(Context context) {
        this(context, null);
    }

    public MapSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listAdapter = new MapSelectionListAdapter(context, this);
        setCacheColorHint(getResources().getColor(android.R.color.transparent));
        setAdapter(listAdapter);
        // The stock indicator is removed because each group row draws its own arrow button.
        setGroupIndicator(null);
    }

}
