/*
 * Holds a tour or point of interest as received from the web service and converts it into the
 * app's TourOrPoi with transform. The frontendtype picks the branch. "tour" takes position,
 * length, ranking, time and rating, while every other type takes ski resort, hut and a "lon,lat"
 * geometry string. Both branches then copy meta, labels, category, image and region data when
 * present, leaving absent parts at TourOrPoi's defaults.
 */
package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;

import java.util.ArrayList;

public class WebTourOrPoi implements ITransformableObject<TourOrPoi> {
	private String id;
	private String title;
	private String frontendtype;
	private String dayOfInspection;
	private String riskDescription;
	private String weatherDescription;
	private String longText;
	private String priceText;
	private double price;
	private double length;
	private double ranking;
	private String geometry;
	private Time time;
	private StartingPoint startingPoint;
	private Rating rating;
	private Category category;
	private Region regions;
	private PrimaryImage primaryImage;
	private Meta meta;
	private Labels labels;
	private Skiresort skiresort;
	private MountainHut mountainHut;

	@Override
	public TourOrPoi transform() {
		TourOrPoi result = new TourOrPoi();
		result.setId(id);
		result.setTitle(title);
		// Only type is set, never a subtype, so TourOrPoi.getType returns frontendtype.
		result.setType(frontendtype);
		result.setDayOfInspection(dayOfInspection);
		result.setRiskDescription(riskDescription);
		result.setWeatherDescription(weatherDescription);
		result.setLongText(longText);
		result.setPriceText(priceText);
		result.setPrice(price);

		// parse values which differ for tours and pois
		if (frontendtype != null && frontendtype.equals(DetailedTourOrPoiType.tour.name())) {
			// tour specific
			if (startingPoint == null) {
				// 0,0 marks a missing position, which TourOrPoi.hasGeolocation reports as none.
				result.setLatitude(0.);
				result.setLongitude(0.);
			} else {
				result.setLatitude(startingPoint.getLat());
				result.setLongitude(startingPoint.getLon());
			}
			result.setLength(this.length);
			result.setRanking(ranking);
			// Time is the minutes from time.getMin, or 0 when no time is given.
			if (time == null) result.setTime(0);
			else result.setTime(time.getMin());
			// Without a rating the difficulty stays at TourOrPoi's -1, and the community rating
			// and its count stay 0.
			if (rating != null) {
				result.setDifficulty(rating.getDifficulty());
				result.setCommunityRating(rating.getCommunityRating());
				result.setCommunityRatingCount(rating.getCommunityRatingCount());
			}
		} else {
			// poi specific
			result.setSkiresort(skiresort);
			result.setMountainHut(mountainHut);
			if (geometry == null) {
				result.setLatitude(0.);
				result.setLongitude(0.);
			} else {
				// parse geometry "lon,lat"
				int idx = 0;
				// Scans to the first comma, so the text must hold one. For "11.39,47.26" idx ends
				// at 5, giving longitude 11.39 and latitude 47.26.
				while (geometry.charAt(idx) != ',')
					idx++;
				double lon = Double.valueOf(geometry.substring(0, idx));
				double lat = Double.valueOf(geometry.substring(idx + 1, geometry.length()));
				result.setLatitude(lat);
				result.setLongitude(lon);
			}
		}

		// parse content meta
		if (meta != null) {
			result.setWorkflowState(meta.getWorkflowState());
			Source source = meta.getSource();
			if (source != null) {
				// parse icon
				Favicon logo = source.getFavicon();
				if (logo != null) if (logo.getId() != null) result.setFavicon(logo.getId());
				// parse source ID
				if (source.getId() != null) result.setSourceId(source.getId());
			}
		}
		if (labels != null) {
			// The top flag is copied only when labels exist; otherwise it stays false.
			result.setTop(labels.isTop());
		}
		if (category != null) {
			result.setCategoryid(category.getId());
			// The icon name is the file name of the icon map URL without its extension; see
			// extractIconName.
			result.setIconName(extractIconName(category.getIconMapUrl()));
		}
		if (primaryImage != null) result.setImageid(primaryImage.getId());
		if (regions != null) {
			// The Region wrapper carries the actual region list; ids that are null are dropped.
			ArrayList<Region> region = regions.getRegion();
			ArrayList<String> regionIds = new ArrayList<String>();
			if (region != null) {
				for (Region r : region) {
					String id = r.getId();
					if (id != null) regionIds.add(r.getId());
				}
			}
			// An empty list is stored when the wrapper has no list, but regions stay null on the
			// result when the wrapper itself is missing.
			result.setRegions(regionIds);
		}
		return result;
	}

	public boolean hasTitle() {
		// No trimming happens here, so a blank title counts as present, unlike on TourOrPoi, whose
		// setTitle trims it.
		return title != null && !title.equals("");
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrontendtype() {
		return frontendtype;
	}

	public void setFrontendtype(String frontendtype) {
		this.frontendtype = frontendtype;
	}

	public String getDayOfInspection() {
		return dayOfInspection;
	}

	public void setDayOfInspection(String dayOfInspection) {
		this.dayOfInspection = dayOfInspection;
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

	public void setPrice(double price) {
		this.price = price;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public PrimaryImage getPrimaryImage() {
		return primaryImage;
	}

	public void setPrimaryImage(PrimaryImage primaryImage) {
		this.primaryImage = primaryImage;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public StartingPoint getStartingPoint() {
		return startingPoint;
	}

	public void setStartingPoint(StartingPoint startingPoint) {
		this.startingPoint = startingPoint;
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public Region getRegions() {
		return regions;
	}

	public void setRegions(Region regions) {
		this.regions = regions;
	}

	public double getRanking() {
		return ranking;
	}

	public void setRanking(double ranking) {
		this.ranking = ranking;
	}

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

	public MountainHut getMountainHut() {
		return mountainHut;
	}

	public static String extractIconName(String iconMapUrl) {
		try {
			if (iconMapUrl != null) {
				// Keeps the text after the last slash, then cuts at the first dot, so
				// "icons/map/hiking.png" gives "hiking" and "a.b.png" gives "a".
				iconMapUrl = iconMapUrl.substring(iconMapUrl.lastIndexOf('/') + 1);
				iconMapUrl = iconMapUrl.substring(0, iconMapUrl.indexOf('.'));
				return iconMapUrl;
			}
		} catch (Exception e) {
			// A name without a dot makes substring fail with index -1; the exception is printed
			// and null is returned, as for a null URL.
			e.printStackTrace();
		}
		return null;
	}
}
