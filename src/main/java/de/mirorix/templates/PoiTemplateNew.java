/*
 * Renders the detail page of a point of interest by filling the "poiTemplateNew.html" template.
 * assignData runs a fixed sequence of block builders, and each one assigns variables and then
 * parses only the blocks whose data is present, so absent fields leave their blocks out. When the
 * object carries a MountainHut, the page also gets a contact line, open months, bed counts,
 * grouped properties and related tour lists. Images used by the HTML are registered with
 * addTemplateImage under the element ids written into the page. The property mapping is built once
 * in the constructor and is only read afterwards.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.MountainHut;
import de.mirorix.objects.Property;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sourceforge.jtpl.Template;

public class PoiTemplateNew extends DetailedTourOrPoiTemplate 
{
	/**
	 * Maps a hut property tag to the German category name it is listed under, and several tags
	 * share one category. The category names double as the keys matched in assignMountainHutBlock,
	 * so both places must use identical strings.
	 */
	private Map<String, String> mMountainHutPropertyMapping;
	
	public PoiTemplateNew(Context context) 
	{
		super(context);
		// The mapping must exist before any rendering, since assignMountainHutBlock reads it
		// without a null check.
		initPropertyMapping();
	}
	
	@Override
	protected String getTemplateFilename() 
	{
		return "poiTemplateNew.html";
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi data) 
	{
    	assignTitle(data, template);
    	assignDescriptionBlock(data, template);
    	assignWeatherBlock(data, template);
    	assignMountainHutBlock(data, template);
    	assignOptionsBlock(data, template);
    	assignAuthorBlock(data, template);
    	assignConditions(data, template);
    	assignTourRecommendations(data, template);
    	assignTransitTours(data, template);
    	assignAccessTours(data, template);
    	assignPlaceForMediaPlayer(data, template);
	}
	
	private void assignTitle(DetailedTourOrPoi currentObjectData, Template template) 
	{
		// Offline-Status des Objekts anhand der gespeicherten IDs setzen
		HashSet<String> saveOfflineSet = OAApiV1.instance(mContext).getSaveOfflineSet();
		// Marks the data object itself as saved offline when its id is in the stored offline set,
		// so rendering sets the flag as a side effect; it is never cleared here.
		if (saveOfflineSet.contains(currentObjectData.getId()))
			currentObjectData.setSavedOffline(true);
		
		String title = currentObjectData.getTitle();
		template.assign("title", title);

		if (currentObjectData.getImageid() != null)
		{
			// The same id is written into the page and given to the image loader, which is how the
			// loaded thumbnail finds its element; for example, image id "123" gives element id
			// "image123".
			String htmlId = "image".concat(currentObjectData.getImageid());
			ImageLoaderManager.TemplateImage imgToLoad = createThumbImage(
							currentObjectData.getImageid(), htmlId);
			template.assign("poiPreviewImage", htmlId);
			
			addTemplateImage(imgToLoad);
		}		
		String distance = currentObjectData.getDistanceString();
		template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		template.assign("distance", distance);
		// An altitude of 0 is treated as unknown and rendered as an empty string instead of "0".
		template.assign("altitude", currentObjectData.getAltitude() == 0 ? "" : 
			Integer.toString(currentObjectData.getAltitude()));
		
		if (currentObjectData.getIconName() != null)
		{
			// The icon is registered under element id "imageCategory" plus the object id, and the
			// object id itself is assigned for the page to reference.
			template.assign("imageCategoryObjectId", currentObjectData.getId());
			template.assign("imageCategoryColor", getCustomerColor());
			addTemplateImage(new ImageLoaderManager.TemplateImage(currentObjectData.getIconName(),
					"imageCategory".concat(currentObjectData.getId())));
		}
		if (currentObjectData.getFavicon() != null)
		{
			template.assign("imageSourceObjectId", currentObjectData.getId());
			addTemplateImage(new ImageLoaderManager.TemplateImage(currentObjectData.getFavicon(),
					getFaviconSize(),
					"imageSource".concat(currentObjectData.getId())));
		}
		// All title variables must be assigned before this parse, since parsing takes the values
		// assigned at that point.
		template.parse("title");
		
		// The quickfacts wrapper is output only when at least one inner fact was parsed, and the
		// inner block must be parsed before the outer one so its content lands inside it; phone is
		// currently the only fact.
		boolean parseQuickfacts = false;
		if (currentObjectData.getPhone() != null)
		{
			template.assign("phone", currentObjectData.getPhone());
			template.assign("phoneLink", currentObjectData.getPhoneHref());
			template.parse("quickfacts.phone");
			parseQuickfacts = true;
		}
		if (parseQuickfacts)
			template.parse("quickfacts");
		
		if (currentObjectData.getShortText() != null)
		{
			template.assign("shorttext", currentObjectData.getShortText());
			template.parse("shorttext");
		}
	}	

	private void assignDescriptionBlock(DetailedTourOrPoi currentObjectData, Template template) 
	{  	  
		template.assign("Beschreibung", getString(R.string.Beschreibung));
		
		// The contact section appears only for a hut that has a landlord name.
		if (currentObjectData.getMountainHut() != null && currentObjectData.getMountainHut().getLandlordName() != null)
		{
			Log.e(getClass(), "Has landlordname");
			template.assign("Kontakt", getString(R.string.Kontakt));
			template.assign("landlordName", currentObjectData.getMountainHut().getLandlordName());
			template.parse("contact");
		}
		
		boolean parseAddress = false;
		// Expects at least four address parts, where 0 and 1 form the street and 2 and 3 form the
		// town. Joining with a space and then trimming drops the separator when one part is empty:
		// "Dorfweg" and "" give "Dorfweg", and two empty parts give "", so that line is skipped.
		String[] addressArray = currentObjectData.getAddressStringArray();
		String street = (addressArray[0] + " " + addressArray[1]).trim();
		String town = (addressArray[2] + " " + addressArray[3]).trim();
		
		if (street.length() > 0)
		{
			template.assign("street", street);
			template.parse("address.street");
			parseAddress = true;
		}
		if (town.length() > 0)
		{
			template.assign("town", town);
			template.parse("address.town");
			parseAddress = true;
		}
		String email = currentObjectData.getEmail();
		if (email != null)
		{
			template.assign("email", email);
			template.parse("address.email");
			parseAddress = true;
		}		
		// Unlike email, the homepage string is length-checked rather than null-checked, so
		// getHomepageString is relied on to return a non-null value.
		String homepage = currentObjectData.getHomepageString();
		if (homepage.length() > 0)
		{
			template.assign("homepage", homepage);
			template.parse("address.homepage");
			parseAddress = true;
		}
		
		// The address heading and wrapper are emitted only if at least one of street, town, email
		// or homepage was parsed into it.
		if (parseAddress)
		{
			template.assign("Adresse", getString(R.string.Adresse));
			template.parse("address");
		}

		String descriptionText = currentObjectData.getLongText();
		// The long text is preferred, and a null or empty long text falls back to the short text.
		// In that case the short text can appear both near the title and as the description.
		if (descriptionText == null || descriptionText.length() == 0)
			descriptionText = currentObjectData.getShortText();
		
		if (descriptionText != null)
		{
			template.assign("Beschreibung", getString(R.string.Beschreibung));
			template.assign("description", descriptionText);
			template.parse("description");
		}	    
	  
		if (currentObjectData.getBusinessHours() != null && currentObjectData.getBusinessHours().length() > 0)
		{
			template.assign("Oeffnungszeiten", getString(R.string.Oeffnungszeiten));
			template.assign("businessHours", currentObjectData.getBusinessHours());
			template.parse("businessHours");
		}
		
		if (currentObjectData.getMountainHut() != null && currentObjectData.getMountainHut().hasOpenMonths())
		{
			ArrayList<String> openMonths = currentObjectData.getMountainHut().getOpenMonths();
			// Each month position i gets its own variable openMonths_i. An entry "O" in any letter
			// case marks it selected, with a class and the customer color; any other value or null
			// leaves it plain. For example, ["C","O"] selects only openMonths_1.
			for (int i = 0; i < openMonths.size(); i++)
			{
				String month = openMonths.get(i);
				String liClass;
				if (month != null && month.equalsIgnoreCase("O"))
					liClass = "class=\"selected\" style=\"background-color: " + getCustomerColor() + ";\"";
				else
					liClass = "";
				template.assign("openMonths_" + i, liClass);
			}
			
			// Month labels must be assigned before the openMonths block is parsed.
			assignMonthAcronyms(template);
			
			template.parse("openMonths");
		}
		
		if (currentObjectData.getFees()!= null)
		{
			template.assign("Gebuehren", getString(R.string.Gebuehren));
			template.assign("fees", currentObjectData.getFees());
			template.parse("fees");
		}
		if (currentObjectData.getPublicTransit() != null)
		{
			template.assign("Oeffentliche_Verkehrsmittel", getString(R.string.Oeffentliche_Verkehrsmittel));
			template.assign("publicTransit", currentObjectData.getPublicTransit());
			template.parse("publicTransit");
		}
		if (currentObjectData.getGettingThere() != null)
		{
			template.assign("Anfahrt", getString(R.string.Anfahrt));
			template.assign("gettingThere", currentObjectData.getGettingThere());
			template.parse("gettingThere");
		}
		if (currentObjectData.getParking() != null)
		{
			template.assign("Parken", getString(R.string.Parken));
			template.assign("parking", currentObjectData.getParking());
			template.parse("parking");
		}
	}
	
	private void assignMountainHutBlock(DetailedTourOrPoi currentObjectData, Template template) 
	{
		MountainHut mountainHut = currentObjectData.getMountainHut();
		if (mountainHut != null)
		{
			// This sub-block is parsed before the outer mountainHut block at the end, which is
			// what places it inside that block.
			if (mountainHut.isOfficialAvMountainHut())
				template.parse("mountainHut.officialAVHutLogo");
			
			// The hut category name is looked up in the POI category tree by the object's category
			// id. If the tree is unavailable or the id is not found, the category line is skipped.
			CategoryItem tree = OAApiV2.instance(mContext).getCategoryTree(mContext, TreeType.POI);
			if (tree != null)
			{
				CategoryItem item = tree.findById(currentObjectData.getCategoryid());
				if (item != null)
				{
					template.assign("mountainHutCategory", item.getName());
					template.parse("mountainHut.category");
				}
			}
				
			template.assign("AV_Klassifizierung", getString(R.string.AV_Klassifizierung));
			template.assign("Kategorien", getString(R.string.Kategorien));
			template.assign("Kategorie", getString(R.string.Kategorie));
			template.assign("Beschreibung_Kategorie_I", getString(R.string.Beschreibung_Kategorie_I));
			template.assign("Beschreibung_Kategorie_II", getString(R.string.Beschreibung_Kategorie_II));
			template.assign("Beschreibung_Kategorie_III", getString(R.string.Beschreibung_Kategorie_III));
			String label = mountainHut.getClassificationLabel();
			// A missing classification label is shown as the localized k_A_ string rather than
			// left blank.
			if (label == null)
				label = getString(R.string.k_A_);
			template.assign("avclassificationLabel", label);
			// Only positive bed counts are listed, and the outer bed count block appears only if
			// at least one of the three counts was positive.
			boolean parseBedCount = false;
			if (mountainHut.getBedCountRooms() > 0)
			{
				template.assign("Betten", getString(R.string.Betten));
				template.assign("bedCountRoom", Integer.toString(mountainHut.getBedCountRooms()));
				template.parse("mountainHut.bedCount.bedCountRoom");
				parseBedCount = true;
			}
			if (mountainHut.getBedCountCommunalBunks() > 0)
			{
				template.assign("Matratzenlager", getString(R.string.Matratzenlager));
				template.assign("bedCountCommunalBunks", Integer.toString(mountainHut.getBedCountCommunalBunks()));
				template.parse("mountainHut.bedCount.bedCountCommunalBunks");
				parseBedCount = true;
			}
			if (mountainHut.getBedCountWinterroom() > 0)
			{
				template.assign("Winterraum", getString(R.string.Winterraum));
				template.assign("bedCountWinterRoom", Integer.toString(mountainHut.getBedCountWinterroom()));
				template.parse("mountainHut.bedCount.bedCountWinterRoom");
				parseBedCount = true;
			}
			if (parseBedCount)
			{
				template.assign("Schlafplaetze", getString(R.string.Schlafplaetze));
				template.parse("mountainHut.bedCount");
			}
			
			
			// Turns the hut's flags into synthetic properties whose tags are keys of the property
			// mapping, so they are sorted into categories like the properties delivered with the
			// hut. The winter room key and heating flags are considered only when the hut has a
			// winter room.
			List<Property> properties = new ArrayList<Property>();
			if (mountainHut.isSeminarSuitable())
				properties.add(new Property("isSeminarSuitable", getString(R.string.fuer_Seminare_geeignet)));
			if (mountainHut.hasWinterRoom())
			{
				properties.add(new Property("mountainHutHasWinterRoom", getString(R.string.Winterraum_vorhanden)));
				if (mountainHut.winterRoomNeedsKey())
					properties.add(new Property("mountainHutWinterRoomNeedsKey", getString(R.string.Schluessel_erforderlich)));
				if (mountainHut.isWinterRoomHeated())
					properties.add(new Property("mountainHutWinterRoomHeated", getString(R.string.Winterraum_beheizt)));
			}
			if (mountainHut.hutNeedsKey())
				properties.add(new Property("mountainHutNeedsKey", getString(R.string.Schluessel_erforderlich)));
			
			// Delivered properties are appended after the synthetic ones, so within a category
			// their text follows the flag texts.
			if (mountainHut.getProperties() != null && mountainHut.getProperties().getProperty() != null && mountainHut.getProperties().getProperty().size() > 0)
				properties.addAll(mountainHut.getProperties().getProperty());

			Map<String, StringBuilder> propertyCategories = new HashMap<String, StringBuilder>();
			// Creates one empty builder per distinct category up front, so every mapped tag finds
			// a builder and an unused category can be detected by length zero.
			for (String category : mMountainHutPropertyMapping.values())
			{
				if (!propertyCategories.containsKey(category))
					propertyCategories.put(category, new StringBuilder());
			}
			for (Property p : properties)
			{
				// Tags absent from the mapping are dropped, and each matched text is followed by
				// "<br />". For example, Breakfast and HalfPension both land in "Verpflegung" as
				// "text1<br />text2<br />".
				String value = mMountainHutPropertyMapping.get(p.getTag());
				if (value != null)
					propertyCategories.get(value).append(p.getText()).append("<br />");
			}
			// Gefundene Eintraege parsen
			for (Map.Entry<String, StringBuilder> entry : propertyCategories.entrySet())
			{
				// A category key must equal one of the mapping values exactly, umlauts included,
				// to reach its sub-block. Each category parses its own sub-block, and empty ones
				// are skipped.
				if (entry.getKey().equals("Ausstattung") && entry.getValue().length() > 0)
				{
					template.assign("Ausstattung", getString(R.string.Ausstattung));
					template.assign("propEquipment", entry.getValue().toString());
					template.parse("mountainHut.propEquipment");
				}
				else
					if (entry.getKey().equals("Service") && entry.getValue().length() > 0)
					{
						template.assign("Service", getString(R.string.Service));
						template.assign("propService", entry.getValue().toString());
						template.parse("mountainHut.propService");
					}
					else
						if (entry.getKey().equals("Zahlungsmöglichkeiten") && entry.getValue().length() > 0)
						{
							template.assign("Zahlungsmoeglichkeiten", getString(R.string.Zahlungsmoeglichkeiten));
							template.assign("propPayment", entry.getValue().toString());
							template.parse("mountainHut.propPayment");
						}
						else
							if (entry.getKey().equals("Anfahrt/Zustiege") && entry.getValue().length() > 0)
							{
								template.assign("Anfahrt_Zustiege", getString(R.string.Anfahrt_Zustiege));
								template.assign("propGettingThere", entry.getValue().toString());
								template.parse("mountainHut.propGettingThere");
							}
							else
								if (entry.getKey().equals("Auszeichnungen (& Barrierefreiheit)") && entry.getValue().length() > 0)
								{
									template.assign("Auszeichnungen____Barrierefreiheit_", getString(R.string.Auszeichnungen____Barrierefreiheit_));
									template.assign("propAwards", entry.getValue().toString());
									template.parse("mountainHut.propAwards");
								}
								else
									if (entry.getKey().equals("Seminar") && entry.getValue().length() > 0)
									{
										template.assign("Seminar", getString(R.string.Seminar));
										template.assign("propSeminar", entry.getValue().toString());
										template.parse("mountainHut.propSeminar");
									}
									else
										if (entry.getKey().equals("Zugang zur Hütte") && entry.getValue().length() > 0)
										{
											template.assign("Zugang_zur_Huette", getString(R.string.Zugang_zur_Huette));
											template.assign("propAccess", entry.getValue().toString());
											template.parse("mountainHut.propAccess");
										}
										else
										if (entry.getKey().equals("Verpflegung") && entry.getValue().length() > 0)
										{
											template.assign("Verpflegung", getString(R.string.Verpflegung));
											template.assign("propCatering", entry.getValue().toString());
											template.parse("mountainHut.propCatering");
										}
										else
											if (entry.getKey().equals("Freizeit") && entry.getValue().length() > 0)
											{
												template.assign("Freizeit", getString(R.string.Freizeit));
												template.assign("propSparetime", entry.getValue().toString());
												template.parse("mountainHut.propSparetime");
											}
											else
												if (entry.getKey().equals("Winterraum") && entry.getValue().length() > 0)
												{
													template.assign("Winterraum", getString(R.string.Winterraum));
													template.assign("propWinterRoom", entry.getValue().toString());
													template.parse("mountainHut.propWinterRoom");
												}
			}
			// All sub-blocks are parsed above, so parsing the outer block now includes them. The
			// mountainHut block is output whenever a hut exists, even if it has no details.
			template.assign("Ausstattung", getString(R.string.Ausstattung));
			template.parse("mountainHut");	
		}
	}
	
	private void assignTourRecommendations(DetailedTourOrPoi currentObjectData, Template template) 
	{
		// The tour list is rendered to HTML by additionalToursToHtml and shown with its count; a
		// null or empty list skips the block.
		if (currentObjectData.getTourRecommendations() != null && currentObjectData.getTourRecommendations().size() > 0)
		{
			template.assign("tourRecommendations", additionalToursToHtml(currentObjectData.getTourRecommendations()));
			template.assign("Tourempfehlungen", getString(R.string.Tourempfehlungen));
			template.assign("tourRecommendationsCount", Integer.toString(currentObjectData.getTourRecommendations().size()));
			template.parse("tourRecommendations");
		}
	}
	
	private void assignTransitTours(DetailedTourOrPoi currentObjectData, Template template)
	{
		// Transit and access tours come from the hut rather than from the object itself, so both
		// sections need a hut to appear.
		if (currentObjectData.getMountainHut() != null && currentObjectData.getMountainHut().getTransitTours() != null
				&& currentObjectData.getMountainHut().getTransitTours().size() > 0)
		{
			template.assign("transitTours", additionalToursToHtml(currentObjectData.getMountainHut().getTransitTours()));
			template.assign("Touren_in_der_Umgebung", getString(R.string.Touren_in_der_Umgebung));
			template.assign("transitToursCount", Integer.toString(currentObjectData.getMountainHut().getTransitTours().size()));
			template.parse("transitTours");
		}
	}
	
	private void assignAccessTours(DetailedTourOrPoi currentObjectData, Template template)
	{		
		if (currentObjectData.getMountainHut() != null && currentObjectData.getMountainHut().getAccessTours() != null
				&& currentObjectData.getMountainHut().getAccessTours().size() > 0)
		{
			template.assign("accessTours", additionalToursToHtml(currentObjectData.getMountainHut().getAccessTours()));
			template.assign("Zustiege", getString(R.string.Zustiege));
			template.assign("accessToursCount", Integer.toString(currentObjectData.getMountainHut().getAccessTours().size()));
			template.parse("accessTours");
		}
	}
	
	/**
	 * A tag missing here never appears in the grouped property sections, so a new hut property tag
	 * needs an entry. A new category name also needs a matching branch in assignMountainHutBlock.
	 */
	private void initPropertyMapping()
	{
		mMountainHutPropertyMapping = new HashMap<String, String>();
		mMountainHutPropertyMapping.put("ShowerAndWC", "Ausstattung");
		mMountainHutPropertyMapping.put("Families", "Ausstattung");
		mMountainHutPropertyMapping.put("suitableForTheDisabled", "Ausstattung");
		
		mMountainHutPropertyMapping.put("wirelessCoverage", "Service");
		mMountainHutPropertyMapping.put("luggageTransport", "Service");
	
		mMountainHutPropertyMapping.put("ECCard", "Zahlungsmöglichkeiten");
		mMountainHutPropertyMapping.put("Creditcard", "Zahlungsmöglichkeiten");
		
		mMountainHutPropertyMapping.put("accessibleByCableway", "Anfahrt/Zustiege");
		mMountainHutPropertyMapping.put("accessibleByCar", "Anfahrt/Zustiege");
		
		mMountainHutPropertyMapping.put("mitKindernAufHütten", "Auszeichnungen (& Barrierefreiheit)");
		mMountainHutPropertyMapping.put("ecoLabel", "Auszeichnungen (& Barrierefreiheit)");
		mMountainHutPropertyMapping.put("soSchmeckenDieBerge", "Auszeichnungen (& Barrierefreiheit)");
		mMountainHutPropertyMapping.put("geniesserHuette", "Auszeichnungen (& Barrierefreiheit)");
		mMountainHutPropertyMapping.put("hikingfriendly", "Auszeichnungen (& Barrierefreiheit)");
	
		mMountainHutPropertyMapping.put("isSeminarSuitable", "Seminar");
		mMountainHutPropertyMapping.put("mountainHutSeminarDescription", "Seminar");
		
		mMountainHutPropertyMapping.put("mountainHutHasWinterRoom", "Winterraum");
		mMountainHutPropertyMapping.put("mountainHutWinterRoomNeedsKey", "Winterraum");
		mMountainHutPropertyMapping.put("mountainHutWinterRoomHeated", "Winterraum");
		mMountainHutPropertyMapping.put("mountainHutWinterRoomDescription", "Winterraum");
		
		mMountainHutPropertyMapping.put("mountainHutNeedsKey", "Zugang zur Hütte");
		mMountainHutPropertyMapping.put("mountainHutKeyDescription", "Zugang zur Hütte");
		
		mMountainHutPropertyMapping.put("Breakfast", "Verpflegung");
		mMountainHutPropertyMapping.put("a_la_Carte", "Verpflegung");
		mMountainHutPropertyMapping.put("HalfPension", "Verpflegung");
		mMountainHutPropertyMapping.put("FullPension", "Verpflegung");
	
		mMountainHutPropertyMapping.put("climbingWall", "Freizeit");
		mMountainHutPropertyMapping.put("CrossCountrySki", "Freizeit");
		mMountainHutPropertyMapping.put("SnowShoeHiking", "Freizeit");
		mMountainHutPropertyMapping.put("LudgeRuns", "Freizeit");
		mMountainHutPropertyMapping.put("Skitours", "Freizeit");
		mMountainHutPropertyMapping.put("Mountainbike", "Freizeit");	
	}
}
