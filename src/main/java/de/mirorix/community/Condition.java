/*
 * Holds one condition report (title, map location, texts, related object id, date with its display
 * label, and titled images) and carries it between screens as a Parcelable. The no-arg constructor
 * sets every string field to empty text and gives an empty image list; the location stays null.
 * The has* checks treat null and empty alike, so callers can test a field before reading it. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two must
 * always change together.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.bundles.MapLocation;

import java.util.ArrayList;

public class Condition implements Parcelable
{
	/**
	 * Android uses this to rebuild instances from a Parcel; it hands the Parcel to the private
	 * constructor.
	 */
	public static final Parcelable.Creator<Condition> CREATOR = new Parcelable.Creator<Condition>()
	{
		@Override
		public Condition createFromParcel(Parcel in)
		{
			return new Condition(in);
		}

		@Override
		public Condition[] newArray(int size)
		{
			return new Condition[size];
		}
	};

	private String title;
	private MapLocation location;
	private String longText;
	private String riskDescription;
	private String weatherDescription;
	private String relatedObjectId;
	private long date;
	private String friendlyDateName;
	private ArrayList<ImageWithTitle> images;

	public Condition()
	{
		title = "";
		longText = "";
		riskDescription = "";
		weatherDescription = "";
		relatedObjectId = "";
		date = 0;
		friendlyDateName = "";
		images = new ArrayList<ImageWithTitle>();
	}

	/**
	 * Reads must follow writeToParcel field for field; one out of order shifts every later read.
	 * The image list is created first because readList appends into an existing list.
	 */
	private Condition(Parcel in)
	{
		title = in.readString();
		location = in.readParcelable(getClass().getClassLoader());
		longText = in.readString();
		riskDescription = in.readString();
		weatherDescription = in.readString();
		relatedObjectId = in.readString();
		date = in.readLong();
		friendlyDateName = in.readString();
		images = new ArrayList<ImageWithTitle>();
		in.readList(images, getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		// The location may still be null here; writeParcelable records a null marker, and
		// readParcelable gives null back.
		dest.writeParcelable(location, 0);
		dest.writeString(longText);
		dest.writeString(riskDescription);
		dest.writeString(weatherDescription);
		dest.writeString(relatedObjectId);
		dest.writeLong(date);
		dest.writeString(friendlyDateName);
		dest.writeList(images);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public boolean hasTitle()
	{
		return title != null && !title.equals("");
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		// Trimming means a title of only spaces becomes empty, so hasTitle reports false and the
		// backend refuses to send the report.
		this.title = title != null ? title.trim() : null;
	}

	public boolean hasLocation()
	{
		return location != null && location.isValid();
	}

	public MapLocation getLocation()
	{
		return location;
	}

	public void setLocation(MapLocation location)
	{
		this.location = location;
	}

	public boolean hasLongText()
	{
		return longText != null && !longText.equals("");
	}

	public String getLongText()
	{
		return longText;
	}

	public void setLongText(String longText)
	{
		this.longText = longText;
	}

	public boolean hasRiskDescription()
	{
		return riskDescription != null && !riskDescription.equals("");
	}

	public String getRiskDescription()
	{
		return riskDescription;
	}

	public void setRiskDescription(String value)
	{
		riskDescription = value;
	}

	public boolean hasWeatherDescription()
	{
		return weatherDescription != null && !weatherDescription.equals("");
	}

	public String getWeatherDescription()
	{
		return weatherDescription;
	}

	public void setWeatherDescription(String value)
	{
		weatherDescription = value;
	}

	public boolean hasRelatedObject()
	{
		return relatedObjectId != null && !relatedObjectId.equals("");
	}

	public String getRelatedObjectId()
	{
		return relatedObjectId;
	}

	public void setRelatedObjectId(String value)
	{
		relatedObjectId = value;
	}

	public boolean hasDate()
	{
		// Zero, the value the no-arg constructor leaves, counts as no date, and so does any
		// negative time.
		return date > 0;
	}

	public long getDate()
	{
		return date;
	}

	public String getFriendlyDateName()
	{
		return friendlyDateName;
	}

	/**
	 * The label shown to the user and the stored time are set as one pair, so neither changes
	 * without the other.
	 */
	public void setDate(String friendlyName, long time)
	{
		friendlyDateName = friendlyName;
		date = time;
	}

	public boolean hasImages()
	{
		return getImageCount() > 0;
	}

	public int getImageCount()
	{
		// Guarded because setImages accepts null; hasImages relies on this, while getImage has no
		// such guard.
		return images != null ? images.size() : 0;
	}

	public ImageWithTitle getImage(int i)
	{
		return images.get(i);
	}

	public ArrayList<ImageWithTitle> getImages()
	{
		return images;
	}

	public void setImages(ArrayList<ImageWithTitle> images)
	{
		this.images = images;
	}
}
