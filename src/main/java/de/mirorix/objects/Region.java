/*
 * Represents a node in a region tree, with an id, name, level, bounding-box string, category and
 * child regions. The transient fields hold a content-check flag pair and the box edges cached by
 * isInBbox. The tree supports pruning by category, subtree lookup by id, and naming for
 * alphabetical sorting.
 */
package de.mirorix.objects;

import de.mirorix.comparators.AlphabetComparator;

import java.util.ArrayList;
import java.util.List;

public class Region implements AlphabetComparator.INamedItem {

	private String id;
	private String name;
	private int level;
	private String bbox;
	private int categoryId;
	private String categoryTitle;
	private ArrayList<Region> region;

	private transient boolean mCheckedContent = false;
	private transient boolean mNoContent;
	private transient double west;
	private transient double north;
	private transient double south;
	private transient double east;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getBbox() {
		return bbox;
	}

	public void setBbox(String bbox) {
		this.bbox = bbox;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Categories 3023 and 3024 never show a title, and neither does a blank one.
	 */
	public boolean hasCategoryTitle() {
		return 	
				categoryId != 3023 && categoryId != 3024 &&
				categoryTitle != null && !categoryTitle.trim().equals("");
	}

	public String getCategoryTitle() {
		return categoryTitle;
	}

	public void setCategoryTitle(String categoryTitle) {
		this.categoryTitle = categoryTitle;
	}

	public ArrayList<Region> getRegion() {
		return region;
	}

	public void setRegion(ArrayList<Region> region) {
		this.region = region;
	}

	/**
	 * Once a checked region is marked as having content, a later false is ignored. Every other
	 * call stores the value and marks the region checked, and setCheckedContent(false) resets
	 * this. Example: on an unchecked region, false gives no content, then true gives content, and
	 * a further false leaves content.
	 */
	public void setHasContent(boolean hasContent) {
		if(!hasContent() || hasContent || !mCheckedContent) {
			this.mNoContent = !hasContent;
			mCheckedContent = true;
		}
	}

	public void setCheckedContent(boolean checked) {
		this.mCheckedContent = checked;
	}
	
	/**
	 * A region that has not been checked yet counts as having content.
	 */
	public boolean hasContent() {
		return !mCheckedContent || !mNoContent;
	}

	/**
	 * Reads the box as four comma-separated numbers in the order west, south, east, north and
	 * caches them. Parsing repeats while any cached edge is exactly 0. A null box gives false, and
	 * fewer than three commas or non-numeric parts throw. Example: "8.5,47.2,9.1,47.8" contains
	 * latitude 47.5 and longitude 8.7, with inclusive edges.
	 */
	public boolean isInBbox(double latitude, double longitude) {
		boolean result;
		if(this.bbox == null) {
			result = false;
		}
		else {
			String bboxTmp;
			if(this.north == 0 ||  this.west == 0 || this.east == 0 || this.south == 0) {
				 int index = this.bbox.indexOf(',');
				 String westS = this.bbox.substring(0, index);
				 this.west = Double.valueOf(westS);

				 bboxTmp = this.bbox.substring(index + 1, this.bbox.length());

				 index = bboxTmp.indexOf(',');
				 String northS = bboxTmp.substring(0, index);
				 this.south = Double.valueOf(northS);

				 bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());

				 index = bboxTmp.indexOf(',');
				 String eastS = bboxTmp.substring(0, index);
				 this.east = Double.valueOf(eastS);

				 bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
				 String southS = bboxTmp;
				 this.north = Double.valueOf(southS);
			}
			result = longitude >= this.west && longitude <= this.east && latitude <= this.north && latitude >= this.south;
		}
		return result;
	}

	public void filterBlacklist(List<Integer> blacklist) {
		if(region != null) {
			// Walks backwards so that removing index i leaves the unvisited lower indices in
			// place. Each child, removed or not, is then filtered recursively.
			for(int i = region.size() - 1; i >= 0; i--) {
				Region currentRegion = region.get(i);
				if(blacklist.contains(currentRegion.getCategoryId())) {
					region.remove(i);
				}
				currentRegion.filterBlacklist(blacklist);
			}	
		}
	}

	/**
	 * Returns this region when regionId is its own id or the id of any descendant, and null
	 * otherwise. Example: for A with child B and grandchild C, A.getParentRegion("C") returns A.
	 */
	public Region getParentRegion(String regionId) {
		Region region = this;
		if(!getId().equals(regionId)) {
			if(this.region != null) {
				for(int i = 0; i < this.region.size(); i++) {
					Region currentRegion = this.region.get(i);
					if(currentRegion.getParentRegion(regionId) != null) {
						return region; 
					}
				}
			}
			region = null;
		}
		return region;
	}

	@Override
	public String toString() {
		return hasCategoryTitle() ? name + " (" + categoryTitle + ")" : name;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if(this != obj) {
			if(!(obj instanceof Region)) {
				result = false;
			}
			else {
				Region compare = (Region)obj;
				if(!compare.getName().equals(getName()) || !compare.getId().equals(getId())) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Uses only the id, which stays consistent with equals because equal regions share an id.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
