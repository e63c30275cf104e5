/*
 * A GPX waypoint that also carries an integer heading.
 */
package de.mirorix.objects;

public class GPXImage extends GPXWaypoint {
  
  private int heading;

  public int getHeading() {
    return heading;
  }

  public void setHeading(int heading) {
    this.heading = heading;
  }
  
}
