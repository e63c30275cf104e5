package de.mirorix.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.HtmlElement;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.AssetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import net.sourceforge.jtpl.Template;

/**
 * This class helps creating intents to send emails for the Content Collectors. It reads the email template from the assets.
 *
 */
public class CollectorEmailCreator {

    private final static String FIRSTNAME_KEY = "firstname";
    private final static String LASTNAME_KEY = "lastname";
    private final static String EMAIL_KEY = "email";
    private final static String COUNTRY_KEY = "country";
    private final static String NEWSLETTER_KEY = "newsletter";
    private final static String CONDITIONS_KEY = "teilnahmebedingungen";

    /**
     * @return The Web Collector UI Bundles that contains a list of HtmlElements for later search
     */
    public static Bundle createWebExctractionBundle() {
        List<HtmlElement> searchList = new ArrayList<HtmlElement>();
        searchList.add(new HtmlElement(FIRSTNAME_KEY, HtmlElement.ElementType.STRING));
        searchList.add(new HtmlElement(LASTNAME_KEY, HtmlElement.ElementType.STRING));
        searchList.add(new HtmlElement(EMAIL_KEY, HtmlElement.ElementType.STRING));
        searchList.add(new HtmlElement(COUNTRY_KEY, HtmlElement.ElementType.STRING));
        searchList.add(new HtmlElement(NEWSLETTER_KEY, HtmlElement.ElementType.BOOL));
        searchList.add(new HtmlElement(CONDITIONS_KEY, HtmlElement.ElementType.BOOL));

        Bundle args = new Bundle();
        // The cast holds only because searchList is created as an ArrayList just above.
        args.putParcelableArrayList("htmlElementsList", (ArrayList<HtmlElement>) searchList);
        return args;
    }

    /**
     * Creates an email intent
     * @param userData contains user information like name and email address
     * @param collectedIds a list with the IDs of the collected tours and pois
     * @param allTours a list with all the available tours and pois
     * @return the intent
     */
    public static Intent createContentCollectorMailIntent(Intent userData, Set<String> collectedIds, List<TourOrPoi> allTours) {
        // create emai intent
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.content_collector_email_address), null));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppProperties.getContentCollectorSubject());
        mailIntent.putExtra(Intent.EXTRA_TEXT, createContentCollectorEmail(userData, collectedIds, allTours));
        return mailIntent;
    }

    /**
     * Creates an email intent
     * @param userData contains user information like name and email address
     * @param totalAltitudeCollected the overall collected altitude
     * @return the intent
     */
    public static Intent createAltitudeCollectorMailIntent(Intent userData, int totalAltitudeCollected) {
        // create email intent
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.altitude_collector_email_address), null));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppProperties.getAltitudeCollectorSubject());
        mailIntent.putExtra(Intent.EXTRA_TEXT, createAltitudeCollectorEmail(userData, totalAltitudeCollected));
        return mailIntent;
    }

    /**
     * Adds the user data and the titles of the collected tours and pois to the email
     */
    private static String createContentCollectorEmail(Intent userData, Set<String> collectedIds, List<TourOrPoi> allPois) {

        // load template
        String email = loadTemplate("collector_email_template.txt");

        // assign all user data
        email = assignUserData(email, userData);

        // assign list
        String newlineList = "";
        String commaList = "";
        boolean isFirst = true;
        for (TourOrPoi poi : allPois) {
            // Tours keep the order of allPois, not of collectedIds; IDs with no matching item are
            // skipped.
            if (collectedIds.contains(poi.getId())) {
                // newline list
                newlineList += (isFirst ? "" : "\n");
                newlineList += poi.getTitle();

                // comma separated list
                commaList += (isFirst ? "" :", ");
                commaList += poi.getTitle();
                isFirst = false;
            }
        }
        email = assign(email, "collector_list_newline_separated", newlineList);
        email = assign(email, "collector_list_comma_separated", commaList);

        return email;
    }


    private static String createAltitudeCollectorEmail(Intent userData, int totalAltitudeCollected) {

        // load template
        String email = loadTemplate("altitude_collector_email_template.txt");

        // assign all user data
        email = assignUserData(email, userData);

        // assign overall altitude
        email = assign(email, "total_altitude", Integer.toString(totalAltitudeCollected));

        return email;
    }

    /**
     * Adds the user data, the language and the terms acceptance sentence to the email
     */
    private static String assignUserData(String email, Intent userData) {
        String tmp = email;
        tmp = assign(tmp, FIRSTNAME_KEY, userData.getStringExtra(FIRSTNAME_KEY));
        tmp = assign(tmp, LASTNAME_KEY, userData.getStringExtra(LASTNAME_KEY));
        tmp = assign(tmp, COUNTRY_KEY, userData.getStringExtra(COUNTRY_KEY));
        tmp = assign(tmp, EMAIL_KEY, userData.getStringExtra(EMAIL_KEY));
        // The newsletter flag appears in the email as the localised yes or no string, defaulting
        // to no.
        tmp = assign(tmp, NEWSLETTER_KEY, userData.getBooleanExtra(NEWSLETTER_KEY, false) ? getString(R.string.Ja) : getString(R.string.Nein));
        tmp = assign(tmp, "language", Locale.getDefault().getLanguage());

        // prepare accept tos sentence
        String acceptToS = getString(R.string.Ich_akzeptiere_die_Teilnahmebedingungen);
        if (userData.getBooleanExtra(NEWSLETTER_KEY, false)) {
            acceptToS = acceptToS.concat(" ").concat(getString(R.string.und_moechte_gerne_den_Newsletter_erhalten));
        }
        acceptToS = acceptToS.concat(".");
        // The accept_tos placeholder uses the block tag form, unlike the "{%= key %}" form used by
        // assign.
        tmp = tmp.replaceAll("\\{\\% accept_tos \\%\\}", acceptToS);

        return tmp;
    }

    /**
     * Loads the template with the given file name from the assets
     */
    private static String loadTemplate(String fileName) {
        String templateURL = AssetUtils.getUrl(MyApplication.getAppContext(), fileName);
        Template template = AssetUtils.loadTemplate(MyApplication.getAppContext(), templateURL);
        return template.out();
    }

    /**
     * Replaces a specific key of the template with a given value
     */
    private static String assign(String email, String key, String value) {
        // the value is inserted literally, '$' and '\' have no special meaning
        return email.replaceAll("\\{\\%= " + key + " \\%\\}", value == null ? "" : Matcher.quoteReplacement(value));
    }

    /**
     * Return the string from the resource
     */
    private static String getString(int resID) {
        return MyApplication.getAppContext().getString(resID);
    }
}
