/*
 * Defines the sections that tours and points of interest are grouped into, each with a string
 * resource for its title. The first eight match an entry by comparing its type with the name of a
 * related DetailedTourOrPoiType. The last three split entries into collected, nearby and
 * remaining.
 */
package de.mirorix.adapters;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;

public enum SectionType {

	ROUTING_TOURS(R.string.Geplante_Touren, DetailedTourOrPoiType.routingTour),
	GPX_TRACKS(R.string.Aufgezeichnete_Touren, DetailedTourOrPoiType.gpxtrack),
	TOURS(R.string.Touren, DetailedTourOrPoiType.tour),
	POIS(R.string.Interessante_Punkte, DetailedTourOrPoiType.poi),
	HUTS(R.string.Huetten, DetailedTourOrPoiType.hut),
	OFFERS(R.string.Angebote, DetailedTourOrPoiType.offer),
	SKIRESORTS(R.string.Skigebiete, DetailedTourOrPoiType.skiresort),
	CONDITIONS(R.string.Aktuelle_Bedingungen, DetailedTourOrPoiType.condition),
	COLLECTED(R.string.Bisher_gesammelt),
	NEARBY(R.string.In_der_Naehe),
	REMAINING(R.string.Noch_uebrig);

	public static final String SECTION_TYPE = "section";
	private int mNameResId;
	/**
	 * Stays null for the last three constants, which never read it.
	 */
	private DetailedTourOrPoiType mRelatedType;

	SectionType(int nameResId, DetailedTourOrPoiType relatedType) {
		this(nameResId);
		mRelatedType = relatedType;
	}

	SectionType(int nameResId) {
		mNameResId = nameResId;
	}

	public int getNameResId() {
		return mNameResId;
	}

	public boolean contains(TourOrPoi object) {

		boolean containsThis = false;

		// Section header entries, whose type is SECTION_TYPE, belong to no section.
		if (!object.getType().equals(SECTION_TYPE)) {
			switch (this) {
				case ROUTING_TOURS:
				case GPX_TRACKS:
				case TOURS:
				case POIS:
				case HUTS:
				case OFFERS:
				case SKIRESORTS:
				case CONDITIONS:
					containsThis = object.getType().equals(mRelatedType.name());
					break;
				case COLLECTED:
					containsThis = object.isCollected();
					break;
				case NEARBY:
					// NEARBY and REMAINING exclude collected entries first, so each entry lands in
					// exactly one of the last three. A collected entry at distance 500 counts only
					// as COLLECTED.
					containsThis = !COLLECTED.contains(object) &&
							LocationUtils.getDistanceFromCurrentLocation(object) < 2000;
					break;
				case REMAINING:
					containsThis = !COLLECTED.contains(object) &&
							!NEARBY.contains(object);
					break;
			}
		}

		return containsThis;
	}
}
