/*
 * Wraps a list of Comment entries; the getter may return null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Comments {

  private ArrayList<Comment> comment;

  public ArrayList<Comment> getComments() {
    return comment;
  }

}
