/*
 * Holds one user comment with rating, text, experience day, author metadata and attached images.
 * Accessors replace missing text and author with empty strings.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Comment {
  private String description;
  private String dayOfExperience;
  private int assessment;
  private Images images;
  private Meta meta;

  public int getAssessment() {
    return assessment;
  }

  public String getDescription() {
    return description != null ? description : "";
  }
  
  public String getDayOfExperience() {
    return dayOfExperience;
  }

  public String getAuthorName() {
    return (meta != null && meta.getAuthor() != null) ? meta.getAuthor() : "";
  }

  /**
   * Check this before getGalleryImages, which can return null, or a list the images object itself
   * supplies.
   */
  public boolean hasGalleryImages() {
    return images != null && images.getGalleryImages() != null && images.getGalleryImages().size() > 0;
  }

  public ArrayList<Images.Image> getGalleryImages() {
    return images != null ? images.getGalleryImages() : null;
  }
}
