/*
 * Fills an expandable list with map layers: each group is a main layer from the shared
 * MapLayerContainer, and each child is one of that layer's sub-layers. The adapter registers
 * itself with the MapSelectionView as its group and child click listener. Taps change the
 * selection in the container, and the adapter then invalidates the list so the preview frames are
 * redrawn from that state. Each group's arrow button toggles expansion through onClick, which
 * finds the group from a position string that getGroupView stores as the button's tag.
 */
package de.mirorix.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

public class MapSelectionListAdapter extends BaseExpandableListAdapter implements View.OnClickListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * List view that this adapter fills; its expand and collapse calls are driven from onClick.
     */
    private MapSelectionView          mapSelectionView;

    /**
     * Holds the layers and their selection state; every count, item and selection change goes
     * through it.
     */
    private MapLayerContainer         mapLayerContainer;

    private LayoutInflater            inflater;

    /**
     * Scratch field shared by group and child rows; it is reassigned on every getGroupView and
     * getChildView call, so it only refers to the row being bound in that call.
     */
    private ViewHolder viewHolder;

    /**
     * Views of one row, cached in the row's tag so findViewById runs only when a row is first
     * inflated. Child rows leave buttonExpand unset.
     */
    private static class ViewHolder {
        ImageView buttonExpand;
        ImageView imageViewPreview;
        TextView textViewDescription;
        TextView textViewTitle;
    }
    
    /**
     * Hooks itself onto the given view before anything else uses it, so the view's clicks reach
     * this adapter as soon as it exists.
     */
    public MapSelectionListAdapter(Context context, MapSelectionView view) {
        mapSelectionView = view;
        mapSelectionView.setOnGroupClickListener(this);
        mapSelectionView.setOnChildClickListener(this);
        inflater = LayoutInflater.from(context);
        mapLayerContainer = MapLayerContainer.instance(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mapLayerContainer.getLayer(groupPosition)
                .getSubLayer(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position doubles as the id, so child ids are only unique within their group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        MainMapLayer parentLayer = mapLayerContainer.getLayer(groupPosition);
        MapLayer layer = parentLayer.getSubLayer(childPosition);

        // A null convertView means a fresh row: inflate it and cache its views. A recycled row
        // gets its holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.map_selection_child_layout, parent, false);
            viewHolder.textViewTitle = (TextView) convertView
                    .findViewById(R.id.mapSelectionTextView);
            viewHolder.textViewDescription = (TextView) convertView
                    .findViewById(R.id.mapSelectionTextView2);
            viewHolder.imageViewPreview = (ImageView) convertView
                    .findViewById(R.id.mapSelectionPreviewImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // A child shows the grey selected frame only when both it and its main layer are selected.
        // A selected sub-layer under an unselected main layer stays white.
        if (parentLayer.isSelected() && layer.isSelected()) {
            viewHolder.imageViewPreview
                    .setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
        } else {
            viewHolder.imageViewPreview
                    .setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);
        }

        viewHolder.textViewTitle.setText(layer.getTitle());
        viewHolder.textViewDescription.setText(layer.getDescription());
        viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(layer));

        return convertView;
    }

    /**
     * Get drawable resource id for preview image of map layer.
     * 
     * @param mapLayer the map layer
     * @return the drawable resource id
     */
    public int getDrawableResourceIdForLayer(MapLayer mapLayer) {
        // MIRORIX_OSM and MIRORIX_OSM_WINTER keep this OpenStreetMap preview; any layer type
        // without a case gets the grey frame drawable as its image.
        int drawableId = R.drawable.karte_openstreetmap;

        MapLayerType layerType = mapLayer.getLayerType();
        switch (layerType) {
        case OUTDOORACTIVE_SUMMER:
            drawableId = R.drawable.karte_oa_sommer;
            break;
        case OUTDOORACTIVE_WINTER:
            drawableId = R.drawable.karte_oa_winter;
            break;
        case MIRORIX_OSM: 
        case MIRORIX_OSM_WINTER:            
            break;
        case GOOGLE:            
            drawableId = R.drawable.karte_gmap_standard;
            break;
        case GOOGLE_TERRAIN:            
            drawableId = R.drawable.karte_gmap_terrain;
            break;
        case GOOGLE_SATELLITE:            
            drawableId = R.drawable.karte_gmap_satellite;
            break;
        case SWISSTOPO:            
            drawableId = R.drawable.karte_swisstopo;
            break;
        // All four way-layer types share the same preview image.
        case OSM_CYCLE_WAYS_LAYER:            
            drawableId = R.drawable.karte_wanderwege;
            break;
        case OA_CYCLE_WAYS_LAYER:            
            drawableId = R.drawable.karte_wanderwege;
            break;
        case OA_MTB_LAYER:            
            drawableId = R.drawable.karte_wanderwege;
            break;
        case OA_HIKING_WAYS_LAYER:            
            drawableId = R.drawable.karte_wanderwege;
            break;
        case OA_GRADIENT_DEGREES_LAYER:            
            drawableId = R.drawable.karte_hangneigung_sommer;
            break;
        case OA_SKIRESORTS_LAYER:            
            drawableId = R.drawable.karte_skigebiete;
            break;
        case TOPO_LAYER:            
            drawableId = R.drawable.karte_topokarte;
            break;
        case PAERKE_LAYER:            
            drawableId = R.drawable.karte_parcboundaries;
            break;
        default:
            drawableId = R.drawable.rahmen_kartenvorschau_grey;
        }
        
        return drawableId;
    }

    @Override
    public void onClick(View view) {
        Log.e(getClass(), " " + (String) view.getTag());
        // The tag is the group position written as a string in getGroupView. The arrow icon is
        // swapped here at once, and getGroupView sets it again from isExpanded on the next rebind.
        final int groupPosition = Integer.parseInt((String) view.getTag());
        if (mapSelectionView.isGroupExpanded(groupPosition)) {
            mapSelectionView.collapseGroup(groupPosition);
            ((ImageView) view)
                    .setImageResource(R.drawable.pfeil_ausklappen);
        } else {
            mapSelectionView.expandGroup(groupPosition);
            ((ImageView) view).setImageResource(R.drawable.pfeil_einklappen);
        }

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mapLayerContainer.getLayer(groupPosition).getSubLayerCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mapLayerContainer.getLayer(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mapLayerContainer.getLayerCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions as well, which matches hasStableIds returning true only while
        // the container's order stays fixed.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        MainMapLayer layer = mapLayerContainer.getLayer(groupPosition);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.map_selection_group_layout, parent, false);
            viewHolder.textViewTitle = (TextView) convertView
                    .findViewById(R.id.mapSelectionTextView);
            viewHolder.textViewDescription = (TextView) convertView
                    .findViewById(R.id.mapSelectionTextView2);
            viewHolder.imageViewPreview = (ImageView) convertView
                    .findViewById(R.id.mapSelectionPreviewImage);
            viewHolder.buttonExpand = (ImageView) convertView
                    .findViewById(R.id.mapSelectionButton);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The grey frame marks the selected main layer; the others get a white frame.
        if (layer.isSelected()) {
            viewHolder.imageViewPreview
                    .setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
        } else {
            viewHolder.imageViewPreview
                    .setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);
        }
        if (isExpanded) {
            viewHolder.buttonExpand
                    .setImageResource(R.drawable.pfeil_einklappen);
        } else {
            viewHolder.buttonExpand
                    .setImageResource(R.drawable.pfeil_ausklappen);
        }
        // A group with no sub-layers has nothing to expand, so its arrow is hidden and it gets the
        // base-map text instead of the text for a base map with extra layers.
        if (layer.getSubLayerCount() == 0) {
            viewHolder.buttonExpand.setVisibility(View.GONE);
            viewHolder.textViewDescription.setText(R.string.Grundkarte);
        } else {
            viewHolder.buttonExpand.setVisibility(View.VISIBLE);
            viewHolder.textViewDescription.setText(R.string.Grundkarte_und_zusaetzliche_Ebenen);
        }
        viewHolder.textViewTitle.setText(layer.getTitle());
        // The listener and position tag are set again on every bind because a recycled row may
        // have shown another group before.
        viewHolder.buttonExpand.setOnClickListener(this);
        viewHolder.buttonExpand.setTag(Integer.toString(groupPosition));
        viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(layer));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        Log.e(getClass(), "Group Selected");
        // Returning true consumes the tap, so tapping a group row only selects it. Expanding
        // happens only through the arrow button.
        mapLayerContainer.setLayerSelected(groupPosition);
        mapSelectionView.invalidateViews();
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long idl) {
        // Selects the sub-layer by its group and child position, then redraws so both frame states
        // update.
        mapLayerContainer.setSubLayerSelected(groupPosition, childPosition);
        mapSelectionView.invalidateViews();
        return true;
    }

}
