/*
 * Holds a postal address as four strings read through getters; this class defines no setters or
 * constructor.
 */
package de.mirorix.objects;

public class Address {

  String street;
  String town;
  String zipcode;
  String housenumber;

  public String getStreet() {
    return street;
  }

  public String getTown() {
    return town;
  }

  public String getZipcode() {
    return zipcode;
  }

  public String getHousenumber() {
    return housenumber;
  }

}
