/*
 * Holds the full detail record of a tour or point of interest, extending TourOrPoi with
 * descriptive texts, ratings, contact data, media, geometry and related objects. Most members just
 * store values set by whoever builds the object. Several helpers turn those values into text ready
 * for display or for other apps: a navigation target, a phone link, address and phone arrays, a
 * homepage address, a distance line and a short shareable description. Some getters prefer values
 * from the attached mountain hut over the object's own. getPolylineColor rewrites strokeColor in
 * place, so later calls see the changed value.
 */
package de.mirorix.objects;

import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.SpannableString;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;

public class DetailedTourOrPoi extends TourOrPoi {
    private int																			condition;
    private int																			technique;
    /**
     * Raw technique rating as set; getTechnique reports any value above 6 as 0.
     */
    private int																			altitude;
    private int																			ascent;
    private int																			descent;
    private int																			qualityOfExperience;
    /**
     * Stored unwrapped from a Difficulties container by setDifficulties; stays null until a
     * non-null container is passed.
     */
    private ArrayList<Difficulty>														difficulties;
    private int																			landscape;
    private String																		fee;

    private String																		gettingThere;
    private String																		startingPointDescr;
    private String																		destination;
    private String																		directions;
    private String																		parking;
    private String																		publicTransit;
    private String																		tip;
    private String																		equipment;
    private String																		safetyGuidelines;
    private String																		additionalInformation;

    private String																		shortText;

    private String																		strokeColor;										// strokeColor	color	in Hex (z.B '#26c50d')	Farbe der Route
    /**
     * Counted as present by hasGeometry only when it contains at least one comma.
     */
    private String																		geometry;															//polyline
    private String																		phone;
    private String																		fax;
    private String																		email;
    private String																		homepage;
    private String																		businessHours;
    private Offer																		offer;
    private Mountaineering																mountaineering;

    private String																		video;
    private String																		audio;
    private Address																		address;
    private ElevationProfile															elevationProfile;
    private double																		maxAltitude;
    private double																		minAltitude;

    private Weather																		weather;

    private String																		routingNetwork;
    private RoutingContainer															routingContainer;

    // Related objects of detailed obejcts
    private Properties																	properties;
    private ArrayList<TourOrPoi>														conditions;

    // tour recommendations
    private ArrayList<TourOrPoi>														tourRecommendations;

    private Images																		images;
    private Season																		season;
    private Pois																		pois;
    private ArrayList<Comment>															comments;

    // Related objects
    private ArrayList<TourOrPoi>														relatedObjects;

    private Meta																		meta;

    private long																		extractionTime;

    public DetailedTourOrPoi() {
        super();
    }

    /**
     * @param weather
     *            the weather to set
     */
    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    /**
     * @return the weather
     */
    public Weather getWeather() {
        return weather;
    }

    public RoutingContainer getRoutingContainer() {
        return routingContainer;
    }

    public void setRoutingContainer(RoutingContainer routingContainer) {
        this.routingContainer = routingContainer;
    }

    public String getRoutingNetwork() {
        return routingNetwork;
    }

    public void setRoutingNetwork(String routingNetwork) {
        this.routingNetwork = routingNetwork;
    }

    /**
     * Builds the target passed to navigation. For a ski resort with an address it joins town,
     * street, house number and zip code, each followed by a space except the zip code, skipping
     * null parts. Any other type gives "lat,lon" when the object has a geolocation. Otherwise the
     * result is an empty string.
     */
    public String getLocationForNavigation() {
        String navigationloc = "";
        // A ski resort whose address parts are all null yields an empty string and does not fall
        // back to the coordinates.
        if (getType().equals(DetailedTourOrPoiType.skiresort.name()) && address != null) {
            if (address.getTown() != null) {
                navigationloc += address.getTown() + " ";
            }

            if (address.getStreet() != null) {
                navigationloc += address.getStreet() + " ";
            }

            if (address.getHousenumber() != null) {
                navigationloc += address.getHousenumber() + " ";
            }

            if (address.getZipcode() != null) {
                navigationloc += address.getZipcode();
            }

        } else {
            // Example: latitude 47.2 and longitude 11.4 produce "47.2,11.4".
            if (navigationloc.equals("") && hasGeolocation()) {
                navigationloc += getLatitude() + "," + getLongitude();

            }
        }

        return navigationloc;

    }

    /**
     * @return the audio
     */
    public String getAudio() {
        return audio;
    }

    /**
     * @return the video
     */
    public String getVideo() {
        return video;
    }

    /**
     * @param audio
     *            the audio to set
     */
    public void setAudio(String audio) {
        this.audio = audio;
    }

    /**
     * @param video
     *            the video to set
     */
    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * @return the altitude
     */
    public int getAltitude() {
        return altitude;
    }

    /**
     * @param altitude
     *            the altitude to set
     */
    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getCondition() {
        return condition;
    }

    /**
     * Ratings above 6 are treated as no rating and returned as 0, so callers and hasDifficulties
     * see 0 for them.
     */
    public int getTechnique() {
        if (this.technique > 6) {
            return 0;
        }
        return technique;
    }

    /**
     * @return the descent
     */
    public int getDescent() {
        return descent;
    }

    /**
     * @param descent
     *            the descent to set
     */
    public void setDescent(int descent) {
        this.descent = descent;
    }

    /**
     * @return the ascent
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * @param ascent
     *            the ascent to set
     */
    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    /**
     * @return the maxAltitude
     */
    public double getMaxAltitude() {
        return maxAltitude;
    }

    /**
     * @param maxAltitude
     *            the maxAltitude to set
     */
    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    /**
     * @return the minAltitude
     */
    public double getMinAltitude() {
        return minAltitude;
    }

    /**
     * @param minAltitude
     *            the minAltitude to set
     */
    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    /**
     * @return the qualityOfExperience
     */
    public int getQualityOfExperience() {
        return qualityOfExperience;
    }

    /**
     * @return the landscape
     */
    public int getLandscape() {
        return landscape;
    }

    public String getShortText() {
        return shortText;
    }

    /**
     * @return the startingPoint
     */
    public String getStartingPoint() {
        return startingPointDescr;
    }

    /**
     * @return the destination
     */
    public String getDestination() {
        return destination;
    }

    /**
     * @return the directions
     */
    public String getDirections() {
        return directions;
    }

    /**
     * Uses the mountain hut's text when a hut with a non-null value is attached, and only then
     * falls back to this object's own field; getParking and getPublicTransit follow the same rule.
     */
    public String getGettingThere() {
        if (getMountainHut() != null && getMountainHut().getGettingThere() != null) {
            return getMountainHut().getGettingThere();
        } else {
            return gettingThere;
        }
    }

    public String getParking() {
        if (getMountainHut() != null && getMountainHut().getParking() != null) {
            return getMountainHut().getParking();
        } else {
            return parking;
        }
    }

    public String getPublicTransit() {
        if (getMountainHut() != null && getMountainHut().getPublicTransit() != null) {
            return getMountainHut().getPublicTransit();
        } else {
            return publicTransit;
        }
    }

    /**
     * @return the tip
     */
    public String getTip() {
        return tip;
    }

    /**
     * @return the equipment
     */
    public String getEquipment() {
        return equipment;
    }

    /**
     * @return the safetyGuidelines
     */
    public String getSafetyGuidelines() {
        return safetyGuidelines;
    }

    /**
     * @return the additionalInformation
     */
    public String getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * True only for a non-null geometry containing a comma, so an empty or single-value string
     * counts as no geometry.
     */
    public boolean hasGeometry() {
        if (geometry != null && geometry.contains(",")) {
            return true;
        }

        return false;
    }

    public String getGeometry() {
        return geometry;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    /**
     * @return the homepage
     */
    public String getHomepage() {
        return homepage;
    }

    /**
     * @return the businessHours
     */
    public String getBusinessHours() {
        return businessHours;
    }

    /**
     * @return the fee
     */
    public String getFees() {
        return fee;
    }

    public void setMountaineering(Mountaineering mountaineering) {
        this.mountaineering = mountaineering;
    }

    /**
     * Requires both a mountaineering object and that it reports values, so an empty object counts
     * as absent.
     */
    public boolean hasMountaineering() {
        if (mountaineering != null && mountaineering.hasValues()) {
            return true;
        }

        return false;
    }

    public Mountaineering getMountaineering() {
        return mountaineering;
    }

    /**
     * @param offer
     *            the offer to set
     */
    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    /**
     * @return the offer
     */
    public Offer getOffer() {
        return offer;
    }

    /**
     * Relies on getProperties, which returns null when no Properties container was set.
     */
    public boolean hasProperties() {
        if (getProperties() != null && getProperties().size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * @return the properties
     */
    public ArrayList<Property> getProperties() {
        // Unwraps the list held by the Properties container; the list itself is returned, not a
        // copy made here.
        if (properties != null) {
            return properties.getProperty();
        }

        return null;
    }

    /**
     * @return the pois
     */
    public Pois getPois() {
        return pois;
    }

    /**
     * @return the images
     */
    public Images getImages() {
        return images;
    }

    /**
     * @return the elevationProfile
     */
    public ElevationProfile getElevationProfile() {
        return elevationProfile;
    }

    /**
     * True when meta exists and has either an author or a source.
     */
    public boolean hasAuthorData() {
        return (getMeta() != null && (getMeta().getAuthor() != null || getMeta().getSource() != null));
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * @return the authorId
     */
    public int getAuthorId() {
        // Returns 0 when no meta is set.
        return (meta != null ? meta.getAuthorId() : 0);
    }

    /**
     * @return the address
     */
    public Address getAddress() {
        return address;
    }

    /**
     * @param condition
     *            the condition to set
     */
    public void setCondition(int condition) {
        this.condition = condition;
    }

    /**
     * @param technique
     *            the technique to set
     */
    public void setTechnique(int technique) {
        this.technique = technique;
    }

    /**
     * @param qualityOfExperience
     *            the qualityOfExperience to set
     */
    public void setQualityOfExperience(int qualityOfExperience) {
        this.qualityOfExperience = qualityOfExperience;
    }

    /**
     * @param landscape
     *            the landscape to set
     */
    public void setLandscape(int landscape) {
        this.landscape = landscape;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    /**
     * @param startingPoint
     *            the startingPoint to set
     */
    public void setStartingPoint(String startingPoint) {
        this.startingPointDescr = startingPoint;
    }

    /**
     * @param destination
     *            the destination to set
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * @param directions
     *            the directions to set
     */
    public void setDirections(String directions) {
        this.directions = directions;
    }

    /**
     * @param gettingThere
     *            the gettingThere to set
     */
    public void setGettingThere(String gettingThere) {
        this.gettingThere = gettingThere;
    }

    /**
     * @param parking
     *            the parking to set
     */
    public void setParking(String parking) {
        this.parking = parking;
    }

    /**
     * @param publicTransit
     *            the publicTransit to set
     */
    public void setPublicTransit(String publicTransit) {
        this.publicTransit = publicTransit;
    }

    /**
     * @param tip
     *            the tip to set
     */
    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * @param equipment
     *            the equipment to set
     */
    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    /**
     * @param safetyGuidelines
     *            the safetyGuidelines to set
     */
    public void setSafetyGuidelines(String safetyGuidelines) {
        this.safetyGuidelines = safetyGuidelines;
    }

    /**
     * @param additionalInformation
     *            the additionalInformation to set
     */
    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * @param geometry
     *            the geometry to set
     */
    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @param fax
     *            the fax to set
     */
    public void setFax(String fax) {
        this.fax = fax;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @param homepage
     *            the homepage to set
     */
    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    /**
     * @param businessHours
     *            the businessHours to set
     */
    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    /**
     * @param fee
     *            the fee to set
     */
    public void setFees(String fee) {
        this.fee = fee;
    }

    /**
     * @param properties
     *            the properties to set
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * @param pois
     *            the pois to set
     */
    public void setPois(Pois pois) {
        this.pois = pois;
    }

    /**
     * @param images
     *            the images to set
     */
    public void setImages(Images images) {
        this.images = images;
    }

    /**
     * @param elevationProfile
     *            the elevationProfile to set
     */
    public void setElevationProfile(ElevationProfile elevationProfile) {
        this.elevationProfile = elevationProfile;
    }

    /**
     * @param meta
     *            the meta to set
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    public long getExtractionTime() {
        return extractionTime;
    }

    public void setExtractionTime(long extractionTime) {
        this.extractionTime = extractionTime;
    }

    /**
     * True when the meta author name or the meta source name matches one of two fixed spellings;
     * false when meta is null.
     */
    public boolean isADACExclusiveTour() {
        if (this.meta != null) {
            String authorName = this.meta.getAuthor();
            String sourceName = null;
            Source source = this.meta.getSource();
            if (source != null) {
                sourceName = source.getName();
            }

            // The comparisons are exact and case-sensitive, so other spellings or surrounding
            // spaces do not match.
            if ((authorName != null && (authorName.equals("adac-bike-touren") || authorName.equals("ADAC Bike-Touren")))
                    || (sourceName != null && (sourceName.equals("adac-bike-touren") || sourceName.equals("ADAC Bike-Touren")))) {
                return true;
            }
        }

        return false;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Returns an ARGB color for drawing the route line. Only strings of 7 or 9 characters are
     * parsed; anything else, or a parse failure, gives a fallback red with alpha 200.
     */
    public int getPolylineColor() {
        int plColor = -1;
        // A 7-character value like "#26c50d" has no alpha; a 9-character value already carries
        // one.
        if (this.strokeColor != null && (this.strokeColor.length() == 7 || this.strokeColor.length() == 9)) {

            if (this.strokeColor.length() == 7) {
                // Inserts "c8" after the "#", giving alpha 0xc8 = 200, the same alpha as the
                // fallback. Example: "#26c50d" becomes "#c826c50d". The field keeps the new
                // 9-character value, so later calls skip this step.
                this.strokeColor = this.strokeColor.replace("#", "#c8");
            }
            try {
                // Color.parseColor throws IllegalArgumentException for text it cannot read, which
                // the catch turns into the fallback color.
                plColor = Color.parseColor(this.strokeColor);
            } catch (Exception e) {
                e.printStackTrace();
                plColor = Color.argb(200, 255, 50, 50);
            }

        } else {
            plColor = Color.argb(200, 255, 50, 50);
        }
        return plColor;
    }

    /**
     * Picks the long text, else the short text, else the title. It keeps the first 200 characters,
     * renders them as HTML to plain text, and appends "..." when the source was longer.
     */
    public String getShareableDescription() {
        String description = getLongText();
        if (description == null) {
            description = getShortText();
        }
        if (description == null) {
            description = getTitle();
        }

        // Example: a 250-character description keeps characters 0 to 199; a 120-character one is
        // used whole with no ellipsis.
        int max = (description.length() > 200 ? 200 : description.length());
        // The cut happens before HTML parsing, so a tag split at the 200th character is handled by
        // Html.fromHtml as it stands.
        String shareable = new SpannableString(Html.fromHtml(description.substring(0, max))).toString();
        if (description.length() > 200) {
            shareable = shareable + "...";
        }

        return shareable;
    }

    /**
     * Builds a "tel:" link from the phone field, or returns null when there is no phone.
     */
    public String getPhoneHref() {
        String href;

        if (getPhone() != null) {
            StringBuffer phoneLink = new StringBuffer("");
            String phone = getPhone();

            // Example: "+43 (0)5242-123" gives "004305242123". Each '+' becomes "00", digits are
            // kept and every other character is dropped.
            for (int c = 0; c < phone.length(); c++) {
                if (phone.charAt(c) == '+') {
                    phoneLink.append("00");
                }

                if (Character.isDigit(phone.charAt(c))) {
                    phoneLink.append(phone.charAt(c));
                }
            }

            href = "tel:" + phoneLink.toString();
        } else {
            href = null;
        }

        return href;
    }

    /**
     * @return the tourRecommendations
     */
    public ArrayList<TourOrPoi> getTourRecommendations() {
        return tourRecommendations;
    }

    /**
     * @param tourRecommendations
     *            the tourRecommendations to set
     */
    public void setTourRecommendations(ArrayList<TourOrPoi> tourRecommendations) {
        this.tourRecommendations = tourRecommendations;
    }

    public boolean hasConditions() {
        return (this.conditions != null && this.conditions.size() > 0);
    }

    /**
     * @return the conditions
     */
    public ArrayList<TourOrPoi> getConditions() {
        return conditions;
    }

    /**
     * @param conditions
     *            the conditions to set
     */
    public void setConditions(ArrayList<TourOrPoi> conditions) {
        this.conditions = conditions;
    }

    /**
     * @param relatedObjects
     *            the relatedObjects to set
     */
    public void setRelatedObjects(ArrayList<TourOrPoi> relatedObjects) {
        this.relatedObjects = relatedObjects;
    }

    /**
     * @return the relatedObjects
     */
    public ArrayList<TourOrPoi> getRelatedObjects() {
        return relatedObjects;
    }

    /**
     * @return the season
     */
    public Season getSeason() {
        return season;
    }

    /**
     * @param season
     *            the season to set
     */
    public void setSeason(Season season) {
        this.season = season;
    }

    /**
     * Difficulties are shown only when the list is non-empty and either there is no valid
     * technique rating or there is more than one entry. Example: technique 3 with a single
     * difficulty gives false.
     */
    public boolean hasDifficulties() {
        return (this.difficulties != null && this.difficulties.size() > 0 && (getTechnique() <= 0 || this.difficulties.size() > 1));
    }

    /**
     * @return the difficulties
     */
    public ArrayList<Difficulty> getDifficulties() {
        return difficulties;
    }

    /**
     * A null container leaves the current list unchanged rather than clearing it.
     */
    public void setDifficulties(Difficulties difficulties) {
        if (difficulties != null) {
            this.difficulties = difficulties.getDifficulties();
        }
    }

    public boolean hasComments() {
        return (this.comments != null && this.comments.size() > 0);
    }

    /**
     * @return the comments
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    /**
     * As with setDifficulties, a null container keeps any previously stored comments.
     */
    public void setComments(Comments comments) {
        if (comments != null) {
            this.comments = comments.getComments();
        }
    }

    /**
     * Returns the rounded distance from LocationManagement.CURRENT_LOCATION to this object. A null
     * location is passed when the object has no geolocation.
     */
    public String getDistanceString() {
        Location myLocation = null;
        if (this.hasGeolocation()) {
            // The provider name given to Location is only a label; just latitude and longitude are
            // set.
            myLocation = new Location("POI");
            double lattitude = this.getLatitude();
            double longitude = this.getLongitude();

            myLocation.setLatitude(lattitude);
            myLocation.setLongitude(longitude);
        }
        String distString = UnitUtils.getRoundedDistanceString(LocationManagement.CURRENT_LOCATION, myLocation);

        // The result is HTML text: an offline-saved note is added after a <br> line break.
        if (this.isSavedOffline()) {
            String saved = MyApplication.getAppContext().getString(R.string.Offline_gespeichert);
            distString = distString.concat("<br>" + saved);
        }

        return distString;
    }

    /**
     * Returns {street, housenumber, zipcode, town} in that fixed order. Every null becomes an
     * empty string, and all four are empty when there is no address.
     */
    public String[] getAddressStringArray() {
        String street = "", housenumber = "", zipcode = "", town = "";
        Address address = getAddress();
        if (address != null) {
            street = address.getStreet();
            if (street == null) {
                street = "";
            }
            // A house number without a street is dropped, so the house number is only filled when
            // the street is non-empty.
            if (street.equals("")) {
                housenumber = "";
            } else {
                housenumber = address.getHousenumber();
                if (housenumber == null) {
                    housenumber = "";
                }
            }

            zipcode = address.getZipcode();
            if (zipcode == null) {
                zipcode = "";
            }
            town = address.getTown();
            if (town == null) {
                town = "";
            }
        }

        // Callers index this array by position, so the order must stay the same.
        return new String[] { street, housenumber, zipcode, town };
    }

    /**
     * Returns {phone display text, phone digits for a link, fax display text}. Missing parts, or a
     * value of just "/", become empty strings. The phone text gets an 8-character icon entity plus
     * a space in front.
     */
    public String[] getPhoneStringArray() {
        String phone, fax, phoneHref;

        StringBuffer phoneLink = new StringBuffer("");
        phone = getPhone();
        // The digits are built as in getPhoneHref, but without the "tel:" scheme.
        if (phone != null && !phone.equals("/")) {

            for (int c = 0; c < phone.length(); c++) {
                if (phone.charAt(c) == '+') {
                    phoneLink.append("00");
                }

                if (Character.isDigit(phone.charAt(c))) {
                    phoneLink.append(phone.charAt(c));
                }
            }
            phoneHref = phoneLink.toString();
            // UTF8 value for "phone" icon
            phone = "&#x260E ".concat(phone);

        } else {
            phone = "";
            phoneHref = "";
        }

        fax = getFax();
        // A fax starting with "/" only holds the local number. The area prefix is taken from the
        // phone number: the text after the 8-character icon prefix, up to the phone's first "/".
        if (fax != null && !fax.equals("/")) {
            if (phone != null && fax.startsWith("/") && phone.contains("/")) {
                // String cutting to get the local prefix
                String prefix = phone.substring(8, (phone.indexOf('/')));
                // Example: phone "05242 / 123" is shown as the icon plus that text, so the prefix
                // is "05242 ". Fax "/456" becomes "05242 /456" and then "Fax: 05242 /456".
                fax = prefix + fax;
            }
            fax = "Fax: " + fax;
        } else {
            fax = "";
        }

        return new String[] { phone, phoneHref, fax };
    }

    public String getHomepageString() {
        String url = getHomepage();

        if (url != null) {
            // The check uses contains, not startsWith, so a scheme appearing anywhere in the text
            // also counts.
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "http://".concat(url);
            }
        } else {
            url = "";
        }
        return url;
    }
}
