/*
 * Feeds a pinned-section list with TourOrPoi rows and lets it scroll by letter and tick rows. Each
 * row's view type comes from the element's type string, and skiresorts can be shown in a second
 * snowreport layout. getView first inflates or reuses a row and stores its holder in the matching
 * mHolder* field. It then calls setUpItemView, which fills whatever that field holds, so the two
 * steps must run back to back for the same position. When type sections are enabled,
 * notifyDataSetChanged regroups the caller's list in place and may add section rows to it.
 * initializeSectionIndexer builds the letter index behind the SectionIndexer methods, and checkbox
 * state is stored on the items themselves.
 */
package de.mirorix.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.StringAlphabetComparator;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;
import de.mirorix.utils.TimeFormat;
import de.mirorix.views.PercentageView;
import de.mirorix.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter to display elements of type {@link TourOrPoi} within a {@link android.widget.ListView}
 *
 * @see android.widget.ListAdapter
 */
public class DetailListAdapter extends BaseAdapter implements SectionIndexer, CompoundButton.OnCheckedChangeListener, PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * View type ids must stay in 0..5, because getViewTypeCount reports 6 and the list uses these
     * ids to pick its recycling pools.
     */
    private static final int VIEWTYPE_TOURORPOI = 0;
    private static final int VIEWTYPE_SKIRESORT = 1;
    private static final int VIEWTYPE_SECTION = 2;
    private static final int VIEWTYPE_SNOWREPORT = 3;
    private static final int VIEWTYPE_CONDITION = 4;
    private static final int VIEWTYPE_OFFER = 5;

    /**
     * The caller's list, kept by reference: createTypeSections clears and refills this same
     * object, so the caller sees the regrouped order and any section rows.
     */
    private List<TourOrPoi> elements;

    private LayoutInflater mInflater;
    /**
     * Maps an upper-cased first title letter to the lowest position whose title starts with it;
     * filled by initializeSectionIndexer.
     */
    private HashMap<String, Integer> indexer;
    /**
     * Sorted letters behind getSections; null when no alphabetic index applies, which getSections
     * and getPositionForSection treat as having no sections.
     */
    private String sections[] = {};

    /**
     * Groups in the order they were enabled; the order decides both which group claims an element
     * first and the order of groups in the list.
     */
    private List<SectionType> mEnabledSections;
    /**
     * Number of non-empty groups written into the list by the last regroup; getEnabledItemCount
     * subtracts it from getCount, and zero lets discardTypeSections return at once.
     */
    private int mTypeSectionCount;

    private boolean mShowSkiresortAsSnowreport = false;
    private boolean mCheckBoxModeEnabled = false;

    private int mImageThumbSize;
    private int mFaviconSize;

    private ImageLoader mImageLoader;

    /**
     * The holders for the row currently being bound: getView sets the field for the row's type and
     * setUpItemView reads it, so each row's data goes into that row's views.
     */
    private ViewHolderTourOrPoi mHolderTourOrPoi;
    private ViewHolderSkiresort mHolderSkiresort;
    private ViewHolderSection mHolderSection;
    private ViewHolderSnowreport mHolderSnowreport;
    private ViewHolderCondition mHolderCondition;
    private ViewHolderOffer mHolderOffer;

    /**
     * Reads the thumbnail and favicon sizes in pixels once; setIconsAndCheckBox later puts them
     * into image URLs.
     */
    public DetailListAdapter(Activity activity, List<TourOrPoi> elements) {
        mInflater = LayoutInflater.from(activity);
        mShowSkiresortAsSnowreport = false;
        mEnabledSections = new ArrayList<>();
        mTypeSectionCount = 0;
        mCheckBoxModeEnabled = false;
        mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
        mImageThumbSize = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mFaviconSize = activity.getResources().getDimensionPixelSize(R.dimen.favicon_size);
        this.elements = elements;
    }

    /**
     * Only swaps the reference; call notifyDataSetChanged afterwards so that groups are rebuilt or
     * dropped and the list redraws.
     */
    public void setElements(List<TourOrPoi> elements) {
        this.elements = elements;
    }

    public DetailListAdapter(Activity activity) {
        this(activity, new ArrayList<TourOrPoi>());
    }

    /**
     * Applies or removes type grouping on every refresh, before the list view asks for counts and
     * rows again.
     */
    @Override
    public void notifyDataSetChanged() {
        if (typeSectionsEnabled()) {
            createTypeSections();
        } else {
            discardTypeSections();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Allow the adapter to insert a Section specified by type
     *
     * @param sectionType the type of Section
     */
    public void enableSection(SectionType sectionType) {
        // Takes effect at the next notifyDataSetChanged; as long as any group is enabled, each
        // refresh regroups the list.
        mEnabledSections.add(sectionType);
    }

    private boolean typeSectionsEnabled() {
        return mEnabledSections.size() > 0;

    }

    /**
     * Offers each element to the groups in enabled order, and the first group whose add returns
     * true keeps it. The list is then cleared and filled with the contents of each non-empty
     * group, in group order. An element that no group accepts is not put back. Example: groups [A,
     * B], A accepts two items and B none, so the list ends up as A's contents and
     * mTypeSectionCount is 1.
     */
    private void createTypeSections() {
        List<SectionList> sections = new ArrayList<SectionList>();
        for (SectionType type : mEnabledSections) {
            sections.add(new SectionList(type));
        }

        // Holds the list's monitor for the whole clear-and-refill, so code that synchronizes on
        // the same list sees it either before or after the regroup and never halfway.
        synchronized (elements) {
            for (TourOrPoi obj : elements) {
                for (SectionList section : sections) {
                    if (section.add(obj))
                        break;
                }
            }

            // now insert sections          
            mTypeSectionCount = 0;
            elements.clear();
            for (SectionList section : sections) {
                if (section.hasElements()) {
                    mTypeSectionCount += 1;
                    elements.addAll(section.getElements());
                }
            }
        }
    }

    /**
     * Removes the section rows after grouping has been turned off; the early return skips the scan
     * when the last regroup added no groups.
     */
    private void discardTypeSections() {
        if (mTypeSectionCount == 0)
            return;
        mTypeSectionCount = 0;

        //remove all sections
        int i = 0;
        // i is advanced only when an element stays, so after each removal it still equals the list
        // index of the element just returned by next(), which getItemViewType(i) needs. Example:
        // [S, x, S, y] removes S at i=0, keeps x (i becomes 1), removes S at i=1 and keeps y.
        for (Iterator<TourOrPoi> iter = elements.iterator(); iter.hasNext(); ) {
            iter.next();
            if (getItemViewType(i) == VIEWTYPE_SECTION)
                iter.remove();
            else
                i++;
        }
    }

    /**
     * Return the number of enableable items, e.g. not sections
     *
     * @return the number of enableable items
     */
    public int getEnabledItemCount() {
        // Works because each non-empty group counts as one disabled row; e.g. 12 rows with 3
        // groups gives 9.
        return getCount() - mTypeSectionCount;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any enabled grouping may add section rows, which isEnabled reports as disabled, so the
        // list must then check each position.
        return !typeSectionsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        int viewType = getItemViewType(position);
        // Section headers are pinned and cannot be clicked; every other row type is enabled.
        return !isItemViewTypePinned(viewType);
    }

    /**
     * Remove the alphabetic Section indexer
     */
    public void resetSectionIndexer() {
        // Leaves indexer as it is; with sections null, getPositionForSection returns 0 and
        // getSections returns an empty array.
        sections = null;
    }

    /**
     * Creates a sectionIndexer beginning with the first character from the title of each item within the adapter
     * The sectionIndexer is only created if the item sorting is 'a-z' and no type sections exist
     */
    public void initializeSectionIndexer(IDetailListFragment.DetailListTabType pListOrder) {
        // The map is reset before the early return, so a call that does not qualify still clears
        // the previous letter positions.
        indexer = new HashMap<String, Integer>();

        int listSize = elements.size();
        // An index is built only for alphabetical order with no type grouping; in any other case
        // the fast-scroll letters are removed.
        if (pListOrder != IDetailListFragment.DetailListTabType.ALPHABET || typeSectionsEnabled()) {
            sections = null;
            return;
        }

        // Walks from the end, so a later put for the same letter overwrites an earlier one and
        // each letter ends up at its lowest position. Example: titles Alm(0), Berg(1), Au(2) give
        // A→2, then B→1, then A→0.
        for (int x = listSize - 1; x >= 0; x--) {
            TourOrPoi item = elements.get(x);
            String tag = item.getTitle();

            // Null or empty titles add no letter; titles that are blank after trim are skipped by
            // the length check below.
            if (tag == null || tag.length() == 0)
                continue;

            tag = tag.trim();

            if (tag.length() > 0) {
                tag = tag.substring(0, 1);
                // A fixed German locale keeps upper-casing the same whatever the device locale is.
                tag = tag.toUpperCase(Locale.GERMAN);

                indexer.put(tag, x);
            }
        }

        String[] sectionsArray;
        Set<String> keys = indexer.keySet(); // set of letters

        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);
        }

        // The order of the letters shown in the fast-scroll overlay comes from
        // StringAlphabetComparator; getPositionForSection looks letters up by their index in this
        // array.
        Collections.sort(keyList, new StringAlphabetComparator());
        sectionsArray = new String[keyList.size()];
        keyList.toArray(sectionsArray);

        sections = sectionsArray;
    }

    /**
     * Only changes which view type getItemViewType returns for skiresorts; notify the adapter so
     * that rows already shown are rebuilt.
     */
    public void setSkiresortAsSnowreport(boolean bool) {
        mShowSkiresortAsSnowreport = bool;
    }

    public boolean showsSkiresortsAsSnowreport() {
        return mShowSkiresortAsSnowreport;
    }

    public int getCount() {
        return elements.size();
    }

    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == VIEWTYPE_SECTION;
    }

    @Override
    public int getViewTypeCount() {
        // One for each VIEWTYPE_* constant (0 to 5).
        return 6;
    }

    public int indexOf(Object object) {
        return elements.indexOf(object);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the layout from the element's type string; skiresorts depend on
     * mShowSkiresortAsSnowreport, "section" marks the rows inserted by grouping, and any other
     * type gets the generic tour/POI row.
     */
    public int getItemViewType(int position) {
        // For an empty list this returns the default type instead of calling get, which would
        // throw.
        if (elements.size() == 0) {
            return VIEWTYPE_TOURORPOI;
        }

        String type = elements.get(position).getType();
        if (type.equals(DetailedTourOrPoiType.skiresort.name())) {
            if (mShowSkiresortAsSnowreport) {
                return VIEWTYPE_SNOWREPORT;
            } else {
                return VIEWTYPE_SKIRESORT;
            }
        }
        if (type.equals(DetailedTourOrPoiType.condition.name())) {
            return VIEWTYPE_CONDITION;
        }
        if (type.equals(DetailedTourOrPoiType.offer.name())) {
            return VIEWTYPE_OFFER;
        }
        if (type.equals("section")) {
            return VIEWTYPE_SECTION;
        }

        return VIEWTYPE_TOURORPOI;
    }

    /**
     * Each holder caches the child views of one inflated row so that binding does not repeat
     * findViewById; subclasses add the widgets of their layout.
     */
    private static abstract class ViewHolderBase {
        TextView title;
    }

    private static class ViewHolderSection extends ViewHolderBase {
    }

    private static class ViewHolderTourOrPoi extends ViewHolderBase {
        TextView distance;
        ImageView icon;
        ImageView catIcon;
        LinearLayout ratingLayout;
        RatingBar ratingBar;
        TextView ratingCount;
        ImageView sourceIcon;
        ImageView topIcon;
        LinearLayout checkBoxLayout;
    }

    /**
     * Extends the tour/POI holder so that setIconsAndCheckBox can fill its shared icon and
     * checkbox fields; the condition and offer holders do the same.
     */
    private static class ViewHolderSkiresort extends ViewHolderTourOrPoi {
        TextView depthOfSnow;
        PercentageView status;
        TextView runwayDistance;
        TextView weather;
        ImageView weatherIcon;
    }

    /**
     * Shares only the title with the other holders, because the snowreport layout has no icons or
     * checkbox and is never passed to setIconsAndCheckBox.
     */
    private static class ViewHolderSnowreport extends ViewHolderBase {
        TextView snowfallTotals;
        TextView lastSnowfall;
        TextView snowfallTop;
        TextView snowQuality;
        ImageView country;
        TextView weather;
    }

    private static class ViewHolderOffer extends ViewHolderTourOrPoi {
        TextView offerPrice;
        FrameLayout offerLayout;
    }

    private static class ViewHolderCondition extends ViewHolderTourOrPoi {
        TextView riskDescription;
        TextView shortDescription;
        TextView dayOfInspection;
    }

    /**
     * Looks up the row's child views once, stores the holder in the view's tag for reuse, and
     * makes it the current holder for setUpItemView. Views missing from a layout come back null,
     * so each branch must match the ids its layout actually has.
     */
    private void createAndBindViewHolder(View convertView, int viewType) {
        /* Initialize a new Holder to cache views inside of list_item_tourorpoi */
        if (viewType == VIEWTYPE_TOURORPOI) {
            mHolderTourOrPoi = new ViewHolderTourOrPoi();
            mHolderTourOrPoi.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
            mHolderTourOrPoi.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            mHolderTourOrPoi.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
            mHolderTourOrPoi.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
            mHolderTourOrPoi.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
            mHolderTourOrPoi.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
            mHolderTourOrPoi.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
            mHolderTourOrPoi.ratingLayout = (LinearLayout) convertView.findViewById(R.id.listItemRatingLayout);
            mHolderTourOrPoi.ratingBar = (RatingBar) convertView.findViewById(R.id.listItemRating);
            mHolderTourOrPoi.ratingCount = (TextView) convertView.findViewById(R.id.listItemRatingCount);
            convertView.setTag(mHolderTourOrPoi);
        } else if (viewType == VIEWTYPE_SKIRESORT) {
            mHolderSkiresort = new ViewHolderSkiresort();
            mHolderSkiresort.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
            mHolderSkiresort.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            mHolderSkiresort.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
            mHolderSkiresort.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
            mHolderSkiresort.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
            mHolderSkiresort.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
            mHolderSkiresort.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
            mHolderSkiresort.depthOfSnow = (TextView) convertView.findViewById(R.id.listItemDepthOfSnow);
            mHolderSkiresort.runwayDistance = (TextView) convertView.findViewById(R.id.listItemRunwayDistance);
            mHolderSkiresort.weather = (TextView) convertView.findViewById(R.id.listItemWeather);
            mHolderSkiresort.weatherIcon = (ImageView) convertView.findViewById(R.id.listItemWeatherIcon);
            mHolderSkiresort.status = (PercentageView) convertView.findViewById(R.id.listItemStatus);
            convertView.setTag(mHolderSkiresort);
        } else if (viewType == VIEWTYPE_CONDITION) {
            mHolderCondition = new ViewHolderCondition();
            mHolderCondition.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
            mHolderCondition.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            mHolderCondition.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
            mHolderCondition.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
            mHolderCondition.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
            mHolderCondition.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
            mHolderCondition.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
            mHolderCondition.riskDescription = (TextView) convertView.findViewById(R.id.listItemRiskDescription);
            mHolderCondition.shortDescription = (TextView) convertView.findViewById(R.id.listItemShortDescription);
            mHolderCondition.dayOfInspection = (TextView) convertView.findViewById(R.id.listItemDate);
            convertView.setTag(mHolderCondition);
        } else if (viewType == VIEWTYPE_OFFER) {
            mHolderOffer = new ViewHolderOffer();
            mHolderOffer.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.checkBox01);
            mHolderOffer.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            mHolderOffer.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
            mHolderOffer.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);
            mHolderOffer.catIcon = (ImageView) convertView.findViewById(R.id.listItemCategoryIcon);
            mHolderOffer.topIcon = (ImageView) convertView.findViewById(R.id.listItemTopIcon);
            mHolderOffer.sourceIcon = (ImageView) convertView.findViewById(R.id.listItemSourceIcon);
            mHolderOffer.offerPrice = (TextView) convertView.findViewById(R.id.listItemOfferPrice);
            mHolderOffer.offerLayout = (FrameLayout) convertView.findViewById(R.id.listItemOfferLayout);
            convertView.setTag(mHolderOffer);
        } else if (viewType == VIEWTYPE_SECTION) {
            mHolderSection = new ViewHolderSection();
            mHolderSection.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            convertView.setTag(mHolderSection);
        } else if (viewType == VIEWTYPE_SNOWREPORT) {
            mHolderSnowreport = new ViewHolderSnowreport();
            mHolderSnowreport.title = (TextView) convertView.findViewById(R.id.listItemTitle);
            mHolderSnowreport.snowfallTotals = (TextView) convertView.findViewById(R.id.list_item_snowreport_snowfalltotals);
            mHolderSnowreport.lastSnowfall = (TextView) convertView.findViewById(R.id.list_item_snowreport_lastsnowfall);
            mHolderSnowreport.snowfallTop = (TextView) convertView.findViewById(R.id.list_item_snowreport_snowfalltop);
            mHolderSnowreport.snowQuality = (TextView) convertView.findViewById(R.id.list_item_snowreport_snowquality);
            mHolderSnowreport.country = (ImageView) convertView.findViewById(R.id.list_item_snowreport_country);
            mHolderSnowreport.weather = (TextView) convertView.findViewById(R.id.list_item_snowreport_weather);
            convertView.setTag(mHolderSnowreport);
        }
    }

    /**
     * Fills the parts the tour/POI, skiresort, condition and offer rows share: main icon, category
     * icon, source favicon, top marker and, in checkbox mode, the checkbox.
     */
    private void setIconsAndCheckBox(ViewHolderTourOrPoi holder, TourOrPoi pItem, int pos) {
        String imageId = pItem.getImageid();

        // show default icon before loading the actual image
        if (pItem.isTour()) {
            holder.icon.setImageResource(R.drawable.default_tour);
        } else if (pItem.getType().equals(DetailedTourOrPoiType.skiresort.name())) {
            holder.icon.setImageResource(R.drawable.default_skiresort);
        } else if (pItem.getType().equals(DetailedTourOrPoiType.condition.name())) {
            holder.icon.setImageResource(R.drawable.default_condition);
        } else if (pItem.getType().equals(DetailedTourOrPoiType.offer.name())) {
            holder.icon.setImageResource(R.drawable.default_offer);
        } else {
            holder.icon.setImageResource(R.drawable.default_poi);
        }

        if (imageId != null) {
            if (imageId.startsWith("file://")) {
                // offline gespeichert
                mImageLoader.displayImage(imageId, holder.icon);
            } else {
                String url = String.format(ImageLoaderManager.OA_IMAGE_BASE_URL, mImageThumbSize, mImageThumbSize, "", imageId);
                mImageLoader.displayImage(url, holder.icon);
            }
        }

        if (pItem.getIconName() != null) {
            holder.catIcon.setVisibility(View.VISIBLE);
            String catIcon = String.format("http://res.oastatic.com/icons/mirorix/%1$s/%1$s.geocontent.png",
                    pItem.getIconName());
            mImageLoader.displayImage(catIcon, holder.catIcon);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a
            // category icon line up the same.
            holder.catIcon.setVisibility(View.INVISIBLE);
        }

        if (pItem.getFavicon() != null) {
            holder.sourceIcon.setVisibility(View.VISIBLE);
            String sourceIconUrl = String.format(ImageLoaderManager.OA_IMAGE_BASE_URL, mFaviconSize, mFaviconSize, "", pItem.getFavicon());
            mImageLoader.displayImage(sourceIconUrl, holder.sourceIcon);
        } else {
            holder.sourceIcon.setVisibility(View.INVISIBLE);
        }

        //Top Hike?
        if (pItem.isTop()) {
            holder.topIcon.setVisibility(View.VISIBLE);
        } else {
            holder.topIcon.setVisibility(View.INVISIBLE);
        }

        // The checkbox is taken as the first child of checkBoxLayout, and its tag stores the
        // position that onCheckedChanged writes to.
        if (mCheckBoxModeEnabled) {
            boolean checked = pItem.isCheckedInListView();

            CheckBox boxLayout = (CheckBox) holder.checkBoxLayout.getChildAt(0);

            // The tag is set before setChecked: on a reused row whose box still has this adapter
            // as its listener, the callback fired by setChecked then writes the item's own value
            // back to the item at pos, not to the row's previous item.
            boxLayout.setTag(pos);
            boxLayout.setChecked(checked);
            boxLayout.setOnCheckedChangeListener(this);

            holder.checkBoxLayout.setVisibility(View.VISIBLE);
        } else {
            holder.checkBoxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one element to the current holder for its view type. The locals start as "no data"
     * markers: 0 for lengths and lifts, -1 for snow values, Integer.MAX_VALUE for temperature and
     * null for texts. Each field shows its value only when it differs from its marker, and shows a
     * "not available" string otherwise. Each branch returns early if getView has not set a holder
     * for its type.
     */
    private void setUpItemView(TourOrPoi item, int pos, int viewType) {
        float totalRunwayLength = 0F;
        float totalLifts = 0F;
        int weatherTemperature = Integer.MAX_VALUE;
        int weatherIcon = R.drawable.no_weather;
        boolean opened = false;
        int totalSnowTop = -1;
        int totalSnowBase = -1;
        int snowFallTop = -1;
        String lastSnowfall = null;
        String snowQualityTop = null;

        if (viewType == VIEWTYPE_SECTION) {
            if (mHolderSection == null) {
                Log.i(getClass(), "mHolderSection was null");
                return;
            }
            mHolderSection.title.setText(item.getTitle());
            return;
        }

        String address = LocationUtils.getReadableDistanceFromCurrentLocation(item);

        // Skiresort rows are left out here, so the offline note is added only to the other row
        // types.
        if (item.isSavedOffline() && !item.getType().equals(DetailedTourOrPoiType.skiresort.name())) {
            address = address.concat("\n" + MyApplication.getAppContext().getString(R.string.Offline_gespeichert));
        }

        switch (viewType) {
            // Both skiresort layouts read the same skiresort data first and differ only in how
            // they show it.
            case VIEWTYPE_SKIRESORT: // put it like in VIEWTYPE_SNOWREPORT in one case
            case VIEWTYPE_SNOWREPORT:
                Skiresort skiresort = item.getSkiresort();

                if (skiresort != null) {
                    // information
                    opened = skiresort.isOpened();

                    // general
                    Skiresort.General general = skiresort.getGeneral();
                    if (general != null) {
                        totalRunwayLength = general.getLengthTotal();
                        totalLifts = general.getLiftsTotal();
                    }

                    // snow
                    Skiresort.Snow snow = skiresort.getSnow();
                    if (snow != null) {
                        totalSnowTop = snow.getSnowfallTotalTop();
                        totalSnowBase = snow.getSnowfallTotalBase();
                        snowFallTop = snow.getSnowfallTop();
                        lastSnowfall = DateParser.getReadableDateString(snow.getLastSnowfall());
                        snowQualityTop = snow.getSnowQualityTop();
                    }

                    // weather
                    Skiresort.Weather weather = skiresort.getWeather();
                    if (weather != null) {
                        // weatherTemperature exact temperature
                        // weatherIcon weather icon
                        weatherTemperature = weather.getTemperature();
                        weatherIcon = weather.getDrawableId();
                    }
                }

                // Here the skiresort field cannot be null when opened is true, because opened is
                // only set inside the null check, so getSkiresortOpenedPercentage below is safe to
                // call.
                if (viewType == VIEWTYPE_SKIRESORT) {
                    if (mHolderSkiresort == null) {
                        Log.i(getClass(), "mHolderSkiresort was null");
                        return;
                    }

                    mHolderSkiresort.title.setText(item.getTitle());
                    mHolderSkiresort.distance.setText(address);

                    // run way length
                    if (totalRunwayLength != 0) {
                        mHolderSkiresort.runwayDistance.setText(LocationUtils.asReadableDistance(totalRunwayLength));
                    } else {
                        mHolderSkiresort.runwayDistance.setText(MyApplication.getAppContext().getString(R.string.k_A_));
                    }

                    // percentage icon
                    mHolderSkiresort.status.setNegativeBackground(
                            PercentageView.getGradientDrawable(
                                    Color.rgb(240, 197, 202),
                                    Color.rgb(223, 200, 204)));

                    // A closed resort shows 0 percent with the "closed" label instead of its
                    // opened percentage.
                    if (!opened) {
                        mHolderSkiresort.status.setPercent(0, MyApplication.getAppContext().getString(R.string.Geschlossen));
                    } else {
                        mHolderSkiresort.status.setPercent(skiresort.getSkiresortOpenedPercentage(), null);
                    }

                    // total snow top
                    if (totalSnowTop != -1 && totalLifts != 0) {
                        mHolderSkiresort.depthOfSnow.setText(totalSnowTop + " cm");
                    } else {
                        mHolderSkiresort.depthOfSnow.setText(MyApplication.getAppContext().getString(R.string.k_A_));
                    }

                    mHolderSkiresort.weatherIcon.setImageResource(weatherIcon);

                    if (weatherTemperature != Integer.MAX_VALUE) {
                        mHolderSkiresort.weather.setText(weatherTemperature + " °C");
                    } else {
                        mHolderSkiresort.weather.setText(R.string.k_A_);
                    }

                    setIconsAndCheckBox(mHolderSkiresort, item, pos);
                } else {
                    if (mHolderSnowreport == null) {
                        Log.i(getClass(), "mHolderSnowreport was null");
                        return;
                    }

                    // title
                    mHolderSnowreport.title.setText(item.getTitle());

                    // status icon (open or closed)                
                    int drawableIdStatus;
                    // The open or closed state is shown as a drawable on the left of the title,
                    // not in a view of its own.
                    if (opened) {
                        drawableIdStatus = R.drawable.btn_offen;
                    } else {
                        drawableIdStatus = R.drawable.btn_geschlossen;
                    }
                    mHolderSnowreport.title.setCompoundDrawablesWithIntrinsicBounds(drawableIdStatus, 0, 0, 0);

                    // snow totals
                    String snowfallTopText;
                    String snowfallBaseText;
                    if (totalSnowTop != -1 && totalLifts != 0) {
                        snowfallTopText = totalSnowTop + " cm";
                    } else {
                        snowfallTopText = MyApplication.getAppContext().getString(R.string.k_A_);
                    }

                    if (totalSnowBase != -1 && totalLifts != 0) {
                        snowfallBaseText = totalSnowBase + " cm";
                    } else {
                        snowfallBaseText = MyApplication.getAppContext().getString(R.string.k_A_);
                    }

                    // Puts the summit and valley texts into one localized template, each side
                    // already reduced to "N cm" or "not available".
                    String snowfallTotal = String.format(MyApplication.getAppContext().getString(R.string.Berg___s__Tal___s),
                            snowfallTopText,
                            snowfallBaseText);

                    mHolderSnowreport.snowfallTotals.setText(snowfallTotal);

                    if (lastSnowfall != null) {
                        mHolderSnowreport.lastSnowfall.setText(lastSnowfall);
                    } else {
                        mHolderSnowreport.lastSnowfall.setText(R.string.Keine_Angabe);
                    }

                    if (snowFallTop != -1 && totalLifts != 0) {
                        mHolderSnowreport.snowfallTop.setText(snowFallTop + " cm");
                    } else {
                        mHolderSnowreport.snowfallTop.setText(R.string.Keine_Angabe);
                    }

                    if (snowQualityTop != null) {
                        mHolderSnowreport.snowQuality.setText(snowQualityTop);
                    } else {
                        mHolderSnowreport.snowQuality.setText(R.string.Keine_Angabe);
                    }

                    int countryDrawableId = item.getCountryDrawableId();
                    // A country drawable id of 0 means there is no flag; INVISIBLE keeps the slot
                    // so the columns stay aligned.
                    if (countryDrawableId != 0) {
                        mHolderSnowreport.country.setVisibility(View.VISIBLE);
                        mHolderSnowreport.country.setImageResource(countryDrawableId);
                    } else {
                        mHolderSnowreport.country.setVisibility(View.INVISIBLE);
                    }

                    mHolderSnowreport.weather.setCompoundDrawablesWithIntrinsicBounds(weatherIcon, 0, 0, 0);

                    if (weatherTemperature != Integer.MAX_VALUE) {
                        mHolderSnowreport.weather.setText(weatherTemperature + " °C");
                    } else {
                        mHolderSnowreport.weather.setText(R.string.k_A_);
                    }

                }
                break;

            case VIEWTYPE_CONDITION:
                if (mHolderCondition == null) {
                    Log.i(getClass(), "mHolderCondition was null");
                    return;
                }

                mHolderCondition.title.setText(item.getTitle());
                // risk description or short description with fallback
                String description = item.getRiskDescription();

                // The risk description comes first; otherwise the long text, and then the weather
                // description, fill the short description view. If all are null that view stays
                // INVISIBLE and keeps its height.
                if (description != null) {
                    mHolderCondition.riskDescription.setText(description);
                    mHolderCondition.riskDescription.setVisibility(View.VISIBLE);
                    mHolderCondition.shortDescription.setVisibility(View.GONE);
                } else {
                    mHolderCondition.riskDescription.setVisibility(View.GONE);
                    description = item.getLongText();

                    if (description == null) {
                        description = item.getWeatherDescription();
                    }

                    if (description != null) {
                        mHolderCondition.shortDescription.setVisibility(View.VISIBLE);
                        mHolderCondition.shortDescription.setText(description);
                    } else {
                        mHolderCondition.shortDescription.setVisibility(View.INVISIBLE);
                    }

                }

                String readableDate = DateParser.getReadableDateString(item.getDayOfInspection());
                // A date that cannot be read hides the date view completely.
                if (readableDate != null) {
                    mHolderCondition.dayOfInspection.setText(readableDate);
                    mHolderCondition.dayOfInspection.setVisibility(View.VISIBLE);
                } else {
                    mHolderCondition.dayOfInspection.setVisibility(View.GONE);
                }

                setIconsAndCheckBox(mHolderCondition, item, pos);

                break;

            case VIEWTYPE_TOURORPOI:
                if (mHolderTourOrPoi == null) {
                    Log.i(getClass(), "mHolderTourOrPoi is null");
                    return;
                }

                mHolderTourOrPoi.title.setText(item.getTitle());

                // Tours add their length, time and difficulty line above the distance, and a
                // rating only when the community rating is above zero.
                if (item.isTour()) {
                    String details = getTourDetailsString(item);
                    mHolderTourOrPoi.distance.setText(details + "\n" + MyApplication.getAppContext().getString(R.string.Entfernung__) + " " + address);

                    if (item.getCommunityRating() > 0) {
                        mHolderTourOrPoi.ratingBar.setRating(item.getCommunityRating());
                        mHolderTourOrPoi.ratingCount.setText("(" + item.getCommunityRatingCount() + ")");
                        mHolderTourOrPoi.ratingLayout.setVisibility(View.VISIBLE);
                    } else {
                        mHolderTourOrPoi.ratingLayout.setVisibility(View.GONE);
                    }
                } else {
                    mHolderTourOrPoi.distance.setText(MyApplication.getAppContext().getString(R.string.Entfernung__) + " " + address);
                    mHolderTourOrPoi.ratingLayout.setVisibility(View.GONE);
                }
                setIconsAndCheckBox(mHolderTourOrPoi, item, pos);
                break;

            case VIEWTYPE_OFFER:
                if (mHolderOffer == null) {
                    Log.i(getClass(), "mHolderOffer was null");
                    return;
                }
                mHolderOffer.title.setText(item.getTitle());
                mHolderOffer.distance.setText(MyApplication.getAppContext().getString(R.string.Entfernung__) + " " + address);
                // The price box is shown only when the price text is not blank after trim, and
                // then with the localized "from" prefix.
                if (item.getPriceText() != null && !item.getPriceText().trim().equals("")) {
                    mHolderOffer.offerLayout.setVisibility(View.VISIBLE);
                    String priceStamp = MyApplication.getAppContext().getString(R.string.ab).concat(" ").concat(item.getPriceText());
                    mHolderOffer.offerPrice.setText(priceStamp);
                } else {
                    mHolderOffer.offerLayout.setVisibility(View.GONE);
                }

                setIconsAndCheckBox(mHolderOffer, item, pos);
                break;
        }
    }

    /**
     * For each view type the row is inflated only when there is no convertView or its tag holds no
     * holder of that type; otherwise the cached holder is taken back from the tag. In both cases
     * the matching mHolder* field ends up set before setUpItemView fills it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEWTYPE_TOURORPOI:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderTourOrPoi)) {
                    convertView = mInflater.inflate(R.layout.list_item_tourorpoi, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_TOURORPOI);
                } else {
                    mHolderTourOrPoi = (ViewHolderTourOrPoi) convertView.getTag();
                }
                break;

            case VIEWTYPE_SKIRESORT:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderSkiresort)) {
                    convertView = mInflater.inflate(R.layout.list_item_skiresort, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_SKIRESORT);
                } else {
                    mHolderSkiresort = (ViewHolderSkiresort) convertView.getTag();
                }
                break;

            case VIEWTYPE_SECTION:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderSection)) {
                    convertView = mInflater.inflate(R.layout.detaillist_section_item, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_SECTION);
                } else {
                    mHolderSection = (ViewHolderSection) convertView.getTag();
                }
                break;

            case VIEWTYPE_SNOWREPORT:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderSnowreport)) {
                    convertView = mInflater.inflate(R.layout.list_item_snowreport, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_SNOWREPORT);
                } else {
                    mHolderSnowreport = (ViewHolderSnowreport) convertView.getTag();
                }
                break;

            case VIEWTYPE_CONDITION:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderCondition)) {
                    convertView = mInflater.inflate(R.layout.list_item_condition, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_CONDITION);
                } else {
                    mHolderCondition = (ViewHolderCondition) convertView.getTag();
                }
                break;

            case VIEWTYPE_OFFER:
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderOffer)) {
                    convertView = mInflater.inflate(R.layout.list_item_offer, parent, false);
                    createAndBindViewHolder(convertView, VIEWTYPE_OFFER);
                } else {
                    mHolderOffer = (ViewHolderOffer) convertView.getTag();
                }
                break;
        }

        // Must come after the switch, because setUpItemView reads the holder field the switch has
        // just set.
        setUpItemView(elements.get(position), position, viewType);

        return convertView;
    }

    /**
     * Maps a letter's index in sections to the first position with that letter; with no index, or
     * an index past the end, it returns 0, the top of the list.
     */
    public int getPositionForSection(int section) {
        int positionPointer = 0;

        if (sections == null || section >= sections.length || indexer == null)
            return positionPointer;


        String letter = sections[section];

        if (indexer.get(letter) == null) {
            Log.i(getClass(), "indexer.get(letter) is null");
        } else {
            positionPointer = indexer.get(letter);
        }

        return positionPointer;
    }

    public int getSectionForPosition(int arg0) {
        // Always section 0, so the position does not move the highlighted letter.
        return 0;
    }

    /**
     * An empty array instead of null keeps the fast-scroll code from having to check for null.
     */
    public Object[] getSections() {
        if (sections != null)
            return sections;

        return new String[0];
    }

    /**
     * Returns a String representing an amount of meters, hours, minutes and/or difficulty of a tour
     * Returns an empty String if TourOrPoi tour is not a tour
     *
     * @param tour the tour
     * @return A String representing an amount of meters, hours, minutes and/or difficulty of a tour
     */
    public static String getTourDetailsString(TourOrPoi tour) {
        // Joins the parts that are not empty with " | ", with no separator at the start. Example:
        // length L, empty time and difficulty D give "L | D". Not a tour gives "".
        String details = "";

        if (tour.isTour()) {
            String length = tour.getReadableLength();
            String time = TimeFormat.format(TimeFormat.Format.HH_MM_h, tour.getTime());
            String difficulty = tour.getReadableDifficulty();

            if (!length.equals("")) {
                details = details.concat(length);
            }

            if (!time.equals("")) {
                if (length.equals("")) {
                    details = details.concat(time);
                } else {
                    details = details.concat(" | " + time);
                }
            }

            if (!difficulty.equals("")) {
                if (length.equals("") && time.equals("")) {
                    details = details.concat(difficulty);
                } else {
                    details = details.concat(" | " + difficulty);
                }
            }
        }

        return details;
    }

    public boolean isCheckBoxModeEnabled() {
        return mCheckBoxModeEnabled;
    }

    /**
     * Turning checkbox mode off clears every item's checked flag, so turning it on again starts
     * with nothing ticked; this method does not redraw the rows.
     */
    public void setCheckBoxModeEnabled(boolean bool) {
        mCheckBoxModeEnabled = bool;

        if (!bool) {
            for (TourOrPoi tour : elements) {
                tour.setCheckedInListView(false);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the position set in setIconsAndCheckBox, so the new state is stored on that
        // element, which keeps ticks correct when rows are reused.
        Integer tag = (Integer) buttonView.getTag();
        elements.get(tag).setCheckedInListView(isChecked);
    }

}
