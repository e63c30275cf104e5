/*
 * Holds one feed entry's values, which are set once through the constructor and afterwards only
 * read through getters.
 */
package de.mirorix.objects;

import java.util.Date;

/**
 * One entry of an RSS feed: title, link, publication date, description and enclosure image URL.
 */
public class FeedItem {

	private String title;
	private String link;
	/**
	 * The Date is stored and returned without a copy, so a caller that changes it also changes
	 * this item.
	 */
	private Date date;
	private String description;
	private String imageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl) {
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public Date getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
