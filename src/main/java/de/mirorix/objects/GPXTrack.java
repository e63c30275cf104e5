/*
 * Extends the detailed tour record with data from a recorded GPX track: image and waypoint lists,
 * recording and movement times, and speed and distance figures. None of these figures is computed
 * here; each is stored through its setter and returned unchanged. getGpxItems merges the two point
 * lists into one, and geometryTemplate is marked transient, so serialization skips it.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class GPXTrack extends DetailedTourOrPoi {
  /**
   * Images are GPXWaypoint subclasses, which lets getGpxItems merge them with the plain waypoints.
   */
  private ArrayList<GPXImage> gpxImages;
  private ArrayList<GPXWaypoint> gpxWaypoints;
  private int recordingTime;     
  private int movementTime;
  private double maxSpeed;              
  private double totalAverageSpeed;
  private double averageSpeed;
  private double averageMetersPerMinute;
  private double averageMinutesPerMeter;
  private double recordingDistance;
  private double gpsTimestamp;     

  /**
   * Being transient, it is lost on serialization and must be set again afterwards.
   */
  private transient String geometryTemplate;
  
  public void setGeometryTemplate(String geometryTemplate) {
    this.geometryTemplate = geometryTemplate;
  }
  
  public String getGeometryTemplate() {
    return geometryTemplate;
  }
  
  public ArrayList<GPXImage> getGpxImages() {
    return gpxImages;
  }
  
  public void setGpxImages(ArrayList<GPXImage> gpxImages) {
    this.gpxImages = gpxImages;
  }
  
  public ArrayList<GPXWaypoint> getGpxWaypoints() {
    return gpxWaypoints;
  }

  public void setGpxWaypoints(ArrayList<GPXWaypoint> gpsWaypoints) {
    this.gpxWaypoints = gpsWaypoints;
  }
  
  /**
   * Builds a new list on each call, with waypoints first and images after, so adding to it does
   * not change either field; the elements themselves are shared. Null lists are skipped, so both
   * null gives an empty list. For example, two waypoints and one image give three items, with the
   * image last.
   */
  public ArrayList<GPXWaypoint> getGpxItems() {
    ArrayList<GPXWaypoint> items = new ArrayList<GPXWaypoint>();
    if(gpxWaypoints!=null) items.addAll(gpxWaypoints);
    if(gpxImages!=null) items.addAll(gpxImages);
    return items;
  }
  
  public int getRecordingTime() {
    return recordingTime;
  }
  public void setRecordingTime(int recordingTime) {
    this.recordingTime = recordingTime;
  }
  public int getMovementTime() {
    return movementTime;
  }
  
  public void setMovementTime(int movementTime) {
    this.movementTime = movementTime;
  }
  
  public double getMaxSpeed() {
    return maxSpeed;
  }
  
  public void setMaxSpeed(double maxSpeed) {
    this.maxSpeed = maxSpeed;
  }
  
  
  public double getTotalAverageSpeed() {
    return totalAverageSpeed;
  }
  
  public void setTotalAverageSpeed(double totalAverageSpeed) {
    this.totalAverageSpeed = totalAverageSpeed;
  }
  
  public double getAverageSpeed() {
    return averageSpeed;
  }
  
  public void setAverageSpeed(double averageSpeed) {
    this.averageSpeed = averageSpeed;
  }
  
  public double getAverageMetersPerMinute() {
    return averageMetersPerMinute;
  }
  
  public void setAverageMetersPerMinute(double averageMetersPerMinute) {
    this.averageMetersPerMinute = averageMetersPerMinute;
  }
  
  public double getAverageMinutesPerMeter() {
    return averageMinutesPerMeter;
  }
  
  public void setAverageMinutesPerMeter(double averageMinutesPerMeter) {
    this.averageMinutesPerMeter = averageMinutesPerMeter;
  }
  
  public double getRecordingDistance() {
    return recordingDistance;
  }  
  
  public void setRecordingDistance(double recordingDistance) {
    this.recordingDistance = recordingDistance;
  }

  public double getGpsTimestamp() {
    return gpsTimestamp;
  }

  public void setGpsTimestamp(double gpsTimestamp) {
    this.gpsTimestamp = gpsTimestamp;
  }
  
}
