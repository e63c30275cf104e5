/*
 * Fills the HTML template for a condition report with an object's data: title, quick facts,
 * descriptions, weather, sharing and delete options, and nearby objects. assignData runs the
 * blocks in a fixed sequence. Each block assigns variables and parses only the sections that have
 * data, so sections without data stay out of the output. Images are not written inline; they are
 * queued with addTemplateImage under HTML ids built from the object or image id.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.community.UserData;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoaderManager;

import java.util.HashSet;

import net.sourceforge.jtpl.Template;

/**
 * Template class to parse conditionTemplate.html
 * 
 */
public class ConditionTemplate extends DetailedTourOrPoiTemplate
{
	public ConditionTemplate(Context context)
	{
		super(context);
	}

	@Override
	protected String getTemplateFilename()
	{
		return "conditionTemplate.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi data)
	{
		assignTitle(data, template);
		assignDescriptionBlock(data, template);
		assignWeatherBlock(data, template);
		assignConditionOptionsBlock(data, template);
		assignAuthorBlock(data, template);
		assignRelatedObjects(data, template);
	}

	/**
	 * Besides filling the title section, this marks the object as saved offline when its id is in
	 * the API's offline set; the flag is never cleared here.
	 */
	private void assignTitle(DetailedTourOrPoi currentObjectData, Template template)
	{
		HashSet<String> saveOfflineSet = OAApiV1.instance(mContext).getSaveOfflineSet();
		if (saveOfflineSet.contains(currentObjectData.getId()))
		{
			currentObjectData.setSavedOffline(true);
		}

		String title = currentObjectData.getTitle();

		// The title is HTML-escaped; a null title is assigned as null.
		template.assign("title", title == null ? null : TextUtils.htmlEncode(title));

		if (currentObjectData.getImageid() != null)
		{
			// The element id is "image" followed by the image id, so image id 42 gives image42,
			// which ties the queued thumbnail to its tag.
			String htmlId = "image".concat(currentObjectData.getImageid());
			ImageLoaderManager.TemplateImage imgToLoad = createThumbImage(currentObjectData.getImageid(),
					htmlId);
			template.assign("conditionPreviewImage", htmlId);
			addTemplateImage(imgToLoad);
		}
		
		String distance = currentObjectData.getDistanceString();
		
		template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		template.assign("distance", distance);
		// An altitude of 0 is shown as empty text instead of 0.
		template.assign("altitude", currentObjectData.getAltitude() == 0 ? "" : Integer.toString(currentObjectData.getAltitude()));

		if (currentObjectData.getIconName() != null)
		{
			template.assign("imageCategoryObjectId", currentObjectData.getId());
			template.assign("imageCategoryColor", getCustomerColor());
			addTemplateImage(new ImageLoaderManager.TemplateImage(currentObjectData.getIconName(),
					"imageCategory".concat(currentObjectData.getId())));
		}

		if (currentObjectData.getFavicon() != null)
		{
			template.assign("imageSourceObjectId", currentObjectData.getId());
			addTemplateImage(new ImageLoaderManager.TemplateImage(currentObjectData.getFavicon(),
					getFaviconSize(), "imageSource".concat(currentObjectData.getId())));
		}

		// Parsed only after all title variables and images are assigned, so the section picks them
		// all up.
		template.parse("title");

		// Tracks whether any quick fact was filled; the enclosing quickfacts section is parsed
		// only then, and after its inner sections.
		boolean parseQuickfacts = false;

		if (currentObjectData.getDayOfInspection() != null)
		{
			template.assign("Datum", getString(R.string.Datum));
			template.assign("dayOfInspection",
					DateParser.getReadableDateString(currentObjectData.getDayOfInspection()));

			template.parse("quickfacts.dayOfInspection");
			parseQuickfacts = true;
		}

		if (currentObjectData.getPhone() != null)
		{
			template.assign("phone", currentObjectData.getPhone());
			template.assign("phoneLink", currentObjectData.getPhoneHref());
			template.parse("quickfacts.phone");
			parseQuickfacts = true;
		}

		if (parseQuickfacts)
		{
			template.parse("quickfacts");
		}

		if (currentObjectData.getShortText() != null)
		{
			// The short text is assigned without HTML escaping, unlike the title and the risk
			// description.
			template.assign("shorttext", currentObjectData.getShortText());
			template.parse("shorttext");
		}
	}

	private void assignDescriptionBlock(DetailedTourOrPoi currentObjectData, Template template)
	{
		template.assign("Aktuelle_Bedingung", getString(R.string.Aktuelle_Bedingung));
		template.assign("Beschreibung", getString(R.string.Beschreibung));

		String riskDescription = currentObjectData.getRiskDescription();

		if (riskDescription != null)
		{
			template.assign("Aktuelle_Gefahren", getString(R.string.Aktuelle_Gefahren));
			template.assign("riskDescription", TextUtils.htmlEncode(riskDescription));
			template.parse("riskDescription");
		}

		String description = currentObjectData.getLongText();

		// A null or empty long text falls back to the short text; if both are null, no description
		// section is output.
		if (description == null || description.length() == 0)
		{
			description = currentObjectData.getShortText();
		}

		if (description != null)
		{
			template.assign("Beschreibung", getString(R.string.Beschreibung));
			template.assign("description", description);
			template.parse("description");
		}

		String weather = currentObjectData.getWeatherDescription();

		if (weather != null)
		{
			// The variable is named Wetter_Bedingung but holds the Wetter string.
			template.assign("Wetter_Bedingung", getString(R.string.Wetter));
			template.assign("weather", TextUtils.htmlEncode(weather));
			template.parse("conditionWeather");
		}
	}

	private void assignConditionOptionsBlock(DetailedTourOrPoi currentObjectData, Template template)
	{
		if (AppProperties.shareWithFriends())
		{
			template.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
			template.assign("sharingLink", "showsharingoptions://".concat(currentObjectData.getType())
					.concat("/").concat(currentObjectData.getId()));
			template.parse("shareWithFriends");
		}

		// The delete option appears only when the community feature is on and the logged-in user
		// is the object's author.
		if (AppProperties.hasCommunity() && UserData.userLoggedIn()
				&& UserData.getUserId() == currentObjectData.getAuthorId())
		{
			template.assign("Aktuelle_Bedingung_loeschen",
					getString(R.string.Aktuelle_Bedingung_loeschen));
			template.assign("deleteobjectLink",
					"deleteobject://".concat(currentObjectData.getId()));
			template.parse("mycondition");
		}
	}
	
	/**
	 * Nothing is output when the related list is null or empty; otherwise its size and the HTML
	 * from additionalToursToHtml fill the section.
	 */
	private void assignRelatedObjects(DetailedTourOrPoi currentObjectData, Template template)
	{
		if (currentObjectData.getRelatedObjects() != null && currentObjectData.getRelatedObjects().size() > 0)
		{
			template.assign("In_der_Naehe", getString(R.string.In_der_Naehe));
			template.assign("relatedObjectsCount", ""+currentObjectData.getRelatedObjects().size());
			template.assign("relatedOOI", additionalToursToHtml(currentObjectData.getRelatedObjects()));
			template.parse("relatedOOI");
		}
	}
}
