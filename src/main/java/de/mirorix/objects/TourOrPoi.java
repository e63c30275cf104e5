/*
 * Holds one tour or point of interest for the app and exposes its position for map clustering,
 * both as a fixed-point value and as a map coordinate; WebTourOrPoi.transform is one place that
 * builds it. Plain accessors store the fields, and derived checks combine them. The effective type
 * is the subtype when one is set, and the title, publication and own-content checks together
 * decide isEnabled. Display helpers turn difficulty, length and regions into localized text or a
 * flag drawable. Equality and hashing rest on id alone.
 */
package de.mirorix.objects;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.clustering.IClusterable;
import de.mirorix.clustering.LatLngE6;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;

public class TourOrPoi implements IClusterable {
	private String id;
	private String title;
	private String type;
	private double latitude;
	private double longitude;
	private int time;
	private String categoryid;
	private String subtype;
	private String iconName;
	private String dayOfInspection;
	private String riskDescription;
	private String weatherDescription;
	private String longText;
	private String priceText;
	private double price;
	/**
	 * Minus one marks an unknown difficulty; both readable-difficulty methods check for it before
	 * grading, and transform leaves it in place when no rating arrives.
	 */
	private int difficulty = -1;
	private double length;
	private double ranking;
	private String imageid;
	private ArrayList<String> regions;
	/**
	 * Transient, like checkedInListView and isCollected: local UI or storage state that
	 * serializers honoring the modifier leave out, so it starts false on a new object.
	 */
	private transient boolean savedOffline = false;
	private String workflowState;
	private String favicon;
	private boolean top;
	private String sourceId;
	private Skiresort skiresort;
	private MountainHut mountainHut;
	private transient boolean checkedInListView = false;
	private transient boolean isCollected = false;

	private double communityRating;
	private int communityRatingCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean hasTitle() {
		return title != null && !title.equals("");
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Trimming makes hasTitle treat a whitespace-only title as empty; null is kept as null.
		this.title = title != null ? title.trim() : null;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getType() {
		// A non-null subtype overrides type, so every type check below (isTour, isOwnContent,
		// supportsComments, supportsConditions) sees the subtype when one is set.
		return subtype != null ? subtype : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getDayOfInspection() {
		return dayOfInspection;
	}

	public void setDayOfInspection(String value) {
		dayOfInspection = value;
	}

	public String getRiskDescription() {
		return riskDescription;
	}

	public void setRiskDescription(String value) {
		riskDescription = value;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	public void setWeatherDescription(String value) {
		weatherDescription = value;
	}

	public String getLongText() {
		return longText;
	}

	public void setLongText(String value) {
		longText = value;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String value) {
		priceText = value;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double value) {
		price = value;
	}

	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	public boolean hasGeolocation() {
		// Zero in either coordinate counts as no position, matching the 0.0 that
		// WebTourOrPoi.transform stores when no starting point or geometry is given.
		return getLatitude() != 0. && getLongitude() != 0.;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public boolean isSavedOffline() {
		return savedOffline;
	}

	public void setSavedOffline(boolean savedOffline) {
		this.savedOffline = savedOffline;
	}

	public boolean isCollected() {
		return isCollected;
	}

	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}

	public ArrayList<String> getRegions() {
		return regions;
	}

	public void setRegions(ArrayList<String> regions) {
		this.regions = regions;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by id only; with a null id this object equals nothing, not even itself.
		if (o instanceof TourOrPoi) {
			TourOrPoi oToP = (TourOrPoi) o;
			return (this.getId() != null) && (this.getId().equals(oToP.getId()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public double getRanking() {
		return ranking;
	}

	public void setRanking(double ranking) {
		this.ranking = ranking;
	}

	public void setCommunityRating(double rating) {
		communityRating = rating;
	}

	public void setCommunityRatingCount(int count) {
		communityRatingCount = count;
	}

	public int getCommunityRatingCount() {
		return communityRatingCount;
	}

	/**
	 * Calculates a rounded community rating.
	 */
	public int getCommunityRating() {
		// Rounds half up, so 3.5 gives 4 and 3.49 gives 3.
		return (int) Math.round(communityRating);
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public void setWorkflowState(String state) {
		this.workflowState = state;
	}

	public String getWorkflowState() {
		return this.workflowState;
	}

	public boolean isPublished() {
		// A missing workflow state counts as published; any value other than "published" does not.
		return this.workflowState == null || this.workflowState.equals("published");
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

	public boolean isTour() {
		return DetailedTourOrPoiType.isTour(this.getType());
	}

	public boolean isOwnContent() {
		// Own content means a gpxtrack or routingTour type, which isEnabled accepts even when it
		// is not published.
		return this.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) || this.getType()
				.equals(DetailedTourOrPoiType.routingTour.name());
	}

	public boolean isEnabled() {
		return hasTitle() && (isPublished() || isOwnContent());
	}

	public boolean supportsComments() {
		// Comments need both an id and a category id, and are offered only for the tour and offer
		// types.
		return getId() != null && getCategoryid() != null && (this.getType()
				.equals(DetailedTourOrPoiType.tour.name()) || this.getType()
				.equals(DetailedTourOrPoiType.offer.name()));
	}

	public boolean supportsConditions() {
		// Conditions are shown for every type except own content, condition and offer entries.
		return !isOwnContent() && !this.getType().equals(DetailedTourOrPoiType.condition.name()) && !this.getType()
				.equals(DetailedTourOrPoiType.offer.name());
	}

	public int getCountryDrawableId() {
		int drawable = 0;
		// Walks the regions in list order and returns the flag of the first region whose id
		// matches one of the six country RegionType values; null regions and regions matching any
		// other RegionType are skipped, and 0 means no flag.
		if (regions != null && regions.size() > 0)
			for (String region : regions)
				if (region != null)
					for (int i = 0; i < RegionType.values().length; i++) {
						if (region.equals(RegionType.values()[i].getId())) {
							if (RegionType.values()[i] == RegionType.RegionAustria) { return R.drawable.btn_flag_austria; }
							if (RegionType.values()[i] == RegionType.RegionGermany) { return R.drawable.btn_flag_germany; }
							if (RegionType.values()[i] == RegionType.RegionLiechtenstein) {
								return R.drawable.btn_flag_liechtenstein;
							}
							if (RegionType.values()[i] == RegionType.RegionItaly) { return R.drawable.btn_flag_italy; }
							if (RegionType.values()[i] == RegionType.RegionSwitzerland) {
								return R.drawable.btn_flag_swiss;
							}
							if (RegionType.values()[i] == RegionType.RegionFrance) { return R.drawable.btn_flag_france; }
						}
					}
		return drawable;
	}

	public String getReadableLength() {
		UnitUtils.IValueWithUnit value = UnitUtils.getLengthValue(getLength());
		// UnitUtils picks the unit; a length it reports as having no value gives an empty string.
		return value.hasValue() ? value.getValueWithUnit() : "";
	}

	public String getReadableDifficulty() {
		// Grades the difficulty: -1 gives an empty string, below 2 gives R.string.leicht, exactly
		// 2 gives R.string.mittel and above 2 gives R.string.schwer, read through the application
		// context.
		return getDifficulty() == -1 ? "" : (getDifficulty() > 2 ? MyApplication.getAppContext()
				.getString(R.string.schwer) : ((getDifficulty() < 2 ? MyApplication.getAppContext()
				.getString(R.string.leicht) : MyApplication.getAppContext().getString(R.string.mittel))));
	}

	/**
	 * This call is used to retreive the latitude and longitude of tofah objects
	 */
	@Override
	public LatLngE6 asLatLngE6() {
		// Scales degrees by a million and truncates toward zero, so 47.2654321 becomes 47265432.
		return new LatLngE6((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	@Override
	public LatLng asLatLng() {
		return new LatLng(latitude, longitude);
	}

	public String generateFilename() {
		return generateFilename(this.getTitle());
	}

	public static String generateFilename(String inputString) {
		// Collapses each run of characters outside [a-zA-Z0-9_] into one underscore, so "Hut &
		// Lake" gives "Hut_Lake" and "Hütte" gives "H_tte".
		String str = inputString.replaceAll("\\W+", "_");
		return str;
	}

	public MountainHut getMountainHut() {
		return mountainHut;
	}

	public void setMountainHut(MountainHut mountainHut) {
		this.mountainHut = mountainHut;
	}

	public String getReadableDifficulty(Context context) {
		// Same grading as the no-argument version, but it uses the given context and returns null
		// rather than an empty string for an unknown difficulty.
		int diff = getDifficulty();
		String readDiff = null;
		if (diff == -1) {
			readDiff = null;
		} else if (diff > 2) {
			readDiff = context.getString(R.string.schwer);
		} else if (diff < 2) {
			readDiff = context.getString(R.string.leicht);
		} else {
			readDiff = context.getString(R.string.mittel);
		}
		return readDiff;
	}
}
