/*
 * Converts tours between GPX files and the app's track objects, and gathers the files needed to
 * share them. exportTour caches a tour's data in a "<filename>.tour" folder, may add a statistic
 * page and an elevation profile image to it, and writes "<filename>.gpx" next to that folder.
 * importTour reads a GPX file back into a GPXTrack and caches it in the same folder layout.
 * getGPXTracks depends on that layout: a .gpx file whose .tour folder holds a "tour" data file is
 * loaded from that data, and any other .gpx file is imported again. createGPXMailIntent attaches
 * the files this layout produces.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.ElevationProfileFragment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.FileUtils;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageUtils;
import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GPXUtils {

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	/**
	 * Opening root element of a GPX 1.1 document; exportTour writes the matching close tag as its
	 * last line.
	 */
	private static final String GPX_TAG = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" "
			+ "creator=\"outdooractive - http://www.outdooractive.com\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";

	/**
	 * Markers that wrap free text such as titles, so that characters like < or & inside them do
	 * not break the XML.
	 */
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	/**
	 * Returns true only when both the cached data and the .gpx file are written. Failures of the
	 * optional statistic and profile files are only logged and do not change the result.
	 */
	public static boolean exportTour(Context context, DetailedTourOrPoi tour, File tracksDir) {
		// Nothing is written unless external storage is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		// The .tour folder and the .gpx file share the name from generateFilename, and
		// getGPXTracks uses that shared name to pair them.
		File exportDir = new File(tracksDir, tour.generateFilename().concat(".tour"));
		File trackFile = new File(exportDir, "tour");
		trackFile.mkdirs();

		try {
			// Any failure here removes trackFile and returns before the .gpx file is written.
			OAApiV1.instance(context).cacheGPXTrackToFile(tour, trackFile);
		} catch (Exception e1) {
			if (trackFile != null) {
				trackFile.delete();
			}
			e1.printStackTrace();
			return false;
		}

		Log.e(GPXUtils.class, "exporting tour with type " + tour.getType());
		// The statistic page is only made when the type is gpxtrack and the object really is a
		// GPXTrack, because the cast below needs both.
		if (tour.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && tour instanceof GPXTrack) {
			Log.e(GPXUtils.class, "Generating statistic file in " + exportDir.getAbsolutePath());
			if (generateAndStoreStatisticFile(exportDir, (GPXTrack) tour) == null) {
				Log.e(GPXUtils.class, "failed to generate statistic file");
			}
		}

		// generateAndStoreElevationProfileImage runs its own checks on the geometry and may return
		// null without throwing.
		if (tour.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) || tour.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
			Log.e(GPXUtils.class, "Generating elevation profile image in " + exportDir.getAbsolutePath());
			if (generateAndStoreElevationProfileImage(exportDir, tour) == null) {
				Log.e(GPXUtils.class, "failed to generate elevation profile image");
			}
		}

		File gpxFile = new File(tracksDir, tour.generateFilename().concat(".gpx"));
		try {
			PrintWriter pWriter = new PrintWriter(gpxFile, "utf-8");
			pWriter.println(XML_HEADER);
			pWriter.println(GPX_TAG);

			// if it is a gpxtrack, print the waypoints
			if (tour instanceof GPXTrack) {
				GPXTrack track = (GPXTrack) tour;
				ArrayList<GPXWaypoint> waypoints = track.getGpxWaypoints();
				if (waypoints != null) {
					for (GPXWaypoint waypoint : waypoints) {
						// The CDATA-wrapped title fills both name and desc. Double.toString is
						// used so the decimal point does not depend on the device locale.
						pWriter.println(String.format("<wpt lat=\"%s\" lon=\"%s\"><name>%s</name><desc>%s</desc><ele>%d</ele></wpt>", Double.toString(waypoint.getLatitude()),
								Double.toString(waypoint.getLongitude()), cDataEscape(waypoint.getTitle()), cDataEscape(waypoint.getTitle()), waypoint.getAltitude()));
					}
				}
			}

			// print tour title and start trkseg printing
			pWriter.println(String.format("<trk><name>%s</name><trkseg>", cDataEscape(tour.getTitle())));

			if (tour.hasGeometry()) {
				// geometry is like:
				// 11.11422,46.90508,2093 11.98248,49.9283,2001,1476278538
				// lon, lat, height, timestamp
				String geometry = tour.getGeometry();

				// Points are separated by spaces, and the values inside a point by commas.
				String[] trackPoints = geometry.split(" ");

				for (int i = 0; i < trackPoints.length; i++) {
					String[] values = trackPoints[i].split(",");
					// GPX puts lat before lon, so the indices are swapped: the point
					// 11.11422,46.90508,2093 gives lat="46.90508" lon="11.11422". A point with
					// fewer than two values throws here, which reaches the outer catch and aborts
					// the whole export.
					pWriter.println(String.format("<trkpt lat=\"%s\" lon=\"%s\">", values[1], values[0]));
					// String.split drops trailing empty strings. A point stored by importTour as
					// 11.2,47.1,, therefore yields only two values, and neither ele nor time is
					// written.
					if (values.length > 2) {
						// <ele>2093</ele>
						int ele = Integer.MAX_VALUE;

						try {
							ele = Integer.parseInt(values[2]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							try {
								ele = (int) Double.parseDouble(values[2]);
							} catch (NumberFormatException e1) {
								e1.printStackTrace();
							}
						}

						if (ele != Integer.MAX_VALUE) {
							pWriter.println(String.format("<ele>%s</ele>", Integer.toString(ele)));
						}
					}
					if (values.length > 3) {
						// <time>2016-10-12T13:29:59Z</time>

						String time = null;

						try {
							// The fourth value is first read as epoch milliseconds, which is the
							// form importTour stores. If it is not a number, it is passed to
							// DateParser as a date string; if that also fails, the time tag is
							// left out.
							time = DateParser.fromMillis(Long.parseLong(values[3]));
						} catch (NumberFormatException e) {
							try {
								time = DateParser.fromCalendar(DateParser.toCalendar(values[3]));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

						if (time != null) {
							pWriter.println(String.format("<time>%s</time>", time));
						}
					}
					pWriter.println("</trkpt>");
				}
			}
			pWriter.println("</trkseg></trk></gpx>");
			pWriter.flush();
			pWriter.close();
		} catch (Exception e) {
			// On any failure the cached data and the partial .gpx file are both deleted, so
			// getGPXTracks is not left a broken file to list.
			if (trackFile != null) {
				trackFile.delete();
			}
			if (gpxFile != null) {
				gpxFile.delete();
			}
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Reads the GPX document with a pull parser, collecting waypoints and track points into one
	 * GPXTrack, then caches it. Returns null if opening, parsing or caching throws.
	 */
	public static GPXTrack importTour(Context context, Uri fileUri) {
		GPXTrack track = new GPXTrack();
		track.setType(DetailedTourOrPoiType.gpxtrack.name());

		ArrayList<GPXWaypoint> waypoints = new ArrayList<>();
		StringBuilder sBuilder = new StringBuilder();

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(fileUri)));
			xpp.setInput(bReader);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					// Each wpt becomes a GPXWaypoint. Its attributes give lat, lon and possibly
					// name, and the child name and ele elements read below can set or replace
					// these values.
					if (xpp.getName().equals("wpt")) {
						Log.e(GPXUtils.class, "Found waypoint");
						GPXWaypoint wp = new GPXWaypoint();
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							if (xpp.getAttributeName(i).equals("name")) {
								wp.setTitle(undoCDataEscape(xpp.getAttributeValue(i)));
								// The title also serves as the waypoint's id.
								wp.setId(wp.getTitle());
							} else if (xpp.getAttributeName(i).equals("lat")) {
								wp.setLatitude(Double.parseDouble(xpp.getAttributeValue(i)));
							} else if (xpp.getAttributeName(i).equals("lon")) {
								wp.setLongitude(Double.parseDouble(xpp.getAttributeValue(i)));
							} else if (xpp.getAttributeName(i).equals("desc")) {

							}
						}

						// Events are consumed up to this wpt's end tag, so the outer loop resumes
						// after the element. Like every nested loop here, it also stops at
						// END_DOCUMENT, so a truncated file ends the loop.
						eventType = xpp.next();
						while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("wpt"))) {
							if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("ele")) {
								// Advancing once lands on the element's text. A decimal elevation
								// such as 512.8 is truncated to 512.
								eventType = xpp.next();
								if (xpp.getText() != null) {
									wp.setAltitude((int) Double.parseDouble(xpp.getText()));
								}
							}

							if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("name")) {
								eventType = xpp.next();
								if (xpp.getText() != null) {
									wp.setTitle(undoCDataEscape(xpp.getText()));
									wp.setId(wp.getTitle());
								}
							}
							eventType = xpp.next();
						}

						waypoints.add(wp);

					} else if (xpp.getName().equals("trk")) {
						Log.e(GPXUtils.class, "Found track element");
						// now find the name

						eventType = xpp.next();
						while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("trk"))) {
							Log.e(GPXUtils.class, "In while loop");
							Log.e(GPXUtils.class, "EventType: " + eventType);
							if (eventType == XmlPullParser.START_TAG) {
								Log.e(GPXUtils.class, "STARTTAG: " + xpp.getName());
							}

							if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("name")) {
								eventType = xpp.next();
								if (xpp.getText() != null) {
									track.setTitle(undoCDataEscape(xpp.getText()));
								}
							} else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("trkseg")) {
								Log.e(GPXUtils.class, "TRKSEG Element");
								eventType = xpp.next();
								Log.e(GPXUtils.class, "TRKSEG Element, eventtype = " + eventType);
								while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("trkseg"))) {
									Log.e(GPXUtils.class, "TRKSEG Element while loop");
									if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("trkpt")) {
										// import trkpt
										Log.e(GPXUtils.class, "TRKPT Element");
										// An empty string stands for a value the trkpt lacks, and
										// stays empty in the geometry.
										String lat = "";
										String lon = "";
										String ele = "";
										String time = "";

										for (int i = 0; i < xpp.getAttributeCount(); i++) {
											if (xpp.getAttributeName(i).equals("lat")) {
												lat = xpp.getAttributeValue(i);
											} else if (xpp.getAttributeName(i).equals("lon")) {
												lon = xpp.getAttributeValue(i);
											}
										}

										eventType = xpp.next();
										while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("trkpt"))) {
											// elevation and timestamp is
											// expected
											if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("ele")) {
												eventType = xpp.next();
												if (xpp.getText() != null && xpp.getText().length() > 0) {
													ele = xpp.getText();
												}
											}
											if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("time")) {
												eventType = xpp.next();
												if (xpp.getText() != null && xpp.getText().length() > 0) {
													time = xpp.getText();

													// convert the iso timestamp to
													// millis since 1970
													try {
														// An ISO timestamp is turned into epoch
														// milliseconds, the form exportTour tries first. If
														// that conversion fails, the raw text is kept.
														time = Long.toString(DateParser.toCalendar(time).getTimeInMillis());
														Log.e(GPXUtils.class, "Parsed isoTimeStamp: " + time);

													} catch (Exception e) {
														Log.e(GPXUtils.class, "Error while parsing iso timestamp");
														e.printStackTrace();
													}
												}
											}

											eventType = xpp.next();
										}

										// The first point sets the track's own latitude, longitude
										// and altitude. Every later point is preceded by a space.
										if (sBuilder.length() > 0) {
											sBuilder.append(" ");
										} else {
											if (lat.length() > 0) {
												track.setLatitude(Double.parseDouble(lat));
											}

											if (lon.length() > 0) {
												track.setLongitude(Double.parseDouble(lon));
											}

											if (ele.length() > 0) {
												track.setAltitude((int) Double.parseDouble(ele));
											}

										}

										// expected order for trackpoint is
										// lon,lat,ele,time
										sBuilder.append(lon).append(",").append(lat).append(",").append(ele).append(",").append(time);
									}
									eventType = xpp.next();
								}
							}
							eventType = xpp.next();
						}
					}

				}
				eventType = xpp.next();
			}

			track.setGpxWaypoints(waypoints);
			track.setGeometry(sBuilder.toString());
			// The title becomes the track id, and getGPXTracks compares that id against the
			// save-offline set.
			track.setId(track.getTitle());

			// now create the directories and convert the gpx
			File tracksDir = MyApplication.getTracksDirectory();
			File relatedDir = new File(tracksDir, track.generateFilename().concat(".tour"));
			File dataFile = new File(relatedDir, "tour");
			// Any earlier folder with the same name is deleted first, so files from a previous
			// import of that name are not kept beside the new data.
			FileUtils.deleteFolder(relatedDir);
			dataFile.mkdirs();

			OAApiV1.instance(context).cacheGPXTrackToFile(track, dataFile);

		} catch (Exception e) {
			e.printStackTrace();
			track = null;
		}

		return track;
	}

	public static GPXTrack importTour(Context context, File gpxFile) {
		// Delegates to the Uri overload through a file Uri.
		return importTour(context, Uri.fromFile(gpxFile));
	}

	/**
	 * Lists every .gpx file in the tracks directory as a GPXTrack. An exception stops the scan,
	 * and the tracks collected so far are still returned.
	 */
	public static List<GPXTrack> getGPXTracks(Context context) {
		List<GPXTrack> elements = new ArrayList<GPXTrack>();
		try {

			File tracksDir = MyApplication.getTracksDirectory();
			if (tracksDir.exists()) {
				File[] files = tracksDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Only regular files ending in .gpx, in any letter case, are accepted.
						return !f.isDirectory() && f.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx");
					}
				});
				Log.e(GPXUtils.class, "Found " + files.length + " gpx files...");
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// The last four characters (.gpx) are replaced by .tour, so Hike.gpx pairs
					// with the folder Hike.tour.
					File relatedDir = new File(tracksDir, file.getName().substring(0, file.getName().length() - 4).concat(".tour"));
					File dataFile = new File(relatedDir, "tour");
					GPXTrack track = null;
					// A missing folder or data file means the .gpx file has no cached data yet, so
					// it is parsed with importTour, which also creates that data.
					if (!relatedDir.exists() || !relatedDir.isDirectory() || !dataFile.exists() || !dataFile.isFile()) {
						// file needs to be converted
						Log.e(GPXUtils.class,"File needs to be converted");
						track = importTour(context, file);
						if (track != null) {
							elements.add(track);
							Log.v(GPXUtils.class,"Parsed gpx data and created track object");
						}else{
							Log.e(GPXUtils.class,"Error while parsing gpx data");
						}
					} else {
						// parse object
						track = OAApiV1.instance(context).receiveGPXGsonFromFile(dataFile);
						// Data that cannot be read causes its folder to be deleted, so the next
						// call takes the import branch for this file.
						if (track == null) {
							Log.i(GPXUtils.class, "File could not be added to list. Deleting .tour folder");
							FileUtils.deleteFolder(relatedDir);
						} else {
							if (track.getGpxImages() != null) {
								for (GPXImage image : track.getGpxImages()) {
									File imageFile = new File(relatedDir, image.getId() + ".png");
									if (imageFile.exists()) {
										image.setId("file://".concat(imageFile.getAbsolutePath()));
									}
								}
							}
							elements.add(track);
							Log.e(GPXUtils.class, "File added to list");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set the flag on the elements if they are already saved offline
		HashSet<String> saveOfflineSet = OAApiV1.instance(context).getSaveOfflineSet();
		if (saveOfflineSet != null) {
			for (TourOrPoi t : elements) {
				if (saveOfflineSet.contains(t.getId())) {
					t.setSavedOffline(true);
				}
			}
		}
		return elements;
	}

	/**
	 * Builds a send intent for the object's files. Which files are attached depends on the type;
	 * the .gpx file is always added without an existence check, while statistic and profile files
	 * are added only if present.
	 */
	public static Intent createGPXMailIntent(Activity activity, DetailedTourOrPoi currentObjectData) {
		File tracksDir = MyApplication.getTracksDirectory();

		// Routing tours and plain tours are looked up in this .cache folder rather than directly
		// in the tracks directory.
		File cacheDir = new File(tracksDir, ".cache");
		cacheDir.mkdirs();

		String oaTag = "\n\n" + OAApiV1.instance(activity).getLinkForTourOrPoi(currentObjectData);
		String appTag = "\n\n" + activity.getString(R.string.via) + " "
				+ activity.getString(R.string.app_name) + " App\n"
				+ String.format("http://play.google.com/store/apps/details?id=%s", activity.getPackageName());

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		intent.setType("message/rfc822");
		// Lets the receiving app read the attached Uris.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ArrayList<Uri> toSend = new ArrayList<>();

		// Only the gpxtrack, routingTour and tour types fill the intent. Any other type gets no
		// subject or text, and an empty attachment list.
		if (currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			String message = activity.getString(R.string.GPX_Track_und_Statistiken_fuer_die_Tour) + " " + '\u201E' + currentObjectData.getTitle() + '\u201C';

			intent.putExtra(Intent.EXTRA_SUBJECT, message);
			intent.putExtra(Intent.EXTRA_TEXT, message.concat(appTag));

			File gpxFile = new File(tracksDir, currentObjectData.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));

			// The cast relies on the gpxtrack type check above.
			GPXTrack track = (GPXTrack) currentObjectData;
			File trackDir = new File(tracksDir, track.generateFilename().concat(".tour"));
			File statisticFile = new File(trackDir, activity.getString(R.string.Statistik) + ".html");
			if (statisticFile.exists()) {
				toSend.add(Uri.fromFile(statisticFile));
			}

			File elevationProfileImage = new File(trackDir, activity.getString(R.string.Hoehenprofil) + ".png");
			if (elevationProfileImage.exists()) {
				toSend.add(Uri.fromFile(elevationProfileImage));
			}

			if (track.getGpxImages() != null) {
				for (GPXImage image : track.getGpxImages()) {
					toSend.add(Uri.parse(image.getId()));
				}
			}

		} else if (currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
			String message = activity.getString(R.string.GPX_Track_fuer_die_Tour) + " " + '\u201E' + currentObjectData.getTitle() + '\u201C';

			intent.putExtra(Intent.EXTRA_SUBJECT, message);
			intent.putExtra(Intent.EXTRA_TEXT, message.concat(appTag));

			File gpxFile = new File(cacheDir, currentObjectData.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));

			File tourDir = new File(cacheDir, currentObjectData.generateFilename().concat(".tour"));

			File elevationProfileImage = new File(tourDir, activity.getString(R.string.Hoehenprofil) + ".png");
			if (elevationProfileImage.exists()) {
				toSend.add(Uri.fromFile(elevationProfileImage));
			}

		} else if (currentObjectData.getType().equals(DetailedTourOrPoiType.tour.name())) {
			String subject = activity.getString(R.string.GPX_Track_fuer_die_Tour) + " " + '\u201E' + currentObjectData.getTitle() + '\u201C';

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, currentObjectData.getShareableDescription().concat(oaTag).concat(appTag));

			File gpxFile = new File(cacheDir, currentObjectData.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));
		}

		intent.putExtra(Intent.EXTRA_STREAM, toSend);

		return intent;

	}

	/**
	 * escapes a string with {@link #CDATA_START} and {@link #CDATA_END}
	 */
	private static String cDataEscape(String string) {
		return CDATA_START.concat(string).concat(CDATA_END);
	}

	/**
	 * Removes every occurrence of the markers anywhere in the string, not only at its ends.
	 */
	private static String undoCDataEscape(String string) {
		return string.replace(CDATA_START, "").replace(CDATA_END, "");
	}

	/**
	 * Generates a bitmap for the elevation profile and stores it in the given directory. The waypoints of a gpxtrack or the items of a routing tour
	 * are shown as markers in the output image.
	 * 
	 * @return the path of the stored file or null
	 */
	public static String generateAndStoreElevationProfileImage(File directory, DetailedTourOrPoi tour) {

		// The result stays null unless every check below passes and the image is written.
		String path = null;

		if (tour.hasGeometry()) {
			// Requires at least two points, an elevation on the first point and a nonzero length.
			// For example, 11.1,46.9,2093 11.9,49.9,2001 passes, while 11.1,46.9 11.9,49.9 does
			// not.
			if (tour.getGeometry().indexOf(" ") > -1) {
				String[] coordinates = tour.getGeometry().substring(0, tour.getGeometry().indexOf(" ")).split(",");
				if (coordinates.length > 2) {
					if (tour.getLength() != 0) {
						ArrayList<Location> markers = new ArrayList<>();
						if (tour.getType().equals(DetailedTourOrPoiType.gpxtrack.name()) && tour instanceof GPXTrack) {
							GPXTrack track = (GPXTrack) tour;
							ArrayList<GPXWaypoint> waypoints = track.getGpxWaypoints();
							if (waypoints != null) {
								for (GPXWaypoint waypoint : waypoints) {
									// Waypoint markers carry the altitude and the title, the title
									// held in the extras bundle.
									Location location = new Location("tmp");
									location.setLatitude(waypoint.getLatitude());
									location.setLongitude(waypoint.getLongitude());
									location.setAltitude(waypoint.getAltitude());
									Bundle extras = new Bundle();
									extras.putString("title", waypoint.getTitle());
									location.setExtras(extras);
									markers.add(location);
								}
							}

						} else if (tour.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
							RoutingContainer rContainer = tour.getRoutingContainer();
							if (rContainer != null) {
								Vector<RoutingAddress> items = rContainer.getItems();
								if (items != null) {
									for (RoutingAddress item : items) {
										// Routing markers carry only latitude and longitude.
										Location l = new Location("ElevationProfileMarker");
										l.setLatitude(item.getLatitude());
										l.setLongitude(item.getLongitude());
										markers.add(l);
									}
								}
							}
						}

						Bitmap bitmap = ElevationProfileFragment.createElevationProfileBitmap(MyApplication.getAppContext(), tour.getGeometry(), tour.getLength(), markers);
						File elevationProfileFile = new File(directory, MyApplication.getAppContext().getString(R.string.Hoehenprofil) + ".png");
						// An older image is removed before the new one is written.
						if (elevationProfileFile.exists()) {
							elevationProfileFile.delete();
						}

						// The path is returned only if writing the bitmap succeeds.
						if (ImageUtils.writeBitmapToFile(bitmap, elevationProfileFile)) {
							path = elevationProfileFile.getAbsolutePath();
						}
					}
				}
			}
		}

		return path;
	}

	/**
	 * Generates a statistic file for a gpxtrack and stores it in the given directory. The filename is set automatically.
	 * 
	 * @return the path of the stored file or null
	 */
	public static String generateAndStoreStatisticFile(File directory, GPXTrack track) {

		String path = null;
		// The name comes from R.string.Statistik; createGPXMailIntent looks for the same name when
		// attaching the file.
		final File statisticFile = new File(directory, MyApplication.getAppContext().getString(R.string.Statistik) + ".html");

		if (statisticFile.exists()) {
			statisticFile.delete();
		}

		try {
			final BufferedWriter bWriter = new BufferedWriter(new FileWriter(statisticFile));
			TrackStatisticTemplate template = new TrackStatisticTemplate(MyApplication.getAppContext());
			// Elevation profile parsing is turned off, and populateWebView receives null as its
			// second argument. The content the template generates is then written out as the HTML
			// file.
			template.setParseElevationProfile(false);
			template.populateWebView(track, null);

			bWriter.write(template.getGeneratedContent());
			bWriter.flush();
			bWriter.close();
			// The path is set only after the content has been written and the writer closed.
			path = statisticFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}
}
