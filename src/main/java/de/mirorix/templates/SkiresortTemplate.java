/*
 * Renders a ski resort detail page by filling the jtpl HTML template skiresortTemplate.html from a
 * DetailedTourOrPoi. assignData first sets the localized labels. It then calls fixed helpers for
 * lifts, slopes, snow, infogram and family features, and after them fills the contact, author and
 * source blocks. Each optional section is parsed only when its data is present. Lift and slope
 * gauges are embedded as Base64 images built by PercentageView. The preview image picked in
 * assignData is kept in mImage, so the base class can load it into the WebView once the page has
 * finished loading.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Misc;
import de.mirorix.objects.Property;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.Source;
import de.mirorix.utils.CryptoUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.ImageLoaderManager.TemplateImage;
import de.mirorix.utils.Log;
import de.mirorix.views.PercentageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sourceforge.jtpl.Template;

public class SkiresortTemplate extends TemplateBaseWithImages<DetailedTourOrPoi> {


	/**
	 * Font size passed to every PercentageView gauge, for lifts and for slopes.
	 */
	private static final int PERCENTAGE_VIEW_FONTSIZE = 20;
	/**
	 * Asset URL of the active snowflake icon; assignInfogram writes it into img src attributes.
	 */
	private static final String flockActivePath = "file:///android_asset/flocke_aktiv.png";
	private static final String flockInactivePath = "file:///android_asset/flocke_inaktiv.png";
	/**
	 * Preview image created in assignData when the item has an image id, and returned by
	 * getTemplateImages for loading after the page finishes.
	 */
	private TemplateImage mImage;
	/**
	 * Gauge size in pixels, read once from dimension resources in the constructor and used by both
	 * the lift gauge and the slope gauge.
	 */
	private int mPercentageViewWidth;
	private int mPercentageViewHeight;

	public SkiresortTemplate(Context context) {
		super(context);
		mPercentageViewHeight = context.getResources().getDimensionPixelSize(R.dimen.skiresort_percentageview_height);
		mPercentageViewWidth = context.getResources().getDimensionPixelSize(R.dimen.skiresort_percentageview_width);
	}

	@Override
	protected String getTemplateFilename() {
		return "skiresortTemplate.html";
	}
	
	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size, after laying it out again at
	 * its current bounds. The view must already have a nonzero width and height, because
	 * Bitmap.createBitmap rejects zero dimensions.
	 */
	public static Bitmap getViewBitmap(View v) {
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	    v.draw(c);

	    return b;
	}
	
	@Override
	protected void assignData(final Template template, final DetailedTourOrPoi data) {
			
		/* Mark the item as saved offline if it is contained in the offline set */
		HashSet<String> saveOfflineSet =  OAApiV1.instance(getContext()).getSaveOfflineSet();
		// The flag is only ever set here, never cleared, so an item that was already marked stays
		// marked.
		if (saveOfflineSet.contains(data.getId())) {
			data.setSavedOffline(true);
		}
		
		// Labels are assigned before the title check, so they are in place even when the method
		// returns early.
		assignStaticStrings(template);
		
		String param = null;

		final String title = data.getTitle();
		if (title != null) {
			template.assign("title", TextUtils.htmlEncode(title));
		} else {
			// Without a title nothing below is assigned or parsed, so template.out() yields the
			// template with none of its optional blocks.
			return;
		}
		
		final Skiresort skiresort = data.getSkiresort();


		param = null;
		if (skiresort != null && skiresort.getTransmissionTime() != null ) {
			param = DateParser.getReadableDateString(skiresort.getTransmissionTime());
		}
		// Covers both a missing transmission time and a date string that DateParser turns into
		// null or an empty string.
		if (param == null || param.equals("")) {
			param = getString(R.string.Keine_Angabe);
		}


		template.assign("transmissionTime", param);

		
		final String imageid = data.getImageid();
		if (imageid != null) {
			// The image is requested at the thumbnail dimension and tied to the element id
			// skiresortPreviewImage.
			mImage = new ImageLoaderManager.TemplateImage(imageid, getContext().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size), "skiresortPreviewImage");
			param = imageid;
		} else {
			param = "";
		}
		template.assign("imageId", param);
		
		//set image title
		try {
			final CryptoUtils crypto = CryptoUtils.getInstance();
			// The title goes through CryptoUtils.encryptString; if that throws, the exception is
			// only printed and imageTitle stays unassigned.
			param = crypto.encryptString(data.getTitle());
			template.assign("imageTitle", param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		param = data.getLongText();
		if (param != null) {
			template.assign("longText", param);
			// Assigning alone does not show the text; the longText block appears only because it
			// is parsed here.
			template.parse("longText");
		}
		
		assignLifts(data, template);
		
		assignSlopes(data, template);
		
		assignSnow(data, template);
		
		assignInfogram(data, template);
		
		// Both texts come from the resort's misc data, and each block is parsed only when its own
		// text is non-null.
		if(skiresort!=null && skiresort.getMisc()!=null){
			param=skiresort.getMisc().getSkiText();
			
			if (param!= null) {
				template.assign("skiText", param);
				template.parse("skiText");
			}
			
			param=skiresort.getMisc().getNordicText();
			if (param!= null) {
				template.assign("nordicText", param);
				template.parse("nordicText");
			}
		}
		
		
		assignFamilyClassification(data, template);
		

		boolean parseContactBlock = false;
		final String addressArray[] = data.getAddressStringArray();
		if (addressArray != null) {
			Log.v(getClass(),"addresses not NULL");
		}
		
		// Below, entries 0 to 3 are read as street, house number, postal code and town, joined in
		// pairs; the array must hold at least four non-null strings.
		if (addressArray.length > 0) {
			Log.v(getClass(),"address 1 = " + addressArray[0]);
		}
		
		
		template.assign("street", TextUtils.htmlEncode(addressArray[0] + " " + addressArray[1]));
		template.assign("town", TextUtils.htmlEncode(addressArray[2] + " " + addressArray[3]));
		// The address sub-block is shown when any one of the four parts is non-empty. Setting
		// parseContactBlock is what later makes the enclosing contact block appear.
		if(!addressArray[0].equals("") || !addressArray[1].equals("")|| !addressArray[2].equals("")
				|| !addressArray[3].equals(""))
		{
			template.parse("contact.address");
			parseContactBlock = true;
		}
		
		final String phoneArray[] = data.getPhoneStringArray();
		// Entry 0 is the displayed number, entry 1 its link form and entry 2 the fax. Only the
		// number and the fax decide whether the phone block is shown.
		template.assign("phone", TextUtils.htmlEncode(phoneArray[0]));
		template.assign("phoneLink", TextUtils.htmlEncode(phoneArray[1]));
		template.assign("fax", TextUtils.htmlEncode(phoneArray[2]));
		if(!phoneArray[0].equals("") || !phoneArray[2].equals("")) {
			template.parse("contact.phone");
			parseContactBlock = true;
		}
		

		
		String email = data.getEmail();
		if (email == null) {
			email = "";
		}
		template.assign("email", TextUtils.htmlEncode(email));
		
		param = data.getHomepageString();
		// Unlike email, a missing homepage is assigned as null rather than as an empty string.
		template.assign("homepage", param != null ? TextUtils.htmlEncode(param) : null);
		if(!email.equals("") || (param != null && !param.equals(""))) {
			template.parse("contact.email");
			parseContactBlock = true;
		}
		
		// Sub-blocks are parsed before their parent, so the contact section is emitted only when
		// at least one of address, phone or email was parsed.
		if (parseContactBlock) {
			template.parse("contact");
		}
		
		final Meta meta = data.getMeta();
		if (meta != null) {
			param = meta.getAuthor();
			if (param != null) {
				template.assign("author", TextUtils.htmlEncode(param));
				template.parse("author");
			}
		}
		
		if (meta != null) {
			final Source source = meta.getSource();
			// A source with a null name or url still produces the source block, with that field
			// left empty.
			if (source != null) {
				param = source.getName();
				if (param == null) {
					param = "";
				}
				template.assign("name", TextUtils.htmlEncode(param));
				
				param = source.getUrl();
				if (param == null) {
					param = "";
				}
				template.assign("url", TextUtils.htmlEncode(param));
				template.parse("source");
			}
		}
		
		//extra space when an audio or video guide is shown
		if (( AppProperties.includeAudioGuide() && data.getAudio() != null) || ( AppProperties.includeVideoGuide() && data.getVideo() != null) ) {
			template.parse("extraSpace");
		}

	}
	
	private void assignStaticStrings(Template template) {
		
		template.assign("Lifte__offen_ges__", getString(R.string.Lifte__offen_ges__));
		template.assign("Pisten__offen_", getString(R.string.Pisten__offen_));
		template.assign("Schnee", getString(R.string.Schnee));
		template.assign("Berg", getString(R.string.Berg));
		template.assign("Tal", getString(R.string.Tal));
		template.assign("Schneehöhe", getString(R.string.Schneehoehe));
		template.assign("Neuschnee", getString(R.string.Neuschnee));
		template.assign("Wetter", getString(R.string.Wetter));
		template.assign("Heute", getString(R.string.Heute));
		template.assign("Morgen", getString(R.string.Morgen));
		template.assign("Schneezustand", getString(R.string.Schneezustand));
		template.assign("Letzter_Schneefall", getString(R.string.Letzter_Schneefall));
		template.assign("Infogramm", getString(R.string.Infogramm));
		template.assign("Beschreibung", getString(R.string.Beschreibung));
		template.assign("Ski_Snowboard", getString(R.string.Ski___Snowboard));
		template.assign("Nordic_Winterwandern", getString(R.string.Nordic___Winterwandern));
		template.assign("Familie_Kinder", getString(R.string.Familie___Kinder));
		template.assign("Kontakt", getString(R.string.Kontakt));
		template.assign("Autor", getString(R.string.Autor));
		template.assign("Quelle", getString(R.string.Quelle));
		template.assign("Stand", getString(R.string.Stand));

	}
	
	/**
	 * Builds the lift gauge and the "open/total" label. Example: 12 lifts, 6 open, percentage 50
	 * gives a 50 percent gauge and "6/12".
	 */
	private void assignLifts(DetailedTourOrPoi currentObjectData, Template template) {
		final Skiresort skiresort = currentObjectData.getSkiresort();
		Skiresort.General general;
		int liftsTotal = 0;
		int liftsOpen = 0;
		int liftsPercent;
		boolean isOpened = false;

		if (skiresort != null) {
			general = skiresort.getGeneral();
			isOpened = skiresort.isOpened();

			if (general != null) {
				liftsTotal = general.getLiftsTotal();
				liftsOpen = general.getLiftsOpen();
			}

		}

		liftsPercent = skiresort != null ? skiresort.getOpenedLiftsPercentage() : 0;

		// The no-data gauge is used when no lift total is known, or when the resort is reported
		// open yet 0 percent of lifts are open. With 12 lifts and 0 percent on a closed resort, a
		// 0 percent gauge with "0/12" is shown instead.
		if (liftsTotal == 0 || (liftsTotal != 0 && liftsPercent == 0 && isOpened)) {

			// This gauge gets two fixed-colour gradient drawables, a value of 0 and the "Keine
			// Angabe" text, and the lift count label is left empty.
			template.assign("BASE64StringLifts", PercentageView.getPercentageViewAsBase64(getContext(), mPercentageViewWidth, mPercentageViewHeight, PercentageView.getGradientDrawable(Color.rgb(142, 223, 105), Color.rgb(57, 133, 19)),
					PercentageView.getGradientDrawable(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)), PERCENTAGE_VIEW_FONTSIZE, 0, getString(R.string.Keine_Angabe)));
			template.assign("liftsOpen", "");
		} else {
			template.assign("BASE64StringLifts", PercentageView.getPercentageViewAsBase64(getContext(), mPercentageViewWidth, mPercentageViewHeight, PERCENTAGE_VIEW_FONTSIZE, liftsPercent, null));
			template.assign("liftsOpen", liftsOpen+"/"+liftsTotal);
		}

	}

	/**
	 * Works like assignLifts, but decides by the total slope length and labels the gauge with the
	 * percentage itself. For example, 40 gives "40 %".
	 */
	private void assignSlopes(DetailedTourOrPoi currentObjectData, Template template) {
		final Skiresort skiresort = currentObjectData.getSkiresort();
		Skiresort.General general;
		int slopesTotal = 0;
		int slopesPercent = 0;
		boolean isOpened = false;

		if (skiresort != null) {
			general = skiresort.getGeneral();
			isOpened = skiresort.isOpened();

			if (general != null) {
				slopesTotal = general.getLengthTotal();
			}

		}
		slopesPercent = skiresort != null ? skiresort.getOpenedSlopesPercentage() : 0;


		if (slopesTotal == 0 || (slopesTotal != 0 && slopesPercent == 0 && isOpened)) {
			template.assign("BASE64StringSlopes", PercentageView.getPercentageViewAsBase64(getContext(), mPercentageViewWidth, mPercentageViewHeight, PercentageView.getGradientDrawable(Color.rgb(142, 223, 105),
					Color.rgb(57, 133, 19)), PercentageView.getGradientDrawable(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)), PERCENTAGE_VIEW_FONTSIZE, 0, getString(R.string.Keine_Angabe)));
			template.assign("slopesOpen",  "");
		} else {

			template.assign("BASE64StringSlopes", PercentageView.getPercentageViewAsBase64(getContext(), mPercentageViewWidth, mPercentageViewHeight, PERCENTAGE_VIEW_FONTSIZE, slopesPercent, null));
			template.assign("slopesOpen", slopesPercent+" %");
		}

	}

	private void assignSnow(DetailedTourOrPoi currentObjectData, Template template) {
		final Skiresort skiresort = currentObjectData.getSkiresort();
		Skiresort.Snow snow;
		Skiresort.General general;
		int liftsTotal = 0;
		int slopesTotal = 0;
		// -1 marks a snow value that was never read because the resort or its snow data is
		// missing.
		int schneehoeheTal = -1;
		int schneehoeheBerg = -1;
		int neuschneeTal = -1;
		int neuschneeBerg = -1;
		String schneezustandBerg = null;
		String letzterSchneefall = null;

		if (skiresort != null) {
			snow = skiresort.getSnow();

			if (snow != null) {
				schneehoeheTal = snow.getSnowfallTotalBase();
				schneehoeheBerg = snow.getSnowfallTotalTop();
				neuschneeTal = snow.getSnowfallBase();
				neuschneeBerg = snow.getSnowfallTop();
				schneezustandBerg = snow.getSnowQualityTop();
				letzterSchneefall = snow.getLastSnowfall();
			}

			general = skiresort.getGeneral(); 

			if (general != null) {
				slopesTotal = general.getLengthTotal();
				liftsTotal = general.getLiftsTotal();
			}
		}


		// A value is shown only when it was read and the resort has both lifts and slope length.
		// For example, a valley depth of 80 with 10 lifts and 45 of slope length gives "80 cm",
		// while the same depth with 0 lifts gives the k_A_ string.
		if (schneehoeheTal == -1 || liftsTotal == 0 || slopesTotal == 0) {
			template.assign("SnowBottom", getString(R.string.k_A_));
		} else {
			template.assign("SnowBottom", schneehoeheTal+" cm");
		}
		if (schneehoeheBerg == -1 || liftsTotal == 0 || slopesTotal == 0) {
			template.assign("SnowTop", getString(R.string.k_A_));
		} else {
			template.assign("SnowTop", schneehoeheBerg+" cm");
		}
		if (neuschneeTal == -1 || liftsTotal == 0 || slopesTotal == 0) {
			template.assign("FreshSnowBottom", getString(R.string.k_A_));
		} else {
			template.assign("FreshSnowBottom", neuschneeTal+" cm");
		}
		if (neuschneeBerg == -1 || liftsTotal == 0 || slopesTotal == 0) {
			template.assign("FreshSnowTop", getString(R.string.k_A_));
		} else {
			template.assign("FreshSnowTop", neuschneeBerg+" cm");
		}

		if (schneezustandBerg == null || schneezustandBerg.equals("")) {
			template.assign("SnowCondition", getString(R.string.Keine_Angabe));
		} else {
			template.assign("SnowCondition", TextUtils.htmlEncode(schneezustandBerg));
		}
		
		// letzterSchneefall can still be null here; any null or empty result falls back to "Keine
		// Angabe".
		String newDate = DateParser.getReadableDateString(letzterSchneefall);
		if (newDate == null || newDate.equals("")) {
			template.assign("LastSnowFall", getString(R.string.Keine_Angabe));
		} else {
			template.assign("LastSnowFall", newDate);
		}

	}

	/**
	 * Builds the infogram HTML: one row per known tag, with a localized label, a tooltip of the
	 * rating and five snowflake icons. The rows are assigned and parsed as one infogramm block.
	 */
	private void assignInfogram(DetailedTourOrPoi currentObjectData, Template template)
	{
		final Skiresort skiresort = currentObjectData.getSkiresort();

		if(skiresort!=null && skiresort.getMisc()!=null){
			Misc.Infogramm igramm = skiresort.getMisc().getInfogramm();

			if(igramm!=null){
				ArrayList<Property> propList = igramm.getProperty();

				if(propList!=null){

					String html = "";
					for (Property prop : propList) {
						try {
							int flocks;
							// Integer.decode also accepts hex (0x) and leading-zero octal. A
							// property whose text is not a number throws NumberFormatException and
							// adds nothing, not even a closing tag.
							flocks = Integer.decode(prop.getText());

										
							final String tag = prop.getTag();
							
							if (tag.equals("apresski")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Apres_ski)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							} else if (tag.equals("family")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Familien)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							} else if (tag.equals("hiking")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Wanderwege)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							} else if (tag.equals("nordic")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Nordic)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							} else if (tag.equals("ski")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Ski_Board)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							} else if (tag.equals("snowpark")) {
								html = html.concat("<span class=\"s5\"><acronym title=\"" +flocks+" "+getString(R.string.von_5_Flocken)+ "\">"+getString(R.string.Snowparks)+":</acronym></span>&nbsp;<span style=\"margin: 10px;\">");
							}  else {
								// An unknown tag skips the icons and the closing span, so no row
								// is added for it.
								continue;
							}

							// The first `flocks` icons are active and the rest inactive. For
							// example, 3 gives three active and two inactive; a value above 5
							// gives five active, and 0 or less gives none.
							for (int i=1; i<=5; i++) {
								if (i<=flocks) {
									html = html.concat("<img width=\"15px\" height=\"15px\" src=\"" + flockActivePath + "\" alt=\"\" />");
								} else {
									html = html.concat("<img width=\"15px\" height=\"15px\" src=\"" + flockInactivePath + "\" alt=\"\" />");
								}
							}


						} catch (NumberFormatException e) {
							e.printStackTrace();
							continue;
						}
						// Closes the span opened by the tag branch. It is reached only for a
						// numeric, known tag.
						html = html.concat("</span></br>");
					}

					if (html!=null) {
						template.assign("infogramm", html);					
						// The block is parsed even when no row was added, since html starts as an
						// empty string rather than null.
						template.parse("infogramm");
					}
				}
			}
		}
	}

	/**
	 * Lists the family features of the resort as dash-prefixed lines, one per known tag whose text
	 * is exactly "true". Any other text, such as "false" or "TRUE", is left out.
	 */
	private void assignFamilyClassification(DetailedTourOrPoi currentObjectData, Template template)
	{
		final Skiresort skiresort = currentObjectData.getSkiresort();

		if(skiresort!=null && skiresort.getMisc()!=null){
			Misc.FamilyClassification fClassification = skiresort.getMisc().getFamilyClassification();

			if(fClassification!=null){
				final ArrayList<Property> propsList = fClassification.getProperty();


				if (propsList!=null)
				{
					String familyS="";
					for (Property p:propsList)
					{	
						if(p.getText().equals("true"))
						{
							String tag=p.getTag();
							if(tag.equals("childLearningArea"))
							{
								familyS=familyS.concat("-"+getString(R.string.Kinderuebungsgelaende)+"<br />");
							}
							if(tag.equals("childLearningLift"))
							{
								familyS=familyS.concat("-"+getString(R.string.Kinderteppichlift)+"<br />");
							}
							if(tag.equals("childRestaurant"))
							{
								familyS=familyS.concat("-"+getString(R.string.Kinderrestaurant)+"<br />");
							}
							if(tag.equals("childsSkiSchool"))
							{
								familyS=familyS.concat("-"+getString(R.string.Kinderskischule)+"<br />");
							}
							if(tag.equals("kindergarden"))
							{
								familyS=familyS.concat("-"+getString(R.string.Gaestekindergarten)+"<br />");
							}
							if(tag.equals("skiKindergarden"))
							{
								familyS=familyS.concat("-"+getString(R.string.Skikindergarten)+"<br />");
							}
						}

					}

					// The familyClassification block is parsed only when at least one known
					// feature was true.
					if (!familyS.equals(""))
					{
						template.assign("familyClassification", familyS);					
						template.parse("familyClassification");
					}



				}
			}
		}
	}
	
	@Override
	protected List<TemplateImage> getTemplateImages() {
		List<TemplateImage> images = new ArrayList<TemplateImage>();
		
		if (mImage != null) {
			images.add(mImage);
		}
		
		return images;
	}

}
