/*
 * Builds the HTML fragments of a detail page for a tour or point of interest by filling named
 * blocks of a jtpl Template and parsing them. Each assign method sets a block's variables, then
 * parses it, and nested blocks are parsed before the block that holds them. Lists of related tours
 * and conditions are rendered straight to HTML with String.format, with placeholder image tags
 * whose ids are recorded as TemplateImage entries in mTemplateImages, which getTemplateImages
 * hands to the base class. The condition and comment counts are kept between calls so that
 * shouldUpdateContent can tell when a re-render is needed.
 */
package de.mirorix.templates;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.mirorix.adapters.DetailListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoaderManager.TemplateImage;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jtpl.Template;

public abstract class DetailedTourOrPoiTemplate extends TemplateBaseWithImages<DetailedTourOrPoi> {

	private int mThumbnailSize;
	private int mFaviconSize;
	private String mCustomerColor;
	/**
	 * Collects every image queued by the assign and toHtml methods during rendering; each entry
	 * pairs an image id with the HTML element id it must fill. Nothing in this class removes
	 * entries.
	 */
	private List<TemplateImage> mTemplateImages = new ArrayList<TemplateImage>();
	/**
	 * Last seen sizes of the condition and comment lists, compared against new data in
	 * shouldUpdateContent.
	 */
	private int mConditionsCount;
	private int mCommentsCount;

	public DetailedTourOrPoiTemplate(Context context) {
		super(context);

		mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mFaviconSize = context.getResources().getDimensionPixelSize(R.dimen.favicon_size);
		// The color int is printed as hex and its first two digits are dropped, e.g. 0xFF336699
		// gives "FF336699" and then "336699", leaving the six-digit RGB part that the list
		// templates put into an inline background-color.
		mCustomerColor = String.format("%X", context.getResources().getColor(R.color.customer_color)).substring(2);
		mConditionsCount = 0;
		mCommentsCount = 0;
	}

	/**
	 * Reports a change when the number of conditions or comments differs from the stored count,
	 * and updates the stored count at the same time. For example, a stored count of 2 with new
	 * data holding 3 conditions sets the count to 3 and returns true. Data without conditions
	 * resets a nonzero count to 0. When neither count changed, the base class decides.
	 */
	@Override
	protected boolean shouldUpdateContent(DetailedTourOrPoi newData) {
		boolean hasToBeUpdated = false;

		if (newData.hasConditions()) {
			if (newData.getConditions().size() != mConditionsCount) {
				mConditionsCount = newData.getConditions().size();
				hasToBeUpdated = true;
			}
		} else if (mConditionsCount > 0) {
			mConditionsCount = 0;
			hasToBeUpdated = true;
		}

		if (newData.hasComments()) {
			if (newData.getComments().size() != mCommentsCount) {
				mCommentsCount = newData.getComments().size();
				hasToBeUpdated = true;
			}
		} else if (mCommentsCount > 0) {
			mCommentsCount = 0;
			hasToBeUpdated = true;
		}

		// Both counts are refreshed before the base check, so a second call with the same data
		// returns whatever the base class returns.
		return hasToBeUpdated || super.shouldUpdateContent(newData);
	}

	protected void assignPlaceForMediaPlayer(DetailedTourOrPoi data, Template template) {
		// The placeholder block is emitted only when a guide type is enabled and the object
		// actually carries that media.
		if ((AppProperties.includeAudioGuide() && data.getAudio() != null) || (AppProperties.includeVideoGuide() && data.getVideo() != null)) {
			template.parse("extraSpaceForMediaPlayer");
		}
	}

	protected void assignOptionsBlock(DetailedTourOrPoi data, Template template) {
		if (AppProperties.hasCommunity() && data.supportsComments()) {
			template.assign("Bewerten_Kommentieren_Foto", getString(R.string.Bewerten_Kommentieren_Foto));
			template.assign("addcommentLink", "addcomment://" + data.getCategoryid() + "/" + data.getId());
			template.parse("addcomment");
		}

		if (AppProperties.shareWithFriends()) {
			template.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
			template.assign("sharingLink", "showsharingoptions://" + data.getType() + "/" + data.getId());
			template.parse("shareWithFriends");
		}

		if (AppProperties.canCreateConditions() && data.supportsConditions()) {
			template.assign("Aktuelle_Bedingung_anlegen", getString(R.string.Aktuelle_Bedingung_anlegen));
			template.assign("addconditionLink", "addcondition://" + data.getId());
			template.parse("addcondition");
		}

		if (AppProperties.hasShortcomingsDetective()) {
			template.assign("Feedback_an_das_Wegemanagement", AppProperties.getShortcomingsDetectiveTitle());
			template.assign("sendfeedbackLink", "sendfeedback://" + data.getId());
			template.parse("sendfeedback");
		}
	}

	protected void assignWeatherBlock(DetailedTourOrPoi data, Template template) {
		Weather weather = data.getWeather();
		// The whole weather block is skipped for missing or invalid weather, so none of its
		// variables are assigned.
		if (weather != null && weather.isValid()) {
			template.assign("Wetter", getString(R.string.Wetter));

			template.assign("objectId", data.getId());
			// The fullscreen link is offered only from Ice Cream Sandwich on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				template.parse("weather.fullscreenLink");
			}

			if (weather.hasImage()) {
				template.assign("weatherImageString", weather.getImageString());
				template.parse("weather.image");
			}

			if (weather.hasForecast()) {
				template.assign("forecast", weather.getForecast());
				template.parse("weather.forecast");
			}

			template.assign("maxTemp", weather.getMaxTemperature());
			template.assign("minTemp", weather.getMinTemperature());

			template.assign("powered_by_MetGIS", getString(R.string.powered_by_MetGIS));
			
			// The optional sub-blocks are parsed first, so they are included when the enclosing
			// "weather" block is parsed.
			template.parse("weather");
		}
	}

	protected void assignAuthorBlock(DetailedTourOrPoi data, Template template) {
		if (data.hasAuthorData()) {
			template.assign("Autor", getString(R.string.Autor));
			// The author name is HTML-encoded and defaults to an empty string when absent.
			template.assign("author", data.getMeta().getAuthor() != null ? TextUtils.htmlEncode(data.getMeta().getAuthor()) : "");
			// profile image
			if (data.getMeta().getAuthorFull() != null && data.getMeta().getAuthorFull().getProfileImageId() != null) {
				// The element id "image" plus the profile image id is both assigned to the
				// template and stored with the queued image, so the loader can later find the tag.
				String htmlId = "image" + data.getMeta().getAuthorFull().getProfileImageId();
				TemplateImage imgToLoad = createThumbImage(data.getMeta().getAuthorFull().getProfileImageId(), htmlId);
				addTemplateImage(imgToLoad);

				template.assign("authorImage", htmlId);
				template.parse("author.authorImage");
			}

			// source
			Source source = data.getMeta().getSource();
			if (source != null) {
				String name = source.getName();
				// When there is no display name, the source URL is shown instead. If neither
				// exists, the whole source sub-block is omitted.
				if (name == null) {
					name = source.getUrl();
				}
				if (name != null) {
					template.assign("source", TextUtils.htmlEncode(name));

					if (source.getUrl() != null) {
						template.assign("sourceLink", TextUtils.htmlEncode(source.getUrl()));
						template.parse("author.source.sourceLink");
					}

					if (source.getLogo() != null && source.getLogo().isLogo() && source.getLogo().getId() != null) {
						// The href attribute is built only when a URL exists, so a logo without a
						// URL renders without a link.
						template.assign("iconSourceLink", source.getUrl() != null ? "href=\"" + TextUtils.htmlEncode(source.getUrl()) + "\"" : "");
						template.assign("logoId", source.getLogo().getId());
						template.assign("api_key", AppProperties.getApiSettings().getApiKey());
						template.parse("author.source.sourceIcon");
					}

					template.parse("author.source");
				}
			}

			template.parse("author");
		}
	}

	/**
	 * The conditions HTML is built here, which also queues the images for its placeholders in
	 * mTemplateImages.
	 */
	protected void assignConditions(DetailedTourOrPoi data, Template template) {
		if (AppProperties.hasConditions() && data.hasConditions()) {
			template.assign("conditions", conditionsToHtml(data.getConditions()));
			template.assign("Aktuelle_Bedingungen", getString(R.string.Aktuelle_Bedingungen));
			template.assign("conditionsCount", Integer.toString(data.getConditions().size()));
			template.parse("conditions");
		}
	}

	protected void assignMonthAcronyms(Template template) {
		template.assign("Jan", getString(R.string.Jan));
		template.assign("Feb", getString(R.string.Feb));
		template.assign("Maer", getString(R.string.Maer));
		template.assign("Apr", getString(R.string.Apr));
		template.assign("Mai", getString(R.string.Mai));
		template.assign("Jun", getString(R.string.Jun));
		template.assign("Jul", getString(R.string.Jul));
		template.assign("Aug", getString(R.string.Aug));
		template.assign("Sep", getString(R.string.Sep));
		template.assign("Okt", getString(R.string.Okt));
		template.assign("Nov", getString(R.string.Nov));
		template.assign("Dez", getString(R.string.Dez));
	}

	protected String getCustomerColor() {
		return mCustomerColor;
	}

	protected int getFaviconSize() {
		return mFaviconSize;
	}

	/**
	 * Thumbnails are requested at the image_thumbnail_size dimension read in the constructor.
	 */
	protected TemplateImage createThumbImage(String imageId, String htmlTagId) {
		return new TemplateImage(imageId, mThumbnailSize, true, htmlTagId);
	}

	protected void addTemplateImage(TemplateImage image) {
		mTemplateImages.add(image);
	}

	@Override
	protected List<TemplateImage> getTemplateImages() {
		return mTemplateImages;
	}

	/**
	 * The placeholders are filled positionally by tourOrPoiToHtml and conditionToHtml, so changing
	 * their order or count requires changing the matching String.format argument lists.
	 */
	private static final String TOURORPOI_TEMPLATE_STRING = "<a href=\"showobject://%s/%s\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\"><img id=\"image%s\" src=\"%s\" class=\"titelbild\" /><div class=\"tourenicons\"><img id=\"imageCategory%s\" style=\"background-color:%s;\" src=\"\"/><br /><img src=\"%s\"/><br /><img id=\"imageSource%s\" src=\"\"/><br /></div><h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4><div class=\"quickfacts\">%s</div></div></div></a><hr />";
	private static final String CONDITION_TEMPLATE_STRING = "<a href=\"showobject://%s/%s\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\"><img id=\"image%s\" src=\"%s\" class=\"titelbild\" /><div class=\"tourenicons\"><img id=\"imageCategory%s\" style=\"background-color:%s;\" src=\"\"/><br /><img id=\"imageSource%s\" src=\"\"/><br /></div><h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4><p style=\"color:%s\">%s</p><div class=\"quickfacts\">%s</div><div class=\"quickfacts\">%s</div></div></div></a><hr />";

	/**
	 * Appends one HTML block per tour and queues up to three images for it. The thumbnail tag id
	 * uses the image id, while the category and source icon tag ids use the object id, matching
	 * the ids in TOURORPOI_TEMPLATE_STRING.
	 */
	protected String additionalToursToHtml(ArrayList<TourOrPoi> tours) {
		StringBuilder strb = new StringBuilder();
		for (TourOrPoi t : tours) {
			strb.append(tourOrPoiToHtml(t));

			if (t.getImageid() != null) {
				mTemplateImages.add(createThumbImage(t.getImageid(), "image" + t.getImageid()));
			}

			// add categoryIcon
			if (t.getIconName() != null) {
				mTemplateImages.add(new TemplateImage(t.getIconName(), "imageCategory" + t.getId()));
			}

			if (t.getFavicon() != null) {
				mTemplateImages.add(new TemplateImage(t.getFavicon(), mFaviconSize, "imageSource" + t.getId()));
			}
		}

		return strb.toString();
	}

	/**
	 * Works the same way as additionalToursToHtml but uses the condition layout. It queues its
	 * images through addTemplateImage, which adds to the same list.
	 */
	protected String conditionsToHtml(ArrayList<TourOrPoi> conditions) {
		StringBuilder strb = new StringBuilder();
		for (TourOrPoi cond : conditions) {
			strb.append(conditionToHtml(cond));

			if (cond.getImageid() != null) {
				addTemplateImage(createThumbImage(cond.getImageid(), "image" + cond.getImageid()));
			}

			// add categoryIcon
			if (cond.getIconName() != null) {
				addTemplateImage(new TemplateImage(cond.getIconName(), "imageCategory" + cond.getId()));
			}

			if (cond.getFavicon() != null) {
				addTemplateImage(new TemplateImage(cond.getFavicon(), mFaviconSize, "imageSource" + cond.getId()));
			}
		}

		return strb.toString();
	}

	private String tourOrPoiToHtml(TourOrPoi tour) {
		// The title is cut before encoding, so the 50-character limit counts raw characters rather
		// than HTML entities.
		String title = TextUtils.htmlEncode(cutLength(tour.getTitle()));

		String metaData = getString(R.string.Entfernung__) + " " + LocationUtils.getReadableDistanceFromCurrentLocation(tour);
		String defaultImage;
		// Only tours get the details line above the distance and the tour default image. Points of
		// interest show just the distance.
		if (tour.isTour()) {
			metaData = DetailListAdapter.getTourDetailsString(tour) + "<br />" + metaData;
			defaultImage = "file:///android_asset/tour_default.png";
		} else {
			defaultImage = "file:///android_asset/poi_default.png";
		}

		// An empty src is used when the object is not a top item.
		String type = tour.isTop() ? "file:///android_asset/icon_top.png" : "";

		return String.format(TOURORPOI_TEMPLATE_STRING, tour.getType(), tour.getId(), tour.getImageid(), defaultImage, tour.getId(), mCustomerColor, type,
				tour.getId(), title, metaData);
	}

	private String conditionToHtml(TourOrPoi condition) {
		String defaultImage = "file:///android_asset/condition_default.png";
		String title = TextUtils.htmlEncode(cutLength(condition.getTitle()));
		// The text color depends only on whether a risk description exists. The shown text falls
		// back from the risk description to the long text and then to the weather description, and
		// ends up empty if all three are null.
		String color = condition.getRiskDescription() != null ? "#851e1e" : "#404040";
		String description = condition.getRiskDescription();
		if (description == null) {
			description = condition.getLongText();
		}
		if (description == null) {
			description = condition.getWeatherDescription();
		}
		description = TextUtils.htmlEncode(cutLength(description));
		String distance = getString(R.string.Entfernung__) + " " + LocationUtils.getReadableDistanceFromCurrentLocation(condition);
		String date = getString(R.string.Datum) + ": " + DateParser.getReadableDateString(condition.getDayOfInspection());

		return String.format(CONDITION_TEMPLATE_STRING, condition.getType(), condition.getId(), condition.getImageid(), defaultImage, condition.getId(),
				mCustomerColor, condition.getId(), title, color, description, distance, date);
	}

	/**
	 * Null becomes an empty string. Longer text keeps its first 50 characters plus "...", so a
	 * 60-character title becomes 53 characters.
	 */
	private String cutLength(String in) {
		// cut strings beyond 50 characters
		if (in == null) {
			in = "";
		} else if (in.length() > 50) {
			in = in.substring(0, 50) + "...";
		}

		return in;
	}
}
