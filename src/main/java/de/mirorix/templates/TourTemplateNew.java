/*
 * Fills an HTML tour-detail page from a DetailedTourOrPoi using a jtpl Template. assignData runs a
 * fixed chain of assign steps; each one sets template variables and then parses the named block,
 * parsing nested blocks such as quickfacts.difficulty before their parent so the parent output
 * includes them. Pictures are never embedded directly: the page gets element ids of the form
 * "image" plus the picture id, and matching TemplateImage requests are registered through
 * addTemplateImage for loading. User comments are built as ready HTML strings from two format
 * templates and inserted as one variable.
 */
package de.mirorix.templates;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.location.Coordinate;
import de.mirorix.objects.BelayProperties;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Difficulty;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Images;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Mountaineering;
import de.mirorix.objects.Property;
import de.mirorix.objects.Season;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

/**
 * Replaces the variables in tourTemplateNew.html file of the assets folder with
 * the actual content from the DetailedTourOrPoi parameter.
 *
 */
public class TourTemplateNew extends DetailedTourOrPoiTemplate {

	/**
	 * Gold and grey star images for the five-star rating of the community and of single comments,
	 * loaded from the app's asset folder.
	 */
	private static final String HTML_STAR_EMPTY = "<img src=\"file:///android_asset/rating_star_grey.png\" class=\"stern\" />";
	private static final String HTML_STAR_FILLED = "<img src=\"file:///android_asset/rating_star_gold.png\" class=\"stern\" />";
	/**
	 * Filled and empty box images used by createSixPointsRating for the condition, experience,
	 * landscape and technique scores.
	 */
	private static final String HTML_RATING_EMPTY = "<img src=\"file:///android_asset/bewertung_rahmen.png\" class=\"bewertung\" />";
	private static final String HTML_RATING_FILLED = "<img src=\"file:///android_asset/bewertung_grau.png\" class=\"bewertung\" />";

	/**
	 * Five %s slots, filled in this order by commentToHtml: author, date block, star rating,
	 * description block, images block.
	 */
	private static final String COMMENT_TEMPLATE_STRING = "<div class=\"block\">" +
			"<span style=\"font-size: 18px\">%s</span>" +
			"%s" +
			"<span style=\"float: right; margin-right: 33px\">%s</span>" +
			"%s" +
			"%s" +
			"</div>" +
			"<hr />";
	private static final String COMMENT_IMAGE_STRING = "<a href=\"commentgallery://%d/%d\" style=\"-webkit-touch-callout: none;\"><img id=\"%s\" " +
			"src=\"file:///android_asset/tour_default.png\" " +
			"class=\"bildergalerie\" /></a>";
	/**
	 * Width in pixels passed with the elevation profile image request; it is read once, in the
	 * constructor.
	 */
	private int mElevationProfileSize;
						
	/**
	 * Instantiate new TourTemplateNew.
	 */
	public TourTemplateNew(Context context) {
		super(context);
		// getDimensionPixelSize converts the dimension resource to whole pixels for the device's
		// screen density.
		mElevationProfileSize = context.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
	}

	@Override
	protected String getTemplateFilename() {
		// Name of the template this subclass fills.
		return "tourTemplateNew.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi detailedTour) {
		// Order matters: every step parses its blocks right after assigning, and labels such as
		// Dauer, Abstieg and Schwierigkeit are assigned again by later steps, so each block shows
		// the values set just before its own parse.
		assignTitle(detailedTour, template);
		assignComments(detailedTour, template);
		assignOptionsBlock(detailedTour, template);
		assignShortFacts(detailedTour, template);
		assignWeatherBlock(detailedTour, template);
		assignLongText(detailedTour, template);
		assignTourDescription(detailedTour, template);
		assignElevationProfile(detailedTour, template);
		assignMountaineering(detailedTour, template);
		assignLastModified(detailedTour, template);
		assignAuthorBlock(detailedTour, template);
		assignConditions(detailedTour, template);
		assignPlaceForMediaPlayer(detailedTour, template);
	}			

	/**
	 * Fills the title area, then the optional quickfacts and short text. A label string from
	 * resources is assigned together with each value.
	 */
	private void assignTitle(DetailedTourOrPoi detailedTour, Template template) {
		
		// offline saved?
		HashSet<String> saveOfflineSet = OAApiV1.instance(mContext)
				.getSaveOfflineSet();		
		// Marks the passed object as saved offline when its id is in the API's offline set, so
		// this method also changes the tour object itself.
		if (saveOfflineSet.contains(detailedTour.getId()))
			detailedTour.setSavedOffline(true);
		
		String title = detailedTour.getTitle();
		template.assign("title", title);
		
		// Bild
		if (detailedTour.getImageid() != null) {
			// Example: picture id "123" gives "image123". The same string goes into the template
			// and into the load request, and that shared value is what links the two.
			String imageSrc = "image".concat(detailedTour.getImageid());
			ImageLoaderManager.TemplateImage imgToLoad = createThumbImage(detailedTour.getImageid(), imageSrc);
			
			template.assign("tourPreviewImage", imageSrc);
			
			addTemplateImage(imgToLoad);
		}
		
		
		// The distance string is assigned without a check and comes from whatever
		// getDistanceString returns.
		String distance = detailedTour.getDistanceString();
		template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		template.assign("distance", distance);

		//Icon der Kategorie
		if(detailedTour.getIconName()!=null){
			// The category icon element gets the id "imageCategory" plus the tour id, which
			// matches the id of the load request registered below. The customer color is assigned
			// with it.
			template.assign("imageCategoryObjectId", detailedTour.getId());
			template.assign("imageCategoryColor", getCustomerColor());
			addTemplateImage(new ImageLoaderManager.TemplateImage(detailedTour.getIconName(), "imageCategory".concat(detailedTour.getId())));
		}
		
		//Ist Tour ein Top-Tipp?
		if (detailedTour.isTop()) 
			template.assign("imageTopVisibility", "visible");
		else 
			template.assign("imageTopVisibility", "hidden");
		
		//Favicon der Quelle
		if(detailedTour.getFavicon() != null) {
			template.assign("imageSourceObjectId", detailedTour.getId());
			// The favicon is requested at getFaviconSize and targets the element "imageSource"
			// plus the tour id.
			addTemplateImage(new ImageLoaderManager.TemplateImage(detailedTour.getFavicon(),
					getFaviconSize(),"imageSource".concat(detailedTour.getId())));
		}
		// /Bildelemente
		
		template.parse("title");
		
		// The quickfacts wrapper is parsed only when at least one of its rows was, so a tour with
		// no difficulty and no positive scores emits no empty section.
		boolean parseQuickfacts = false;
		if (detailedTour.getReadableDifficulty() != null) {
			template.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
			template.assign("difficulty", detailedTour.getReadableDifficulty());
			template.parse("quickfacts.difficulty");
			parseQuickfacts = true;
		}
		
		// Scores of zero or below hide the row. A positive score becomes boxes, for example 4
		// gives four filled and two empty boxes.
		if (detailedTour.getCondition() > 0) {
			template.assign("Kondition", getString(R.string.Kondition));
			template.assign("ratingCondition", 
					createSixPointsRating(detailedTour.getCondition()));
			template.parse("quickfacts.condition");
			parseQuickfacts = true;
		}
		
		if (detailedTour.getQualityOfExperience() > 0) {
			template.assign("Erlebnis", getString(R.string.Erlebnis));
			template.assign("ratingQualityOfExperience",
					createSixPointsRating(detailedTour.getQualityOfExperience()));
			template.parse("quickfacts.experience");
			parseQuickfacts = true;
		}
		
		if (detailedTour.getLandscape() > 0) {
			template.assign("Landschaft", getString(R.string.Landschaft));
			template.assign("ratingLandscape",
					createSixPointsRating(detailedTour.getLandscape()));
			template.parse("quickfacts.landscape");
			parseQuickfacts = true;
		}
		
		if (detailedTour.getTechnique() > 0) {
			template.assign("Technik", getString(R.string.Technik));
			template.assign("ratingTechnique",
					createSixPointsRating(detailedTour.getTechnique()));
			template.parse("quickfacts.technique");
			parseQuickfacts = true;
		}
		
		if (parseQuickfacts)
			template.parse("quickfacts");
		
		// The short text is inserted exactly as the tour object returns it.
		if (detailedTour.getShortText() != null) {
			template.assign("shorttext", detailedTour.getShortText());
			template.parse("shorttext");
		}
		
	}

	private void assignComments(DetailedTourOrPoi detailedTour, Template template) {
		
		// With no comments, the comments block is never parsed and stays out of the page.
		if (!detailedTour.hasComments())
			return;
		
		// the <details> block starts closed from API level 14 on, open below
		if (Build.VERSION.SDK_INT >= 14) {
			// The value is inserted into the block's markup. " open" carries a leading space so it
			// reads as a separate attribute, and an empty string leaves the default state.
			template.assign("commentsclosed", "");
		} else {
			// display open block
			template.assign("commentsclosed", " open");
		}
		
		ArrayList<Comment> comments = detailedTour.getComments();
		
		template.assign("Kommentare", getString(R.string.Kommentare));
		// The count is the full size of the list, and the stars show the tour's community rating,
		// not an average of the comments.
		template.assign("commentsCount", Integer.toString(comments.size()));
		template.assign("commentsRating", 
				createFiveStarsRating(detailedTour.getCommunityRating()));
		
		// Besides returning the HTML, commentsToHtml registers every comment thumbnail for
		// loading.
		template.assign("comments", commentsToHtml(comments));				
		template.parse("comments");
	}
	
	/**
	 * The Kurzinfos heading is always assigned. Each fact row is parsed only when its data is
	 * present.
	 */
	private void assignShortFacts(DetailedTourOrPoi detailedTour, Template template) {
		
		template.assign("Kurzinfos", getString(R.string.Kurzinfos));
		
		// The length row appears only when getReadableDistance returns a non-null string.
		String length = UnitUtils.getReadableDistance(detailedTour.getLength());
		if (length != null) {
			template.assign("Strecke", getString(R.string.Strecke));
			template.assign("shortfactsLength", length);
			template.parse("length");
		}

		if (detailedTour.getTime() > 0) {
			// The duration is formatted as hours and minutes by TimeFormat and shown only when it
			// is positive.
			String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, detailedTour.getTime()); 
			
			template.assign("Dauer", getString(R.string.Dauer));
			template.assign("shortfactsTime", time);
			template.parse("time");
		}

		int ascentInt = detailedTour.getAscent();
		int descentInt = detailedTour.getDescent();
		
		String ascent = Integer.toString(ascentInt) + " m";
		String descent = Integer.toString(descentInt) + " m";
		
		// The row is hidden only when both values are zero. If just one is zero it still shows,
		// for example 500 and 0 give "500 m" and "0 m".
		if (ascentInt == 0 && descentInt == 0) {
			ascent = null;
			descent = null;
		}
		
		if (ascent != null && descent != null) {
			template.assign("Aufstieg", getString(R.string.Aufstieg));
			template.assign("Abstieg", getString(R.string.Abstieg));
			template.assign("shortfactsAscent", ascent);
			template.assign("shortfactsDescent", descent);
			
			template.parse("ascentAndDescent");
		}
		
		// Both altitudes must be non-zero. The int cast drops any fraction, so 1234.7 is shown as
		// "1234 m".
		if (detailedTour.getMinAltitude() != 0 && detailedTour.getMaxAltitude() != 0) {
			template.assign("Niedrigster_Punkt", getString(R.string.Niedrigster_Punkt));
			template.assign("Hoechster_Punkt", getString(R.string.Hoechster_Punkt));
			
			template.assign("shortfactsLowestPoint", 
					Integer.toString((int) detailedTour.getMinAltitude()) + " m");
			
			template.assign("shortfactsHighestPoint", 
					Integer.toString((int) detailedTour.getMaxAltitude()) + " m");
			
			template.parse("lowestHighest");
		}
	}
	
	private void assignLongText(DetailedTourOrPoi detailedTour, Template template) {
		
		String longText = detailedTour.getLongText();
		// Text that is only whitespace counts as empty, so the "Die_Tour" section is skipped.
		if (longText != null && !longText.trim().equals("")) {
			template.assign("Die_Tour", getString(R.string.Die_Tour));
			template.assign("longtext", longText);
			
			template.parse("longtext");
		}
	}		
	
	
	/**
	 * Fills the collapsible description section. Each field below adds its sub-block only when
	 * present.
	 */
	private void assignTourDescription(DetailedTourOrPoi detailedTour, Template template) {
		
		// the <details> block starts closed from API level 14 on, open below
		if (Build.VERSION.SDK_INT >= 14) {
			template.assign("descriptionclosed", "");
		} else {
			// display more
			template.assign("descriptionclosed", " open");
		}
		
		// The section heading is always assigned, even if none of the sub-blocks below is parsed.
		template.assign("Beschreibung", getString(R.string.Beschreibung));
		
		String directions = detailedTour.getDirections();
		if (directions != null) {
			template.assign("Wegbeschreibung", getString(R.string.Wegbeschreibung));
			template.assign("directions", directions);
			
			template.parse("directions");
		}
		
		String tip = detailedTour.getTip();
		if (tip != null) {
			template.assign("Tipp", getString(R.string.Tipp));
			template.assign("tip", tip);
			
			template.parse("tip");
		}
		
		// Properties become lines of the form "- text<br />", one per property, in list order.
		if (detailedTour.hasProperties()) {
			template.assign("Eigenschaften", getString(R.string.Eigenschaften));
			String propertyString = "";
			
			ArrayList<Property> properties = detailedTour.getProperties();
			for (int i = 0; i < properties.size(); i++) {
				propertyString = propertyString + "- " + properties.get(i).getText();
				propertyString = propertyString + "<br />";
			}
			
			template.assign("properties", propertyString);
			template.parse("properties");
		}

		if (detailedTour.getSeason() != null) {
			if (detailedTour.getSeason().hasValue()) {
				template.assign("Beste_Jahreszeit", getString(R.string.Beste_Jahreszeit));
				
				Season season = detailedTour.getSeason();
				// Months 1 to 12 map to variables season_1 to season_12. A month in season gets
				// the selected class and the customer color. Every other month is set to an empty
				// string, so its placeholder renders with no attributes.
				for (int i = 1; i < 13; i++) {
					String liClass = "";
					if (season.getHasSeason(i))
						liClass = "class=\"selected\" style=\"background-color: " + getCustomerColor() + ";\"";

					template.assign("season_".concat(Integer.toString(i)), liClass);
				}
				
				// Month labels for the season row are assigned by assignMonthAcronyms from the
				// base class, before the block is parsed.
				assignMonthAcronyms(template);				
				
				template.parse("bestSeason");
			}
		}

		String startingPoint = detailedTour.getStartingPoint();
		if (startingPoint != null) {
			template.assign("Startpunkt", getString(R.string.Startpunkt));
			template.assign("startingPoint", startingPoint);
			
			template.parse("startingPoint");
		}

		String destination = detailedTour.getDestination();
		if (destination != null) {
			template.assign("Zielpunkt", getString(R.string.Zielpunkt));
			template.assign("destination", destination);
			
			template.parse("destination");
		}

		String publicTransit = detailedTour.getPublicTransit();
		if (publicTransit != null) {
			template.assign("Oeffentliche_Verkehrsmittel", getString(R.string.Oeffentliche_Verkehrsmittel));
			template.assign("publicTransit", publicTransit);
			
			template.parse("publicTransit");
		}
		
		String gettingThere = detailedTour.getGettingThere();
		if (gettingThere != null) {
			template.assign("Anfahrt", getString(R.string.Anfahrt));
			template.assign("gettingThere", gettingThere);
			
			template.parse("gettingThere");
		}

		String parking = detailedTour.getParking();
		if (parking != null) {
			template.assign("Parken", getString(R.string.Parken));
			template.assign("parking", parking);
			
			template.parse("parking");
		}

		String additionalInformation = detailedTour.getAdditionalInformation();
		if (additionalInformation != null) {
			template.assign("Zusaetzliche_Informationen", getString(R.string.Zusaetzliche_Informationen));
			template.assign("additionalInformation", additionalInformation);
			
			template.parse("additionalInformation");
		}

		// Schwierigkeit is assigned again here with the same resource string used in the title
		// quickfacts. Each entry becomes "- type: value<br />".
		if (detailedTour.hasDifficulties()) {
			template.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
			String difficultyString = "";
			
			ArrayList<Difficulty> difficulties = detailedTour.getDifficulties();
			for (int i = 0; i < difficulties.size(); i++) {
				difficultyString = difficultyString + "- " + difficulties.get(i).getType() + ": ";
				difficultyString = difficultyString 
						+ difficulties.get(i).getValue() + "<br />";
			}
			
			template.assign("difficulties", difficultyString);
			template.parse("difficulties");
		}
		
		String equipment = detailedTour.getEquipment();
		if (equipment != null) {
			template.assign("Ausruestung", getString(R.string.Ausruestung));
			template.assign("equipment", equipment);
			
			template.parse("equipment");
		}
		
		String safetyGuidelines = detailedTour.getSafetyGuidelines();
		if (safetyGuidelines != null) {			
			template.assign("Sicherheitshinweise", getString(R.string.Sicherheitshinweise));
			template.assign("safetyGuidelines", safetyGuidelines);
			
			template.parse("safetyGuidelines");
		}
		
		// A coordinate with either component exactly 0 is treated as absent, and then no
		// coordinate block is shown.
		if (detailedTour.getLatitude() != 0 && detailedTour.getLongitude() != 0) {
			Coordinate coord = new Coordinate(detailedTour.getLatitude(), detailedTour.getLongitude());
			// The same start point is shown twice, once as a readable WGS84 string (which needs
			// the context) and once as a UTM string.
			template.assign("WGS84coordinate", coord.getReadableWsg84String(getContext()));
			template.assign("UTMcoordinate", coord.getReadableUtmString());
			template.assign("Startpunktkoordinaten", getString(R.string.Startpunktkoordinaten));
			
			template.parse("startingPointCoordinates");
		} 
	}
	
	
	/**
	 * Adds the elevation profile picture when the tour has a profile with an id. The picture is
	 * requested at the width read in the constructor.
	 */
	private void assignElevationProfile(DetailedTourOrPoi detailedTour,
			Template template) {
		
		ElevationProfile elevationProfile = detailedTour.getElevationProfile();
		if (elevationProfile != null && elevationProfile.getId() != null) {
			String imageId = elevationProfile.getId();
			String imageSrc = "image".concat(imageId);				
			
			ImageLoaderManager.TemplateImage imgToLoad = new ImageLoaderManager.TemplateImage(imageId, 
					this.mElevationProfileSize, imageSrc);
			addTemplateImage(imgToLoad);
			
			template.assign("elevationImage", imageSrc);
			// Both the element id ("image" plus id) and the raw profile id are assigned, so the
			// template can use either one.
			template.assign("elevationImageId", imageId);
			
			// The tour title is put into elevationImageTitle in encrypted form. If encryption
			// throws, only a stack trace is printed, the variable stays unassigned and the block
			// is still parsed.
			try {
				CryptoUtils crypto = CryptoUtils.getInstance();
				String encrypted = crypto.encryptString(detailedTour.getTitle());
				template.assign("elevationImageTitle", encrypted);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			template.assign("Hoehenprofil", getString(R.string.Hoehenprofil));
			
			// fullscreen link only from API level 14 on
			if (Build.VERSION.SDK_INT >= 14) {
				// The fullscreen sub-block must be parsed before elevationProfile so that the
				// parent includes it.
				template.parse("elevationProfile.fullscreenLink");
			}

			template.parse("elevationProfile");
		}
	}
	
	/**
	 * Fills the climbing details section when the mountaineering data reports values. The wrapper
	 * is parsed at the end even if none of its sub-blocks were.
	 */
	private void assignMountaineering(DetailedTourOrPoi detailedTour,
			Template template) {
		Mountaineering mountaineering = detailedTour.getMountaineering();
		if (mountaineering != null) {
			if (mountaineering.hasValues()) {

				// the <details> block starts closed from API level 14 on, open below
				if (Build.VERSION.SDK_INT >= 14) {
					template.assign("mountaineeringclosed", "");
				} else {
					// display open block
					template.assign("mountaineeringclosed", " open");
				}
				
				template.assign("Am_Berg", getString(R.string.Am_Berg));

				Exposition exposition = mountaineering.getExposition();
				// Exposition uses three label strings plus the description of the exposition
				// image.
				if (exposition != null) {
					template.assign("Exposition", 
							getString(R.string.Exposition));
					template.assign("Ausrichtung_Tour", 
							getString(R.string.Die_Ausrichtung_der_Tour_ist_in_schwarz_dargestellt_));
					template.assign("Exposition_Beschreibung", 
							getString(R.string.Exposition_Beschreibung));
					template.assign("exposition", exposition.getImageDescription());
					
					template.parse("mountaineering.exposition");
				}
				
				// The risk potential is shown as the string it arrives in, between two description
				// label parts.
				String riskPotentialNumber = mountaineering.getRiskPotentialNumber();
				if (riskPotentialNumber != null) {
					template.assign("Gefahrenpotential", 
							getString(R.string.Gefahrenpotential));
					template.assign("Gefahrenpotential_Teil1",
							getString(R.string.Gefahrenpotential_Beschreibung_Teil1));
					template.assign("Gefahrenpotential_Teil2",
							getString(R.string.Gefahrenpotential_Beschreibung_Teil2));
					template.assign("riskPotentialNumber", 
							riskPotentialNumber);
					
					template.parse("mountaineering.riskPotential");
				}
				
				// Wall height, rope length and extender count are each shown only when non-null.
				// Wall height gets " m" appended.
				if (mountaineering.getWallHeight() != null) {
					template.assign("Wandhoehe", getString(R.string.Wandhoehe));
					template.assign("wallHeight", mountaineering.getWallHeight() + " m");
					
					template.parse("mountaineering.wallHeight");
				}
				
				if (mountaineering.getRopelength() != null) {
					template.assign("Seillaenge", getString(R.string.Seillaenge));
					template.assign("ropelength", mountaineering.getRopelength());
					
					template.parse("mountaineering.ropelength");
				}
				
				if (mountaineering.getLongExtender() != null) {
					template.assign("Anzahl_Expressschlingen", getString(R.string.Anzahl_Expressschlingen));
					template.assign("longExtender", mountaineering.getLongExtender());
					
					template.parse("mountaineering.longExtender");
				}
				
				BelayProperties belayStation = mountaineering
						.getBelayStationProperties();
				// The belay rows need an object that reports a value. The display text comes from
				// getPropertyString with the context.
				if (belayStation != null) {
					if (belayStation.hasValue()) {
						template.assign("Standplaetze", getString(R.string.Standplaetze));
						template.assign("belayStation", 
								belayStation.getPropertyString(getContext()));
						
						template.parse("mountaineering.belayStation");
					}
				}
				
				BelayProperties intermediateBelay = mountaineering
						.getIntermediateBelayProperties();
				if (intermediateBelay != null) {
					if (intermediateBelay.hasValue()) {
						template.assign("Zwischensicherung", getString(R.string.Zwischensicherung));
						template.assign("intermediateBelay", 
								intermediateBelay.getPropertyString(getContext()));
						
						template.parse("mountaineering.intermediateBelay");
					}
				}
				
				// Approach, climb and descent rows each need a positive duration and a non-null
				// meter value. Dauer and Hoehenmeter are assigned again before each parse because
				// each sub-block takes the values current at its parse.
				if (mountaineering.getJoinPointDuration() > 0
						&& mountaineering.getJoinPointMeter() != null) {
					template.assign("Zustieg", getString(R.string.Zustieg));
					template.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
					template.assign("Dauer", getString(R.string.Dauer));
					template.assign("joinPointMeter", mountaineering.getJoinPointMeter() + " m");
					template.assign("joinPointDuration", 
							TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 
							mountaineering.getJoinPointDuration()));
					
					template.parse("mountaineering.joinPoint");
				}
				
				if (mountaineering.getClimbingLengthDuration() > 0
						&& mountaineering.getClimbingLengthMeter() != null) {
					template.assign("Kletterlaenge", getString(R.string.Kletterlaenge));
					template.assign("Meter", getString(R.string.Meter));
					template.assign("Dauer", getString(R.string.Dauer));
					template.assign("climbingLengthMeter", mountaineering.getClimbingLengthMeter() + " m");
					template.assign("climbingLengthDuration", 
							TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 
							mountaineering.getClimbingLengthDuration()));
					
					template.parse("mountaineering.climbingLength");
				}
				
				if (mountaineering.getDescentDuration() > 0
						&& mountaineering.getDescentMeter() != null) {
					template.assign("Abstieg", getString(R.string.Abstieg));
					template.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
					template.assign("Dauer", getString(R.string.Dauer));
					template.assign("descentMeter", mountaineering.getDescentMeter() + " m");
					template.assign("descentDuration", 
							TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, 
							mountaineering.getDescentDuration()));
					
					template.parse("mountaineering.descent");
				}
				
				// The inspection date is passed through DateParser to get a readable string.
				if (mountaineering.getDayOfInspection() != null) {
					template.assign("Tag_der_Begehung", getString(R.string.Tag_der_Begehung));
					template.assign("dayOfInspection", 
							DateParser.getReadableDateString(mountaineering.getDayOfInspection()));
					
					template.parse("mountaineering.dayOfInspection");
				}
				
				if (mountaineering.getFirstAscent() != null) {
					template.assign("Erstbegehung", getString(R.string.Erstbegehung));
					template.assign("firstAscent", mountaineering.getFirstAscent());
					
					template.parse("mountaineering.firstAscent");
				}
				
				if (mountaineering.getCreatorMaintainer() != null) {
					template.assign("Erbauer_Unterhalt_durch", getString(R.string.Erbauer_Unterhalt_durch));
					template.assign("creatorMaintainer", mountaineering.getCreatorMaintainer());
					
					template.parse("mountaineering.creatorMaintainer");
				}
				
				// The parent is parsed last, so all the sub-blocks parsed above appear inside it.
				template.parse("mountaineering");
			}
		}
	}
	
	private void assignLastModified(DetailedTourOrPoi detailedTour, Template template) {
		
		Meta meta = detailedTour.getMeta();
		
		// With no meta or no date nothing is assigned, and the lastModified sub-block is left out.
		if (meta == null || meta.getDate() == null)
			return;
		
		String lastModified = meta.getDate().getLastModified();
		if (lastModified != null) {
			template.assign("Zuletzt_geaendert", getString(R.string.Zuletzt_geaendert));
			template.assign("am", getString(R.string.am));
			template.assign("lastModified", 
					DateParser.getReadableDateString(lastModified));
			
			// This is a sub-block of author, so it has to be parsed before the author block itself
			// is parsed.
			template.parse("author.lastModified");
		}
	}
	

	/**
	 * Get Rating String with filled and empty rating images;
	 * 
	 * @param rating
	 *            Has to be between 0 and 6
	 * 
	 * @return Rating with rating images.
	 */
	private String createSixPointsRating(int rating) {
		// Appends one filled box per point and then fills up to six with empty boxes, for example
		// 2 gives two filled and four empty. Values above 6 give that many filled boxes and no
		// empty ones.
		StringBuilder rBuilder = new StringBuilder();
		int i;

		for (i = 0; i < rating; i++)
			rBuilder.append(HTML_RATING_FILLED);
		for (i = rating; i < 6; i++)
			rBuilder.append(HTML_RATING_EMPTY);

		return rBuilder.toString();
	}
	

	/**
	 * Get Rating String with colored star symbols;
	 * 
	 * @param rating
	 *            Has to be between 0 and 5
	 * 
	 * @return Rating with star images.
	 */
	private String createFiveStarsRating(int rating) {

		StringBuilder rBuilder = new StringBuilder();

		// A rating of zero or below returns an empty string, with no grey stars. Otherwise 3 gives
		// three gold and two grey stars.
		if (rating > 0) {
			int i;

			for (i = 1; i <= rating; i++)
				rBuilder.append(HTML_STAR_FILLED);
			for (i = rating + 1; i < 6; i++)
				rBuilder.append(HTML_STAR_EMPTY);
		}

		return rBuilder.toString();
	}
	

	/**
	 * Joins the HTML of all comments in list order and registers each comment's thumbnails as a
	 * side effect.
	 */
	private String commentsToHtml(ArrayList<Comment> comments) {
		
		StringBuilder builder = new StringBuilder();			
		// A top padding break is added only when there is at least one comment.
		if (comments.size() > 0)
			builder.append("<br />"); // padding-top

		for (int i = 0; i < comments.size(); i++) {
			Comment comment = comments.get(i);
			builder.append(commentToHtml(i, comment));
			
			// register the comment's gallery images for loading
			if (comment.hasGalleryImages()) {
				// Each registered picture uses "image" plus its id, the same element id that
				// commentImageToHtml writes, so each load request matches its thumbnail.
				for (Images.Image image : comment.getGalleryImages()) {
					addTemplateImage(createThumbImage(image.getId(), 
							"image".concat(image.getId())));
				}
			}
		}
		
		return builder.toString();
	}
	
	
	private String commentToHtml(int index, Comment comment) {

		// The author and the description are HTML-encoded before insertion. A null author is
		// passed to String.format as is and prints as "null".
		String author = comment.getAuthorName();
		if (author != null)
			author = TextUtils.htmlEncode(author);
		String dayOfExperience = 
				DateParser.getReadableDateString(comment.getDayOfExperience());
		
		// When no readable date results, the slot is empty. Otherwise two line breaks separate the
		// date from the author.
		if (dayOfExperience == null)
			dayOfExperience = "";
		else
			dayOfExperience = "<br /><br />" + dayOfExperience;

		String rating = createFiveStarsRating(comment.getAssessment());		
		
		String description = comment.getDescription();
		// A null or empty description leaves its slot empty. Otherwise it gets the same two-break
		// prefix.
		if (description == null || description.equals(""))
			description = "";
		else
			description = "<br /><br />" + TextUtils.htmlEncode(description);

			
		
		// The argument order must match the five %s slots of COMMENT_TEMPLATE_STRING.
		return String.format(COMMENT_TEMPLATE_STRING, 
				author, dayOfExperience, rating, description,
				commentImagesToHtml(index, comment.getGalleryImages()));
	}
	

	private String commentImagesToHtml(int commentIndex, ArrayList<Images.Image> images) {
		
		String result = "";
		// A null or empty image list gives an empty string, so the comment gets no image row.
		if (images != null && images.size() > 0) {
			result = "<br />";
			for (int i = 0; i < images.size(); i++) {
				Images.Image image = images.get(i);
				// The loop index is the picture's position within its comment, and it becomes the
				// second number in the gallery link.
				result = result.concat(commentImageToHtml(commentIndex, i, image));
			}
		}
		
		return result;
	}
	
	
	private String commentImageToHtml(int commentIndex, int imageIndex, Images.Image image) {
		
		String id = "image".concat(image.getId());
		// A fixed locale keeps the formatted indexes in plain ASCII digits whatever the device
		// locale is.
		return String.format(Locale.GERMANY, COMMENT_IMAGE_STRING, 
				commentIndex, imageIndex, id);
	}
	
}
