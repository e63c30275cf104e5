/*
 * Describes a mountain hut: classification, key and winter-room flags, accommodation and seminar
 * suitability, bed counts by room type, currency, access descriptions, linked access and transit
 * tours, landlord, properties and a per-month opening list. Nearly all members are getters. Only
 * the two tour lists have setters, and hasOpenMonths is the one derived value.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class MountainHut {

    private String classificationLabel;

    private boolean isHutNeedsKey;

    private boolean hasWinterRoom;
    
    private boolean isWinterRoomNeedsKey;

    private boolean isWithAccommodation;

    private boolean isOfficialAvMountainHut;

    private boolean isSeminarSuitable;

	private String winterRoomDesc;

	private String currency;

	private int bedCountCommunalBunks;

	private int bedCountWinterroom;

	private int bedCountRooms;

	private String gettingThere;

	private String parking;

	private String publicTransit;

	private ArrayList<TourOrPoi> transitTours;

	private ArrayList<TourOrPoi> accessTours;

	/**
	 * Holds one entry per month. hasOpenMonths reads the value "c", in any case, as a closed
	 * month.
	 */
	private ArrayList<String> openMonths;

	private int bedCount;

	private int startCategory;

    private String landlordName;
    private Properties properties;

    private boolean isWinterRoomHeated;

    public String getLandlordName() {
        return landlordName;
    }

    public String getClassificationLabel() {
        return classificationLabel;
    }

    /**
     * Some boolean getters drop the is-prefix of their field (hutNeedsKey, winterRoomNeedsKey) and
     * others keep it, so search by field name when renaming.
     */
    public boolean hutNeedsKey() {
        return isHutNeedsKey;
    }

    public boolean hasWinterRoom() {
        return hasWinterRoom;
    }

    public boolean winterRoomNeedsKey() {
        return isWinterRoomNeedsKey;
    }

    public boolean isWinterRoomHeated() {
        return isWinterRoomHeated;
    }

    public boolean isSeminarSuitable() {
        return isSeminarSuitable;
    }

    public boolean isOfficialAvMountainHut() {
        return isOfficialAvMountainHut;
    }

    public boolean isWithAccommodation() {
        return isWithAccommodation;
    }

	public String getWinterRoomDesc() {
		return winterRoomDesc;
	}

	public String getCurrency() {
		return currency;
	}

	public int getBedCountCommunalBunks() {
		return bedCountCommunalBunks;
	}

	public int getBedCountWinterroom() {
		return bedCountWinterroom;
	}

	public int getBedCountRooms() {
		return bedCountRooms;
	}

	public String getGettingThere() {
		return gettingThere;
	}

	public String getParking() {
		return parking;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public int getBedCount() {
		return bedCount;
	}

	public int getStartCategory() {
		return startCategory;
	}

    public Properties getProperties() {
        return properties;
    }

	public ArrayList<TourOrPoi> getTransitTours() {
		return transitTours;
	}

	public void setTransitTours(ArrayList<TourOrPoi> transitTours) {
		this.transitTours = transitTours;
	}

	public ArrayList<TourOrPoi> getAccessTours() {
		return accessTours;
	}

	public void setAccessTours(ArrayList<TourOrPoi> accessTours) {
		this.accessTours = accessTours;
	}

	/**
	 * Returns true only when the list has exactly 12 entries and at least one of them is non-null
	 * and not "c" in either case. A null list, a list of any other length, or 12 entries that are
	 * all null or "c" give false. Example: 11 entries of "o" give false, while 12 entries with one
	 * "o" and eleven "c" give true.
	 */
	public boolean hasOpenMonths() {
		boolean result = false;
		if(openMonths != null && openMonths.size() == 12) {
			for(int i = 0; i < openMonths.size(); i++) {
				String month = openMonths.get(i);
				if(month != null && !month.equalsIgnoreCase("c")) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	public ArrayList<String> getOpenMonths() {
		return openMonths;
	}
}
