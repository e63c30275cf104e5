/*
 * Represents one category node with id, tag, name, icon map URL and a list of child categories of
 * the same type, so nodes nest into a tree.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Category {

  private String id;
  private String tag;
  private String name;
  private String iconMapUrl;
  private ArrayList<Category> category;

  public String getId() {
    return id;
  }

  public String getIconMapUrl() {
    return iconMapUrl;
  }

  public String getName() {
    return name;
  }

  public ArrayList<Category> getCategory() {
    return category;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setIconMapUrl(String iconMapUrl) {
    this.iconMapUrl = iconMapUrl;
  }

  public void setCategory(ArrayList<Category> subCategories) {
    this.category = subCategories;
  }

  /**
   * The tag is trimmed on every read and stored untrimmed, so setTag(" x ") reads back as "x".
   */
  public String getTag() {
    return tag != null ? tag.trim() : tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Derives the icon name from the map URL through WebTourOrPoi.extractIconName; it is computed on
   * each call and not stored.
   */
  public String getIconName() {
    return WebTourOrPoi.extractIconName(iconMapUrl);
  }

}
