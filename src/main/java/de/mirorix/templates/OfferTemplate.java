/*
 * Renders a detailed offer into the offerTemplate.html jtpl template by assigning variables and
 * parsing named blocks. assignData runs the title, offer, options, author and related-object steps
 * in turn. Each step assigns the variables a block needs, then parses that block, and skips blocks
 * whose data is absent. The preview image, category icon and favicon are registered with
 * addTemplateImage under HTML element ids, so they are loaded apart from the HTML text.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Offer;
import de.mirorix.utils.ImageLoaderManager;

import java.util.HashSet;

import net.sourceforge.jtpl.Template;

/**
 * Represents an Offer i.e. a detailed POI
 * 
 */
public class OfferTemplate extends DetailedTourOrPoiTemplate
{
    public OfferTemplate(Context context)
    {
        super(context);
    }
    
    @Override
    protected String getTemplateFilename()
    {
        // Name of the template file that this subclass supplies to the base class.
        return "offerTemplate.html";
    }
    
    /**
     * Assign data to the template
     */
    @Override
    protected void assignData(Template template, DetailedTourOrPoi tour)
    {
        // assignOptionsBlock and assignAuthorBlock are not defined here, so they are inherited
        // from DetailedTourOrPoiTemplate.
        assignTitle(tour, template);
        assignOfferBlock(tour, template);
        assignOptionsBlock(tour, template);
        assignAuthorBlock(tour, template);
        assignRelatedObjects(tour, template);
    }

    /**
     * Assign title, distance, icons and more
     */
    private void assignTitle(final DetailedTourOrPoi offer, Template template)
    {
        OAApiV1 api = OAApiV1.instance(mContext);
        HashSet<String> set = api.getSaveOfflineSet();
        // Sets the offer's saved-offline flag on the passed object itself when its id is in the
        // API's offline set; it is never cleared here.
        if (set.contains(offer.getId()))
        {
            offer.setSavedOffline(true);
        }
        String title = offer.getTitle();
        template.assign("title", title);
        if ( offer.getImageid() != null)
        {
            // The element id is built from the image id, so image id 42 gives "image42". The same
            // id is assigned to the template and given to the image loader so both refer to one
            // element.
            String htmlId = "image" + offer.getImageid();
            ImageLoaderManager.TemplateImage imgToLoad = createThumbImage(offer.getImageid(), htmlId);
            template.assign("offerPreviewImage", htmlId);
            addTemplateImage(imgToLoad);
        }
        
        String distance = offer.getDistanceString();
        
        template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        template.assign("distance", distance);
        // An altitude of 0 renders as an empty string, while 1450 renders as "1450".
        template.assign("altitude", offer.getAltitude() == 0 ? "" : Integer.toString(offer.getAltitude()));
        if ( offer.getIconName() != null)
        {
            // The icon's element id is "imageCategory" plus the offer id, and the template gets
            // the offer id to build the same id.
            template.assign("imageCategoryObjectId", offer.getId());
            template.assign("imageCategoryColor", getCustomerColor());
            addTemplateImage(new ImageLoaderManager.TemplateImage(offer.getIconName(), "imageCategory" +offer.getId()));
        }
        if ( offer.getFavicon() != null)
        {
            template.assign("imageSourceObjectId", offer.getId());
            addTemplateImage(new ImageLoaderManager.TemplateImage(offer.getFavicon(), getFaviconSize(), "imageSource" +offer.getId()));
        }
        // The title block is parsed only after all of its variables are assigned; values assigned
        // later would not show in it.
        template.parse("title");
        boolean quickfactsHasData = false;
        if ( offer.getPhone() != null)
        {
            template.assign("phone", offer.getPhone());
            template.assign("phoneLink", offer.getPhoneHref());
            // The nested phone row is parsed before its parent block, so it is included when
            // "quickfacts" is parsed. With no phone, the whole quickfacts block is left out.
            template.parse("quickfacts.phone");
            quickfactsHasData=true;
        }
        if (quickfactsHasData)
        {
            template.parse("quickfacts");
        }
        if ( offer.getShortText() != null)
        {
            template.assign("shorttext", offer.getShortText());
            template.parse("shorttext");
        }
    }
    
    /**
     * Assign offer data like Services and Booking link
     */
    private void assignOfferBlock(final DetailedTourOrPoi offer, Template template)
    {
        template.assign("Beschreibung", getString(R.string.Beschreibung));
        String longText = offer.getLongText();
        // Falls back to the short text when the long text is null or empty. If both are null, the
        // description block is not parsed, and if the fallback is used, the short text can appear
        // twice on the page.
        if ( longText == null || longText.length() == 0)
        {
            longText = offer.getShortText();
        }
        if ( longText != null)
        {
            template.assign("descriptionText", longText);
            template.parse("description");
        }
        Offer offerts = offer.getOffer();
        if ( offerts != null)
        {
            if ( offerts.hasPriceText())
            {
                template.assign("Preis", getString(R.string.Preis));
                template.assign("ab", getString(R.string.ab));
                template.assign("priceText", offerts.getPriceText());
                template.parse("price");
            }
            if ( offerts.hasDuration())
            {
                template.assign("Dauer", getString(R.string.Dauer));
                template.assign("durationText", offerts.getDurationText());
                template.parse("duration");
            }
            if ( offerts.hasOfferer())
            {
                template.assign("Anbieter", getString(R.string.Anbieter));
                template.assign("offererName", offerts.getOffererName());
                // The numeric offerer id is converted to a string for the template.
                template.assign("offererId", Integer.toString(offerts.getOffererId()));
                template.parse("offerer");
            }
            if ( offerts.showBookingLink())
            {
                template.assign("Buchen", getString(R.string.Buchen));
                template.assign("openbookingLink", "openbookingurl://" + offerts.getBookingLink());
                template.parse("booking");
            }
            if ( offerts.hasTerms())
            {
                template.assign("Bedingungen", getString(R.string.Bedingungen));
                template.assign("termsText", offerts.getTerms());
                template.parse("terms");
            }
            if ( offerts.hasServices())
            {
                template.assign("Dienstleistungen", getString(R.string.Dienstleistungen));
                template.assign("servicesText", offerts.getServices());
                template.parse("services");
            }
        }
    }
    
    /**
     * Add the related objects
     */
    private void assignRelatedObjects(final DetailedTourOrPoi tour, Template tmpl)
    {   
        // Add related objects block
        if (tour.getRelatedObjects() != null && tour.getRelatedObjects().size() > 0) {
            // Runs only when the related list is non-null and non-empty. The count is passed as
            // text, so three objects give "3".
            tmpl.assign("In_der_Naehe", getString(R.string.In_der_Naehe));
            tmpl.assign("relatedObjectsCount", "" + tour.getRelatedObjects().size());
            tmpl.assign("relatedOOI", additionalToursToHtml(tour.getRelatedObjects()));
            tmpl.parse("relatedOOI");
        }
    }
}
