/*
 * Holds the full detail record of a tour, offer or other object read from a web source, and
 * converts it into a DetailedTourOrPoi through transform. The accessors here only store and return
 * fields, and several fields have no setter at all, so transform reads them directly. Transform
 * copies the shared values first, then branches on the frontend type. A tour gets coordinates from
 * its starting point, altitudes, ratings, texts and a Mountaineering block. Every other type gets
 * coordinates parsed from the geometry string and contact data, plus an Offer block for the offer
 * type only. Metadata, category, image, regions and media are then copied wherever present.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Extends WebTourOrPoi, whose inherited getters (getId, getTitle, getGeometry, getMeta, getRating
 * and others) supply the shared values that transform copies.
 */
public class DetailedWebTourOrPoi extends WebTourOrPoi {
  
  /**
   * From shortText through additionalInformation, the texts reach the result only in the tour
   * branch of transform.
   */
  private String shortText;
  private String directions;
  private String gettingThere;
  private String parking;
  private String publicTransit;
  private String tip;
  private String equipment;
  private String safetyGuidelines;
  private String additionalInformation;
  /**
   * Phone through fee are copied only for non-tour types.
   */
  private String phone;
  private String fax;
  private String email;
  private String homepage;
  private String businessHours;
  private String fee;
  /**
   * Properties, pois and elevationProfile reach the result only for tours, while images is set in
   * both branches.
   */
  private Properties properties;
  private Pois pois;
  private Images images;
  private ElevationProfile elevationProfile;
  private Exposition exposition;
  private RiskPotential riskPotential;
  private Address address;
  private Elevation elevation;
  private Media media;
  private LineOptions lineOptions;
  /**
   * Offer fields are read only when the frontend type is the offer name, and are packed into an
   * Offer object.
   */
  private String offerBegin;
  private String offerEnd;
  private String onlineBegin;
  private String onlineEnd;
  private String services;
  private String terms;
  private String destination;
  /**
   * Stays 0 when never filled, and is copied as 0 into the Offer.
   */
  private int duration;
  private String durationText;
  private int offererId;
  private String offererName;
  /**
   * Passed on as the same list reference for non-tour types only.
   */
  private ArrayList<TourOrPoi> tourRecommendations;
  private String bookingUrl;
 
  /**
   * Climbing values feed the Mountaineering object that is built only for tours, and the int
   * durations default to 0.
   */
  private String wallHeight;
  private String joinPointMeter;
  private int joinPointDuration;
  private String climbingLengthMeter;
  private int climbingLengthDuration;
  private String descentMeter;
  private int descentDuration;
  private String ropelength;
  private String firstAscent;
  private String creatorMaintainer;
  private String longExtender;
  
  /**
   * Belay flags default to false; the two MobileSafty fields go to the setters spelled
   * MobileSafety.
   */
  private boolean belayStationDrillingBolt;
  private boolean belayStationNormalBolt;
  private boolean belayStationMobileSaftyAgent;
  private boolean belayStationRedirectionRoping;
  private boolean intermediateBelayDrillingBolt;
  private boolean intermediateBelayNormalBolt;
  private boolean intermediateBelayMobileSaftyAgent;
  private boolean intermediateBelaySporadicBolt;
  /**
   * Only the inner getConditions value is copied, and only when this object is non-null.
   */
  private Conditions currentConditions;
  /**
   * Season, difficulties and comments are copied for every type without a null check.
   */
  private Season season;
  private Difficulties difficulties;
  private Comments comments;
  /**
   * Holds related object ids, each wrapped by transform in a new TourOrPoi that carries only the
   * id.
   */
  private ArrayList<String> relatedOOI;
  /**
   * Descriptive text passed to the result's setStartingPoint, separate from the coordinate object
   * returned by getStartingPoint.
   */
  private String startingPointDescr;
  
  public String getShortText() {
    return shortText;
  }

  public void setShortText(String shortText) {
    this.shortText = shortText;
  }

  public String getDirections() {
    return directions;
  }

  public void setDirections(String directions) {
    this.directions = directions;
  }

  public String getGettingThere() {
    return gettingThere;
  }

  /**
   * Stores the parameter named arrival into gettingThere.
   */
  public void setGettingThere(String arrival) {
    this.gettingThere = arrival;
  }

  public String getParking() {
    return parking;
  }

  public void setParking(String parking) {
    this.parking = parking;
  }

  public String getPublicTransit() {
    return publicTransit;
  }

  public void setPublicTransit(String publicTransit) {
    this.publicTransit = publicTransit;
  }

  public String getTip() {
    return tip;
  }

  public void setTip(String tip) {
    this.tip = tip;
  }

  public String getEquipment() {
    return equipment;
  }

  public void setEquipment(String equipment) {
    this.equipment = equipment;
  }

  public String getSafetyGuidelines() {
    return safetyGuidelines;
  }

  public void setSafetyGuidelines(String safetyGuidelines) {
    this.safetyGuidelines = safetyGuidelines;
  }

  public String getAdditionalInformation() {
    return additionalInformation;
  }

  public void setAdditionalInformation(String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getFax() {
    return fax;
  }

  public void setFax(String fax) {
    this.fax = fax;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getHomepage() {
    return homepage;
  }

  public void setHomepage(String homepage) {
    this.homepage = homepage;
  }

  public String getBusinessHours() {
    return businessHours;
  }

  public void setBusinessHours(String businessHours) {
    this.businessHours = businessHours;
  }

  /**
   * The plural accessor name maps onto the singular fee field.
   */
  public String getFees() {
    return fee;
  }

  public void setFees(String fees) {
    this.fee = fees;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public Pois getPois() {
    return pois;
  }

  public void setPois(Pois pois) {
    this.pois = pois;
  }

  public Images getImages() {
    return images;
  }

  public void setImages(Images images) {
    this.images = images;
  }



  public ElevationProfile getElevationProfile() {
    return elevationProfile;
  }

  public void setElevationProfile(ElevationProfile elevationProfile) {
    this.elevationProfile = elevationProfile;
  }



  public Exposition getExposition() {
    return exposition;
  }

  public void setExposition(Exposition exposition) {
    this.exposition = exposition;
  }



  public RiskPotential getRiskPotential() {
    return riskPotential;
  }

  public void setRiskPotential(RiskPotential riskPotential) {
    this.riskPotential = riskPotential;
  }

  public Address getAddress() {
    return address;
  }

  public void setAddress(Address address) {
    this.address = address;
  }



  public Elevation getElevation() {
    return elevation;
  }

  public void setElevation(Elevation elevation) {
    this.elevation = elevation;
  }



  public Media getMedia() {
    return media;
  }

  public void setMedia(Media media) {
    this.media = media;
  }



  public LineOptions getLineOptions() {
    return lineOptions;
  }

  public void setLineOptions(LineOptions lineOptions) {
    this.lineOptions = lineOptions;
  }
  
  /**
   * Creates a new DetailedTourOrPoi on each call. getFrontendtype must not return null, because
   * the type checks call equals on it and would throw a NullPointerException.
   */
  @Override
    public DetailedTourOrPoi transform() {
    DetailedTourOrPoi transformed = new DetailedTourOrPoi();
    transformed.setId(getId());
    transformed.setTitle(getTitle());
    String frontendtype = getFrontendtype();
    transformed.setType(frontendtype);
    transformed.setDayOfInspection(getDayOfInspection());
    transformed.setRiskDescription(getRiskDescription());
    transformed.setWeatherDescription(getWeatherDescription());
    transformed.setPriceText(getPriceText());
    transformed.setPrice(getPrice());
    transformed.setSeason(season);
    transformed.setDifficulties(difficulties);
    transformed.setComments(comments);
    
    // A null list leaves related objects unset, and an empty list sets an empty one. For example,
    // ids ["a","b"] give two TourOrPoi objects with ids a and b, in that order.
    if(relatedOOI != null) {
      ArrayList<TourOrPoi> objectList = new ArrayList<TourOrPoi>();
      for(int i = 0; i < relatedOOI.size(); i++) {
        TourOrPoi object = new TourOrPoi();
        object.setId(relatedOOI.get(i));
        objectList.add(object);
      }
      transformed.setRelatedObjects(objectList);
    }
    if(currentConditions != null) transformed.setConditions(currentConditions.getConditions());
    transformed.setLongText(getLongText());
    
    // The branch is chosen by comparing the type string with the enum constant's name, so the
    // match is exact and case-sensitive.
    if(frontendtype.equals(DetailedTourOrPoiType.tour.name())) {
      // A missing starting point yields the coordinates 0.0, 0.0 instead of leaving them unset.
      if(getStartingPoint()==null) {
        transformed.setLatitude(0.0);
        transformed.setLongitude(0.0);        
      } else {
        transformed.setLatitude(getStartingPoint().getLat());
        transformed.setLongitude(getStartingPoint().getLon());
      }
      transformed.setLength(getLength());
      Time time = getTime();
      // With no time the result gets 0; otherwise it gets the minute value from getMin.
      if(time == null) {
        transformed.setTime(0);
      } else {
        transformed.setTime(time.getMin());
      }
      
      // Without elevation, ascent, descent and both altitudes are all set to zero.
      if(elevation == null) {
        transformed.setAscent(0);
        transformed.setDescent(0);
        transformed.setMinAltitude(0.0);
        transformed.setMaxAltitude(0.0);
      } else {
        transformed.setAscent(elevation.getAscent());
        transformed.setDescent(elevation.getDescent());
        transformed.setMinAltitude(elevation.getMinAltitude());
        transformed.setMaxAltitude(elevation.getMaxAltitude());        
      }
      
      // With no rating, all seven rating values keep whatever defaults the result has.
      Rating rating = getRating();
      if(rating != null) {
        transformed.setDifficulty(rating.getDifficulty());
        transformed.setCondition(rating.getCondition());
        transformed.setQualityOfExperience(rating.getQualityOfExperience());
        transformed.setTechnique(rating.getTechnique());
        transformed.setLandscape(rating.getLandscape());
        transformed.setCommunityRating(rating.getCommunityRating());
        transformed.setCommunityRatingCount(rating.getCommunityRatingCount());
      }
      
      transformed.setShortText(shortText);
      transformed.setStartingPoint(startingPointDescr);
      transformed.setDestination(destination);
      transformed.setDirections(directions);
      transformed.setGettingThere(gettingThere);
      transformed.setParking(parking);
      transformed.setPublicTransit(publicTransit);
      transformed.setTip(tip);
      transformed.setEquipment(equipment);
      transformed.setSafetyGuidelines(safetyGuidelines);
      transformed.setAdditionalInformation(additionalInformation);
      // For tours the geometry string is passed on unparsed, unlike the other branch, which splits
      // it into coordinates.
      transformed.setGeometry(getGeometry());
      transformed.setProperties(properties);  
      transformed.setPois(pois);
      transformed.setImages(images);
      transformed.setElevationProfile(elevationProfile);
      
      // The Mountaineering object is always built for tours, even when every climbing field is
      // empty or zero.
      Mountaineering mountaineering = new Mountaineering();
      mountaineering.setWallHeight(wallHeight);
      mountaineering.setJoinPointMeter(joinPointMeter);
      mountaineering.setJoinPointDuration(joinPointDuration);
      mountaineering.setClimbingLengthMeter(climbingLengthMeter);
      mountaineering.setClimbingLengthDuration(climbingLengthDuration);
      mountaineering.setDescentMeter(descentMeter);
      mountaineering.setDescentDuration(descentDuration);
      // The day of inspection goes both onto the result and into the mountaineering block.
      mountaineering.setDayOfInspection(getDayOfInspection());
      mountaineering.setFirstAscent(firstAscent);
      mountaineering.setCreatorMaintainer(creatorMaintainer);
      mountaineering.setRopelength(ropelength);
      mountaineering.setLongExtender(longExtender);
      
      mountaineering.setBelayStationDrillingBolt(belayStationDrillingBolt);
      mountaineering.setBelayStationMobileSafetyAgent(belayStationMobileSaftyAgent);
      mountaineering.setBelayStationNormalBolt(belayStationNormalBolt);
      mountaineering.setBelayStationRedirectionRoping(belayStationRedirectionRoping);
      mountaineering.setIntermediateBelayDrillingBolt(intermediateBelayDrillingBolt);
      mountaineering.setIntermediateBelayMobileSafetyAgent(intermediateBelayMobileSaftyAgent);
      mountaineering.setIntermediateBelayNormalBolt(intermediateBelayNormalBolt);
      mountaineering.setIntermediateBelaySporadicBolt(intermediateBelaySporadicBolt);
      
      // Exposition and risk potential go only into the mountaineering block, not onto the result
      // itself.
      mountaineering.setExposition(exposition);
      mountaineering.setRiskPotential(riskPotential);
      
      transformed.setMountaineering(mountaineering);
      // The stroke color is set only when line options exist.
      if(lineOptions != null) transformed.setStrokeColor(lineOptions.getStrokeColor());
    } else {
      // The offer block is added only for the offer type. Every step after it applies to all
      // non-tour types, offers included.
      if(frontendtype.equals(DetailedTourOrPoiType.offer.name())) {
        Offer offer = new Offer();
        offer.setOfferBegin(offerBegin);
        offer.setOfferEnd(offerEnd);
        offer.setOnlineBegin(onlineBegin);
        offer.setOnlineEnd(onlineEnd);
        offer.setBookingUrl(bookingUrl);
        offer.setServices(services);
        offer.setTerms(terms);
        // The inherited price text is copied into the offer as well as onto the result.
        offer.setPriceText(getPriceText());
        offer.setDuration(duration);
        offer.setDurationText(durationText);
        offer.setOffererId(offererId);
        offer.setOffererName(offererName);
        offer.setBookingUrl(bookingUrl);
        
        transformed.setOffer(offer);
      }
      // Skiresort, mountain hut and tour recommendations are copied only here, for non-tour types.
      transformed.setSkiresort(getSkiresort());
      transformed.setMountainHut(getMountainHut());
      transformed.setTourRecommendations(tourRecommendations);
      String geometry = getGeometry();
      if(geometry == null) {
        transformed.setLatitude(0.0);
        transformed.setLongitude(0.0);
      } else {
        // geometry is "longitude,latitude"
        String[] parts = geometry.split(",");
        // For example, "11.5,47.2" gives longitude 11.5 and latitude 47.2. Text without a comma
        // gives 0.0 for both, parts beyond the second are ignored, and a non-numeric part makes
        // Double.valueOf throw a NumberFormatException.
        double longitude = parts.length > 1 ? Double.valueOf(parts[0]) : 0.0;
        double latitude = parts.length > 1 ? Double.valueOf(parts[1]) : 0.0;
        transformed.setLatitude(latitude);
        transformed.setLongitude(longitude);
      }
      transformed.setPhone(phone);
      transformed.setFax(fax);
      transformed.setEmail(email);
      transformed.setHomepage(homepage);
      transformed.setBusinessHours(businessHours);
      transformed.setFees(fee);      
      transformed.setAddress(address);
      // Images are set here as well, so every type carries them.
      transformed.setImages(images);
    }
    
    // The workflow state, favicon id and source id are each set only when their parent object and
    // value are present; otherwise the result keeps its defaults.
    if(getMeta()!=null) {
      transformed.setMeta(getMeta());
      transformed.setWorkflowState(getMeta().getWorkflowState());
      Source source = getMeta().getSource();
      if(source != null) {
        Favicon logo = source.getFavicon();
        if(logo != null) {
          if(logo.getId() != null) transformed.setFavicon(logo.getId());
        }
        if(source.getId() != null) transformed.setSourceId(source.getId());
      }
    }
    // The top flag is copied only when labels exist.
    if(getLabels() != null) transformed.setTop(getLabels().isTop());
    
    // The icon name is derived from the category's icon map URL by the inherited extractIconName.
    Category category = getCategory();
    if(category!=null) {
      transformed.setCategoryid(category.getId());
      transformed.setIconName(extractIconName(category.getIconMapUrl()));
    }
    
    PrimaryImage primaryImage = getPrimaryImage();
    if(primaryImage!=null) {
      transformed.setImageid(primaryImage.getId());
    }
    
    // Collects the ids of the child regions and skips null ids. A null child list gives an empty
    // id list, while a null wrapper leaves regions unset.
    Region regions = getRegions();
    if(regions != null) {
      ArrayList<Region> region = regions.getRegion();
      ArrayList<String> regionIds = new ArrayList<String>();
      if(region != null) {
        for(Region r : region) {
          String id = r.getId();
          if(id != null) regionIds.add(r.getId());
        }
      }
      transformed.setRegions(regionIds);
    }
    
    if(media != null) {
      ArrayList<Media.MediaElement> audio = media.getAudio();
      if(audio != null && !audio.isEmpty()) {
        // Only the first audio element is used; an empty list is skipped.
        Media.MediaElement audioElement = audio.get(0);
        if(audioElement != null) {
          transformed.setAudio(audioElement.getUrl());
        }
      }
      ArrayList<Media.MediaElement> video = media.getVideo();
      if(video != null && !video.isEmpty()) {
        // Only the first video element is used; an empty list is skipped.
        Media.MediaElement videoElement = media.getVideo().get(0);
        if(videoElement != null) {
          transformed.setVideo(videoElement.getUrl());
        }
      }
    }
    // Stamped last, with the wall-clock milliseconds at the moment of conversion.
    transformed.setExtractionTime(System.currentTimeMillis());
    return transformed;
  }
  
}
