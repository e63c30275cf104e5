/*
 * Wraps a list of Difficulty entries; getDifficulties returns null when none were filled.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Difficulties {
  private ArrayList<Difficulty> difficulty;

  public ArrayList<Difficulty> getDifficulties() {
    return difficulty;
  }
  
}
