/*
 * Holds an item's ratings: five int scores plus a community average and its count.
 */
package de.mirorix.objects;

public class Rating {

	private int difficulty;
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;
	private float communityRating;
	private int communityRatingCount;

	public int getDifficulty() {
		return difficulty;
	}

	public int getCondition() {
		return condition;
	}

	public int getTechnique() {
		return technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}

	/**
	 * The value is stored as a float and returned rounded half up by Math.round, so 3.5 gives 4
	 * and 3.49 gives 3.
	 */
	public int getCommunityRating() {
		return Math.round(communityRating);
	}

	public int getCommunityRatingCount() {
		return communityRatingCount;
	}
	
}
