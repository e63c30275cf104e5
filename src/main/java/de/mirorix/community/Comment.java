/*
 * Holds one user comment (date, star count, description, related object id, category id and
 * images) and moves it between components through a Parcel. The private Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, and CREATOR uses that constructor to
 * rebuild instances. hasContent is the rule for whether a comment is worth sending: it needs a
 * related object plus at least one of a description, stars or images.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.bundles.ImageWithTitle;

import java.util.ArrayList;

/**
 * Class representing a comment. 
 */
public class Comment implements Parcelable {
	
	/**
	 * Rebuilds comments through the private Parcel constructor; newArray only allocates a typed
	 * array of the given size.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
	
	private long 	date;
	private int 	numberOfStars;
	private String 	description;
	private String 	relatedObjectId;
	private String  categoryId;
	private ArrayList<ImageWithTitle> images;
	
	/**
	 * Defaults of zero and empty strings make every has-check return false, so a fresh comment has
	 * no content.
	 */
	public Comment() {
		date = 0;
		numberOfStars = 0;
		description = "";
		relatedObjectId = "";
		categoryId = "";
		images = new ArrayList<ImageWithTitle>();				
	}
		
	/**
	 * Must read in the same order writeToParcel writes, or every later value is read from the
	 * wrong slot; the image list is created first because readList fills an existing list.
	 */
	private Comment(Parcel in) {
		date = in.readLong();
		numberOfStars = in.readInt();
		description = in.readString();
		relatedObjectId = in.readString();
		categoryId = in.readString();		
		
		images = new ArrayList<ImageWithTitle>();
		in.readList(images, getClass().getClassLoader());
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date);
		dest.writeInt(numberOfStars);
		dest.writeString(description);
		dest.writeString(relatedObjectId);
		dest.writeString(categoryId);
		dest.writeList(images);		
	}	
	
	/**
	 * Example: related object "42" with empty description, 0 stars and no images gives false;
	 * setting 3 stars makes it true.
	 */
	public boolean hasContent() {
		return hasRelatedObject() && (hasDescription() || hasNumberOfStars() || hasImages());
	}
	
	public boolean hasDate() {
		// A zero or negative timestamp counts as no date.
		return date > 0;
	}
	
	public long getDate() {
		return date;
	}	
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public boolean hasNumberOfStars() {
		return numberOfStars > 0;
	}
	
	public int getNumberOfStars() {
		return numberOfStars;
	}	
	
	public void setNumberOfStars(int numberOfStars) {
		this.numberOfStars = numberOfStars;
	}
	
	public boolean hasDescription() {
		return description != null && !description.equals("");
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// Trimming means a description of only spaces becomes "" and hasDescription reports false.
		this.description = description != null ? description.trim() : null;
	}	
	
	public boolean hasCategory() {
		return categoryId != null && !categoryId.equals("");
	} 
	
	public String getCategoryId() {
		return categoryId;
	}	
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public boolean hasRelatedObject() {
		return relatedObjectId != null && !relatedObjectId.equals("");
	}
	
	public String getRelatedObjectId() {
		return relatedObjectId;
	}		
	
	public void setRelatedObjectId(String relatedObjectId) {
	    this.relatedObjectId = relatedObjectId;
	}
	
	public boolean hasImages() {
		return getImageCount() > 0;
	}	
	
	public int getImageCount() {		
		// A null list counts as zero images.
		return images != null ? images.size() : 0;
	}
	
	public ImageWithTitle getImage(int index) {
		return images.get(index);
	}
	
	public ArrayList<ImageWithTitle> getImages() {
		return images;
	}
	
	public void setImages(ArrayList<ImageWithTitle> images) {
		this.images = images;
	}
}
