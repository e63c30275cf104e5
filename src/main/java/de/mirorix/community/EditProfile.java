/*
 * Holds an editable copy of a community user's profile: names, about-me text, an image id, and
 * either a newly picked image path or a deletion request. It also holds activity and qualification
 * lists whose entries are kept unique by item id. It starts empty or as a copy of a CommunityUser,
 * and it is Parcelable so a fragment can keep it in a Bundle. The Parcel constructor must read
 * fields in the same order writeToParcel writes them. hasChanges compares the edited state with a
 * user to tell whether anything differs.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.views.NamedItemsView.NamedItem;

import java.util.ArrayList;
import java.util.Vector;

public class EditProfile implements Parcelable
{
    private String mForename;
    private String mLastname;
    private String mAboutMe;
    
    private String mImageId;
    /**
     * An empty string means no new image was picked; hasImagePath tests exactly that.
     */
    private String mNewImagePath;
    /**
     * Set by requestImageDeletion and cleared by setImagePath with a non-empty path, so a new
     * picture and a deletion request do not stay pending together.
     */
    private boolean mRequestImageDeletion;
    
    private Vector<NamedItem> mActivities;
    private Vector<NamedItem> mQualifications;
    
	public EditProfile()
	{
		mForename = "";
		mLastname = "";
		mAboutMe = "";
		mImageId = "";
		mNewImagePath = "";
		mRequestImageDeletion = false;
		mActivities = new Vector<NamedItem>();
		mQualifications = new Vector<NamedItem>();
	}
	
	public EditProfile(CommunityUser user)
	{
		// The strings are duplicated and the lists are copied into new Vectors, so adding or
		// removing items here leaves the user's own lists untouched; the NamedItem objects
		// themselves are shared.
		mForename = new String(user.getForename());
		mLastname = new String(user.getLastname());
		mAboutMe = new String(user.getAboutMe());
		mImageId =  new String(user.getImageId());
		mNewImagePath = "";
		mRequestImageDeletion = false;
		mActivities = new Vector<NamedItem>(user.getFavouredSports());
		mQualifications = new Vector<NamedItem>(user.getQualifications());
	}

	private EditProfile(Parcel in)
	{
		mForename = in.readString();
		mLastname = in.readString();
		mAboutMe = in.readString();
		mImageId = in.readString();
		mNewImagePath = in.readString();
		// The boolean travels as one byte; writeToParcel writes 1 for true, and any non-zero byte
		// reads back as true.
		mRequestImageDeletion = (in.readByte() != 0);
		mActivities = new Vector<NamedItem>();
		in.readTypedList(mActivities, NamedItem.CREATOR);
		mQualifications = new Vector<NamedItem>();
		in.readTypedList(mQualifications, NamedItem.CREATOR);
	}
	
	public static final Parcelable.Creator<EditProfile> CREATOR = new Parcelable.Creator<EditProfile>()
	{
		public EditProfile createFromParcel(Parcel in)
		{
			return new EditProfile(in);
		}

		public EditProfile[] newArray(int size)
		{
			return new EditProfile[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mForename);
		dest.writeString(mLastname);
		dest.writeString(mAboutMe);
		dest.writeString(mImageId);
		dest.writeString(mNewImagePath);
		dest.writeByte((byte) (mRequestImageDeletion ? 1 : 0));
		dest.writeTypedList(mActivities);
		dest.writeTypedList(mQualifications);
	}

	public String getForename()
	{
		return mForename;
	}

	public void setForename(String value)
	{
		mForename = value;
	}

	public String getLastname()
	{
		return mLastname;
	}

	public void setLastname(String value)
	{
		mLastname = value;
	}

	public String getAboutMe()
	{
		return mAboutMe;
	}

	public void setAboutMe(String value)
	{
		mAboutMe = value;
	}

	public String getImageId()
	{
		return mImageId;
	}
	
	public void requestImageDeletion()
	{
		mNewImagePath = "";
		mRequestImageDeletion = true;
	}

	public boolean imageDeletionRequested()
	{
		return mRequestImageDeletion;
	}
	
	public void setImagePath(String path)
	{
		mNewImagePath = path;
		// Only a non-empty path cancels a pending deletion. For example, setImagePath("") after
		// requestImageDeletion keeps the deletion requested.
		if(mNewImagePath != null && !mNewImagePath.equals(""))
		{
			mRequestImageDeletion = false;
		}
	}

	public String getImagePath()
	{
		return mNewImagePath;
	}
	
	public boolean hasImagePath()
	{
		return !mNewImagePath.equals("");
	}
		
	/*
	 * ACTIVITIES
	 */
	
	public boolean hasActivityChanges(CommunityUser user)
	{
		// The comparison is by id and depends on order: ids [3, 5] against [5, 3] report a change
		// at index 0, even though the sets are equal.
		Vector<NamedItem> userSports = user.getFavouredSports();
		
		// easy case if size differs
		if(userSports.size() != mActivities.size())
		{
			return true;
		}
		
		// compare ids in order
		for(int i = 0; i < mActivities.size(); ++i)
		{
			if(mActivities.get(i).getId() != userSports.get(i).getId())
			{
				return true;
			}			
		}
		
		return false;
	}
	
	public Vector<NamedItem> getActivities()
	{
		return mActivities;
	}
	
	public ArrayList<Integer> getActivityIds()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>(mActivities.size());
		for(int i = 0; i < mActivities.size(); ++i)
		{
			ids.add(mActivities.get(i).getId());
		}
		
		return ids;
	}
	
	public boolean addActivity(NamedItem activity)
	{
		// A linear scan by id; a duplicate is rejected with false and the list is left unchanged.
		for(NamedItem item : mActivities)
		{
			if(item.getId() == activity.getId())
			{
				return false;
			}
		}
		mActivities.add(activity);
		return true;
	}
	
	public boolean removeActivity(NamedItem activity)
	{
		// remove from back
		for(int i = mActivities.size() - 1; i >= 0; --i)
		{
			if(mActivities.get(i).getId() == activity.getId())
			{
				mActivities.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	/*
	 * QUALIFICATIONS
	 */
	
	public boolean hasQualificationChanges(CommunityUser user)
	{
		// Same size-then-order comparison of ids as hasActivityChanges, applied to qualifications.
		Vector<NamedItem> userQualifications = user.getQualifications();
		
		// easy case if size differs
		if(userQualifications.size() != mQualifications.size())
		{
			return true;
		}
		
		// compare ids in order
		for(int i = 0; i < mQualifications.size(); ++i)
		{
			if(mQualifications.get(i).getId() != userQualifications.get(i).getId())
			{
				return true;
			}			
		}
		
		return false;
	}
	
	public Vector<NamedItem> getQualifications()
	{
		return mQualifications;
	}
	
	public ArrayList<Integer> getQualificationIds()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>(mQualifications.size());
		for(int i = 0; i < mQualifications.size(); ++i)
		{
			ids.add(mQualifications.get(i).getId());
		}
		
		return ids;
	}
	
	public boolean addQualification(NamedItem qualification)
	{
		for(NamedItem item : mQualifications)
		{
			if(item.getId() == qualification.getId())
			{
				return false;
			}
		}
		mQualifications.add(qualification);
		return true;
	}
	
	public boolean removeQualification(NamedItem qualification)
	{
		// remove from back
		for(int i = mQualifications.size() - 1; i >= 0; --i)
		{
			if(mQualifications.get(i).getId() == qualification.getId())
			{
				mQualifications.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	/*
	 * CHANGES
	 */
	
	public boolean hasChanges(CommunityUser user)
	{
		// Any difference in the text fields or the image id counts as a change. A pending image
		// path or deletion request counts on its own, whatever the user holds. The checks
		// short-circuit, so the list comparisons run only when everything before them matches.
		return !user.getForename().equals(mForename) ||
			   !user.getLastname().equals(mLastname) ||
			   !user.getAboutMe().equals(mAboutMe) ||
			   !user.getImageId().equals(mImageId) ||
			   hasImagePath() ||
			   mRequestImageDeletion ||
			   hasActivityChanges(user) ||
			   hasQualificationChanges(user);
	}
}
