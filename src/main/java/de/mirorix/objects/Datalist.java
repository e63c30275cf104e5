/*
 * Wraps a list of Id entries; getData may return null.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Datalist {

  private ArrayList<Id> data;

  public ArrayList<Id> getData() {
    return data;
  }
}
