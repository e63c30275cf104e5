/*
 * Holder for a status string and a list of crossings. It is valid only when the status equals
 * "OK", and a null status counts as an empty string.
 */
package de.mirorix.routeguidance;

import java.util.ArrayList;

public class Crossings {

    private static String VALID_STATUS = "OK";

    private String status;
    private ArrayList<Crossing> crossings;

    public String getStatus() {
        return this.status != null ? this.status : "";
    }

    public boolean isValid() {
        return getStatus().equals(VALID_STATUS);
    }

    public ArrayList<Crossing> getCrossings() {
        return crossings;
    }
}
