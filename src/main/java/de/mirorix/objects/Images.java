/*
 * Holds a list of images, each with an id, title, meta and gallery flag. It builds caption text
 * per image and filters out the gallery subset.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Images {
  /**
   * Starts as an empty list rather than null.
   */
  private ArrayList<Image> image = new ArrayList<Image>();
  
  public class Image {
    private String id;
    private String title;
    private Meta meta;
    private boolean gallery;
    
    public String getId() {
      return id;
    }
    
    public String getTitle() {
      return title;
    }
    
    public Meta getMeta() {
      return meta;
    }
    
    public boolean isGalleryImage() {
      return gallery;
    }
    
    /**
     * Appends the source name and author in parentheses after the title. Title "Lake", source
     * "Club" and author "Ann" give "Lake (Club, Ann)". With no title the result is "(Club, Ann)".
     * With neither a source name nor an author it returns just the title, which may be null.
     */
    public String getDescription() {
      String result = getTitle();
      Meta meta = getMeta();
      String sourceString = new String();
      if(meta != null) {
        Source source = meta.getSource();
        if(source != null) {
          String name = source.getName();
          if(name != null) sourceString = sourceString.concat(name);
        }      
      }
      if(meta != null && meta.getAuthor() != null) {
        // The comma separator is added only when a source name already precedes the author.
        sourceString = sourceString.concat((sourceString.length() == 0)?meta.getAuthor():", ".concat(meta.getAuthor()));
      }
      if(sourceString.length() > 0) {
        sourceString = "(" + sourceString + ")";
        if(result == null) {
          result = sourceString;
        } else {
          result = result.concat(" "+sourceString);
        }
      }
      return result;
    }

    
    public void setId(String id) {
      this.id = id;
    }

    
    public void setTitle(String title) {
      this.title = title;
    }

    
    public void setMeta(Meta meta) {
      this.meta = meta;
    }
  }

  public ArrayList<Image> getImage() {
    return image;
  }
  
  /**
   * Keeps images with a non-null id and the gallery flag set, in list order, and returns an empty
   * list rather than null.
   */
  public ArrayList<Image> getGalleryImages() {
    ArrayList<Image> galleryImages = new ArrayList<Image>();
    if(image!=null) {
      for(Image current : image) {
        if(current.getId()!=null && current.isGalleryImage()) galleryImages.add(current);
      }
    }
    return galleryImages;
  }

}
