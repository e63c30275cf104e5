/*
 * Defines the tabs of a detail list screen and the callbacks a list fragment receives as its data
 * changes. Each tab type carries a caption string resource, builds the fragment shown for that
 * tab, and supplies the comparator that orders the list on it. A tab type is looked up from a
 * builder key by upper-casing the key and matching it against the enum constant names.
 */
package de.mirorix.fragments;

import android.support.v4.app.Fragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.comparators.TourOrPoiDateComparator;
import de.mirorix.comparators.TourOrPoiDistanceComparator;
import de.mirorix.comparators.TourOrPoiValueComparator;
import de.mirorix.objects.TourOrPoi;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;

public interface IDetailListFragment {

	public enum DetailListTabType {
		/**
		 * TEMPORARY has caption 0, which is no string resource, so it cannot be resolved as a
		 * caption.
		 */
		ALPHABET(R.string.Alphabet), MAP(R.string.Karte), DISTANCE(R.string.Entfernung), DURATION(
				R.string.Dauer), RANKING(R.string.Qualitaet), LENGTH(R.string.Strecke), DIFFICULTY(
					R.string.Schwierigkeit), MORE(R.string.more), DEPTHOFSNOW(
							R.string.Schneehoehe), LASTSNOWFALL(R.string.Letzter_Schneefall), DATE(
									R.string.Datum), PRICE(R.string.Preis), TEMPORARY(0);

		/**
		 * These bundle keys are shared with fragments that pass tab data through arguments.
		 */
		public static final String BUNDLE_KEY_OVERFLOW_ITEMS = "IDetailListFragment-overflow";
		public static final String BUNDLE_KEY_TABTYPE = "IDetailListFragment-tabtype";
		public static final String BUNDLE_KEY_RESET_LISTPOSITION =
				"IDetailListFragment-resetListPosition";

		private DetailListTabType(int captionResId) {
			mCaptionResId = captionResId;
		}

		private int mCaptionResId;

		public int getCaptionResId() {
			return mCaptionResId;
		}

		/**
		 * Example: "distance" becomes "DISTANCE" and maps to DISTANCE. An unknown key, or a null
		 * key failing in toUpperCase, is caught and logged and yields null, so callers must handle
		 * null. Locale.US keeps upper-casing the same whatever the device locale is.
		 */
		public static DetailListTabType fromAlpBuilderKey(String key) {
			DetailListTabType type = null;
			try {
				type = valueOf(key.toUpperCase(Locale.US));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return type;
		}

		/**
		 * MAP and MORE get their own fragment types, and the overflow items are used only for
		 * MORE. Every other tab gets a DetailListFragment built for that tab type.
		 */
		public Fragment getFragment(String[] optionalOverflowItems) {
			Fragment fragment;
			switch (this) {
				case MAP:
					fragment = new MapFragmentContainer();
					break;
				case MORE:
					fragment = OverflowFragment.newInstance(optionalOverflowItems);
					break;
				default:
					fragment = DetailListFragment.newInstance(this);
			}
			return fragment;
		}

		/**
		 * A new comparator is made on each call. MAP, MORE and TEMPORARY fall through to the
		 * default case and return null, meaning no ordering, which callers must handle.
		 */
		public Comparator<TourOrPoi> getComparator() {
			Comparator<TourOrPoi> comparator = null;
			switch (this) {
				case ALPHABET:
					comparator = new TourOrPoiAlphabetComparator();
					break;
				case DISTANCE:
					comparator = new TourOrPoiDistanceComparator();
					break;
				case DURATION:
					comparator = TourOrPoiValueComparator.createTimeComparator();
					break;
				case RANKING:
					comparator = TourOrPoiValueComparator.createRankingComparator();
					break;
				case LENGTH:
					comparator = TourOrPoiValueComparator.createLengthComparator();
					break;
				case DIFFICULTY:
					comparator = TourOrPoiValueComparator.createDifficultyComparator();
					break;
				case DEPTHOFSNOW:
					comparator = TourOrPoiValueComparator.createDepthOfSnowComparator();
					break;
				case LASTSNOWFALL:
					comparator = TourOrPoiDateComparator.createLastSnowFallComparator();
					break;
				case DATE:
					comparator = TourOrPoiDateComparator.createDayOfInspectionComparator();
					break;
				case PRICE:
					comparator = TourOrPoiValueComparator.createPriceComparator();
					break;
				case TEMPORARY:
				default:
					// do nothing
			}

			return comparator;
		}
	}

	void onDetailListElementsCleared();

	void onDetailListElementsAdded(Collection<? extends TourOrPoi> listData,
			Collection<? extends TourOrPoi> addedData);

	void onDetailListElementAdded(Collection<? extends TourOrPoi> listData, TourOrPoi tourOrPoi);

	void onDetailListElementsRemoved(Collection<? extends TourOrPoi> listData,
			Collection<? extends TourOrPoi> removedData);

	void onDetailListElementRemoved(Collection<? extends TourOrPoi> listData, TourOrPoi tourOrPoi);

	void onDetailListSearchResult(Collection<? extends TourOrPoi> result);

	void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> listData);

	DetailListTabType getTabType();
}
