/*
 * Holds a community user's profile and derives display values from it. Counts come from the full
 * author record under meta, or from a lazily created empty author when that record is absent.
 * Sport and qualification ids are turned into NamedItems by looking them up in Property catalogues
 * passed to the setAvailable methods. Those catalogues must be set before the first call to
 * getFavouredSports or getQualifications: the built list is cached and not rebuilt, and non-null
 * ids with a null catalogue fail on lookup.
 */
package de.mirorix.community;

import de.mirorix.views.NamedItemsView.NamedItem;

import java.util.Vector;

public class CommunityUser {
	private String forename;
	private String lastname;
	private ProfileImage profileImage;
	private Meta meta;
	private Author mEmptyAuthor;
	private Configuration configuration;
	private String aboutMe;
	private String birthday;
	private int[] outdoorQualifications;
	private int[] favouredSports;

	private Property mAvailableSports;
	private Property mAvailableQualifications;
	private Vector<NamedItem> mSports;
	private Vector<NamedItem> mQualifications;

	public CommunityUser() {
	}

	public void setAvailableSports(Property sports) {
		mAvailableSports = sports;
	}

	public void setAvailableQualifications(Property qualifications) {
		mAvailableQualifications = qualifications;
	}

	public Vector<NamedItem> getQualifications() {
		if (mQualifications == null)
			mQualifications = createVector(outdoorQualifications, mAvailableQualifications);
		return mQualifications;
	}

	public Vector<NamedItem> getFavouredSports() {
		if (mSports == null) {
			mSports = createVector(favouredSports, mAvailableSports);
		}
		return mSports;
	}

	/**
	 * A null id array gives an empty list, and ids with no item in the catalogue are skipped. For
	 * example, ids {3, 99} where only 3 is known yield one item.
	 */
	private Vector<NamedItem> createVector(int[] ids, Property property) {
		Vector<NamedItem> result = new Vector<NamedItem>();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				NamedItem item = property.getNamedItemById(ids[i]);
				if (item != null)
					result.add(item);
			}
		}
		return result;
	}

	public String getFullName() {
		return getAuthor().name;
	}

	public String getForename() {
		return forename;
	}

	public String getLastname() {
		return lastname;
	}

	public String getImageId() {
		// An empty string stands for "no profile image".
		return profileImage != null ? profileImage.id : "";
	}

	public String getAboutMe() {
		return aboutMe != null ? aboutMe : "";
	}

	public int getToursCount() {
		return getAuthor().getToursCount();
	}

	public int getConditionsCount() {
		return getAuthor().getConditionsCount();
	}

	public void increaseConditionCount() {
		getAuthor().increaseConditionCount();
	}

	public void decreaseConditionCount() {
		getAuthor().decreaseConditionCount();
	}

	public int getCommentsCount() {
		return getAuthor().getCommentsCount();
	}

	public void increaseCommentsCount() {
		getAuthor().increaseCommentsCount();
	}

	/**
	 * For example, "1985-04-23T00:00:00" becomes "23.04.1985", while a bare "1985-04-23" has only
	 * 10 characters and yields "--".
	 */
	public String getBirthday() {
		// converts "yyyy-mm-dd..." to "dd.mm.yyyy"
		if (birthday == null || birthday.length() < 11)
			return "--";
		else
			return birthday.substring(8, 10) + "." + birthday.substring(5, 7) + "." + birthday.substring(0, 4);
	}

	public boolean getSubscribesNewsletter() {
		return configuration != null && configuration.getSubscribesNewsletter();
	}

	private Author getAuthor() {
		if (meta != null && meta.authorFull != null)
			return meta.authorFull;
		else {
			if (mEmptyAuthor == null)
				mEmptyAuthor = new Author().createEmptyAuthor();
			return mEmptyAuthor;
		}
	}

	public class Meta {
		private Author authorFull;
	}

	public class Author {
		private String name;
		private int userCommentsCount;
		private int publishedToursCount;
		private int publishedConditionsCount;

		public Author() {
		}

		public Author createEmptyAuthor() {
			Author empty = new Author();
			empty.name = "";
			empty.publishedConditionsCount = 0;
			empty.publishedToursCount = 0;
			empty.userCommentsCount = 0;

			return empty;
		}

		/**
		 * Negative stored counts read as 0, and the increase and decrease methods build on these
		 * clamped values.
		 */
		public int getCommentsCount() {
			return userCommentsCount > 0 ? userCommentsCount : 0;
		}

		public int getToursCount() {
			return publishedToursCount > 0 ? publishedToursCount : 0;
		}

		public int getConditionsCount() {
			return publishedConditionsCount > 0 ? publishedConditionsCount : 0;
		}

		public void increaseCommentsCount() {
			userCommentsCount = getCommentsCount() + 1;
		}

		public void increaseConditionCount() {
			publishedConditionsCount = getConditionsCount() + 1;
		}

		/**
		 * From 0 this stores -1, which getConditionsCount still reports as 0; an increase after
		 * that stores 1.
		 */
		public void decreaseConditionCount() {
			publishedConditionsCount = getConditionsCount() - 1;
		}
	}

	public class ProfileImage {
		private String id;

		public ProfileImage() {
		}
	}

	public class Configuration {
		private boolean oaNewsletterCommon;
		private boolean oaNewsletterSpecial;

		public Configuration() {

		}

		/**
		 * The user counts as subscribed if either newsletter flag is set.
		 */
		public boolean getSubscribesNewsletter() {
			return oaNewsletterCommon || oaNewsletterSpecial;
		}
	}
}
