/*
 * Models a bookable offer with terms, services, price and duration texts, an offerer id and name,
 * and a booking URL gated by two date windows. The has-methods decide whether a field is worth
 * showing. showBookingLink decides from the current time whether the URL may be offered.
 */
package de.mirorix.objects;

import de.mirorix.utils.DateParser;

public class Offer {
	
	private String terms;
	private String services;
	private String bookingUrl;
	private int duration;
	private String durationText;
	private String priceText;
	private int offererId;
	private String offererName;
	private String offerBegin;
	private String offerEnd;
	private String onlineBegin;
	private String onlineEnd;

	public void setTerms(String value) {
		terms = value;
	}
	
	/**
	 * This check, like hasServices and hasPriceText, trims first, so whitespace-only text counts
	 * as absent.
	 */
	public boolean hasTerms() {
		return terms != null && !terms.trim().equals("");
	}
	
	public String getTerms() {
		return terms;
	}
	
	public void setServices(String value) {
		services = value;
	}
	
	public boolean hasServices() {
		return services != null && !services.trim().equals("");
	}
	
	public String getServices() {
		return services;
	}
	
	public void setOfferBegin(String value) {
		offerBegin = value;
	}
	
	public void setOfferEnd(String value) {
		offerEnd = value;
	}
	
	public void setOnlineBegin(String value) {
		onlineBegin = value;
	}
	
	public void setOnlineEnd(String value) {
		onlineEnd = value;
	}
	
	public void setBookingUrl(String value) {
		bookingUrl = value;
	}
	
	public String getBookingUrl() {
		return bookingUrl;
	}
	
	public void setPriceText(String value) {
		priceText = value;
	}
	
	public boolean hasPriceText() {
		return priceText != null && !priceText.trim().equals("");
	}
	
	public String getPriceText() {
		return priceText;
	}
	
	public void setDuration(int value) {
		duration = value;
	}

	public boolean hasDuration() {
		return duration > 0;
	}

	public void setDurationText(String value) {
		durationText = value;
	}
	
	public String getDurationText() {
		return durationText;
	}
	
	public void setOffererId(int value) {
		offererId = value;
	}
	
	public boolean hasOfferer() {
		return offererId > 0;
	}
	
	public int getOffererId() {
		return offererId;
	}
	
	public void setOffererName(String value) {
		offererName = value;
	}
	
	public String getOffererName() {
		return offererName;
	}

	/**
	 * Requires a non-blank URL and a current time inside both the offer window and the online
	 * window. Each bound is inclusive and a null bound is open, so with all four bounds null only
	 * the URL matters. DateParser parses the bounds again on every call. Example: an offerEnd in
	 * the past makes the result false even while the online window is open.
	 */
	public boolean showBookingLink() {
		boolean result = false;
		if(bookingUrl != null && !bookingUrl.trim().equals("")) {
			long currentTime = System.currentTimeMillis();
			if((offerBegin == null || currentTime >= DateParser.getDateFromString(offerBegin)) && (offerEnd == null || currentTime <= DateParser.getDateFromString(offerEnd))
					&& (onlineBegin == null || currentTime >= DateParser.getDateFromString(onlineBegin)) && (onlineEnd == null || currentTime <= DateParser.getDateFromString(onlineEnd))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the URL without any window check, so call showBookingLink first when the dates must
	 * apply.
	 */
	public String getBookingLink() {
		return bookingUrl;
	}
}
