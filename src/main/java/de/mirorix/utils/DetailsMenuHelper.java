/*
 * Two static steps drive the options menu of a detail screen for one DetailedTourOrPoi.
 * onPrepareOptionsMenu only hides or shows items of a menu that is already inflated, based on the
 * object's data and AppProperties feature switches, and retitles the favorites item.
 * onOptionsItemSelected maps the clicked item id to an intent, a helper call or a controller. The
 * click handler relies on the prepare step having hidden items whose data is absent; for example,
 * route planning reads the current location without checking it. After a favorites toggle, the
 * handler invalidates the menu so that the prepare step runs again and the title flips.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Intents;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.community.ConditionActivity;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.RouteGuidance;
import de.mirorix.routing.Routing;
import de.mirorix.saveoffline.OfflineSaving;
import de.mirorix.share.SharingController;
import de.mirorix.tracking.GPXExportTask;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.tracking.TrackingTabActivity;

import java.io.File;

/**
 * Helper class to build up the options menu of detail screens.
 */
public abstract class DetailsMenuHelper
{

    /**
     * Configures the current menu.
     * 
     * @param activity
     *            The {@link SherlockFragmentActivity} which onPrepareOptionsMenu() method was called.
     * @param currentObjectData
     *            The {@link DetailedTourOrPoi} of the activity, which should be called right before this method is
     *            executed.
     * @param menu
     *            The {@link Menu} to configure. It's very important, that this menu got already inflated, so this method
     *            only hides items which needs not be visible and not the other way around. E.g. don't situe this method
     *            in the activity's onCreateOptionsMenu(), but in its onPrepareOptionsMenu()!
     */
    public static void onPrepareOptionsMenu(final Activity activity, final DetailedTourOrPoi currentObjectData,
            Menu menu)
    {

        // Do not inflate the menu here; an empty menu is left untouched

        if (menu.size() > 0)
        {
            // show "Anfahrt planen"
            if (LocationManagement.CURRENT_LOCATION == null || !currentObjectData.hasGeolocation() )//
            {
                // Planning a route needs both ends: the handler builds the start address from
                // CURRENT_LOCATION and the destination from the object, so the item stays hidden
                // while either is missing.
                menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(true);
            }

            // show "Anfahrt mit Google Navigation "
            if (!currentObjectData.hasGeolocation())
            {
                // Google Navigation only gets a destination, so the object's geolocation alone
                // decides here and the current location plays no part.
                menu.findItem(R.id.details_menu_anfahrt_mit_google_navigation).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_anfahrt_mit_google_navigation).setVisible(true);
            }

            // show "Navigation starten als Option, falls Dienst verfügbar"
            if (!AppProperties.includeNavigation() || !currentObjectData.isTour() || !currentObjectData.hasGeometry())
            {
                // All three conditions must hold: navigation is included in the app, the object is
                // a tour, and it has geometry; failing any one of them hides guidance.
                menu.findItem(R.id.details_menu_navigation_starten).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_navigation_starten).setVisible(true);
            }

            // show / or hide "Zum Merkzettel hinzufügen"
            MenuItem favoritesItem = menu.findItem(R.id.details_menu_zu_favoriten_hinzufuegen);
            // getType() is compared with equals, so a non-null type is expected here; objects
            // without an id, gpx tracks and objects without geolocation cannot be put on the
            // favorites list.
            if (currentObjectData.getId() == null
                    || currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name())
                    || !currentObjectData.hasGeolocation())
            {
                favoritesItem.setVisible(false);
            }
            else
            {
                favoritesItem.setVisible(true);
            }
            // check if selected object is in favorites -> change title to "remove from fav"
            if (OAApiV1.instance(activity).isInMerkzettel(currentObjectData))
            {
                // The title is set whether or not the item is visible, and it uses the same
                // isInMerkzettel check as the click handler, so the single item works as an
                // add/remove toggle.
                favoritesItem.setTitle(activity.getString(R.string.Vom_Merkzettel_entfernen));
            }
            else
            {
                favoritesItem.setTitle(activity.getString(R.string.Zum_Merkzettel_hinzufuegen));
            }

            // Offline speichern
            boolean offlineAvailable = AppProperties.getOfflineSettings().offlineSavingEnabled();
            boolean geolocationAvailable = currentObjectData.hasGeolocation();

            // Offline saving appears only when the app setting enables it and the object has a
            // geolocation; either one false hides it.
            menu.findItem(R.id.details_menu_offline_speichern).setVisible(offlineAvailable && geolocationAvailable);

            // show / hide "anrufen" / "email schreiben" / "zum addressbuch hinzufügen"
            if (currentObjectData.getPhone() == null || currentObjectData.getPhone().equals("/"))
            {
                // A phone value of "/" is treated like a missing number, so a bare slash never
                // produces a dial action.
                menu.findItem(R.id.details_menu_anrufen).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_anrufen).setVisible(true);
            }

            if (currentObjectData.getEmail() == null)
            {
                // Only null hides writing a mail; unlike the phone check, "/" is not treated as
                // missing here.
                menu.findItem(R.id.details_menu_email_schreiben).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_email_schreiben).setVisible(true);
            }

            // The contacts item is hidden only when all four fields are null; any single non-null
            // field, even a phone of "/", keeps it visible.
            if (currentObjectData.getPhone() == null && currentObjectData.getEmail() == null
                    && currentObjectData.getFax() == null && currentObjectData.getAddress() == null)
            {
                // Nothing to import to the adressbook
                menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen).setVisible(true);
            }

            // Routingtour --> Anzeigen von "Tour bearbeiten"
            menu.findItem(R.id.details_menu_tour_bearbeiten).setVisible(
                    currentObjectData.getType().equals(DetailedTourOrPoiType.routingTour.name()));

            // Per Mail verschicken
            if (currentObjectData.isTour() && currentObjectData.hasGeolocation())
            {
                // Sending by mail exports a GPX file, so the item is shown only for tours that
                // have a geolocation.
                menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(false);
            }

            // Eigene Menüs
            if (currentObjectData.getLatitude() == 0 || currentObjectData.getLongitude() == 0
                    || !currentObjectData.isTour() || !AppProperties.hasTrackRecorder())
            {
                // A latitude or longitude of exactly 0 counts as no position here; the template
                // also needs a tour and the track recorder feature.
                menu.findItem(R.id.details_menu_als_vorlage_verwenden).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.details_menu_als_vorlage_verwenden).setVisible(true);
            }
            if(AppProperties.shareWithFriends() && !currentObjectData.isOwnContent())
            {
                // Sharing with friends is offered only when the feature is on and the object is
                // not the user's own content.
                menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(false);
            }
            
            //Condition anlegen
            menu.findItem(R.id.details_menu_aktuelle_bedingung_anlegen).setVisible((AppProperties.canCreateConditions() && currentObjectData.supportsConditions()));
            
            //Pdf Export (nur mit Testserver-Daten)
            menu.findItem(R.id.details_menu_export)
                .setVisible(AppProperties.getTestingServerData() != null && currentObjectData.getType().equals(DetailedTourOrPoiType.tour.name()));
        }
    }

    /**
     * Perfoms the action, which the clicked menu item implies.
     * 
     * @param activity
     *            The {@link SherlockFragmentActivity} which onOptionsItemSelected() method was called.
     * @param currentObjectData
     *            The {@link DetailedTourOrPoi} of the activity, which should be called right before this method is
     *            executed.
     * @param item
     *            The {@link MenuItem}, which was clicked.
     * @return Returns true, if current activity consumed the clicte menu item, false otherwise.
     */
    public static boolean onOptionsItemSelected(final SherlockFragmentActivity activity,
            final DetailedTourOrPoi currentObjectData, MenuItem item)
    {

        // Each branch compares the item id and returns true when it handles the click; ids that
        // are not matched fall through to false at the end.
        if (item.getItemId() == R.id.details_menu_anfahrt_planen)
        {
            // hole coordinaten des aktuellen standortes holen
            String oCurrentPosLat = Double.toString(LocationManagement.CURRENT_LOCATION.getLatitude());
            // No null check on CURRENT_LOCATION: this relies on onPrepareOptionsMenu having hidden
            // the item while the location is null.
            String oCurrentPosLng = Double.toString(LocationManagement.CURRENT_LOCATION.getLongitude());

            // erzeuge intent
            final Intent oNavigationIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://maps.google.com/maps?&saddr="
                    + oCurrentPosLat + "," + oCurrentPosLng + "&daddr=" + currentObjectData.getLocationForNavigation()));
            
            // The chooser lets the user pick any app that handles the maps URL, e.g.
            // saddr=47.26,11.39 plus daddr set to the object's navigation location.
            activity.startActivity(Intent.createChooser(oNavigationIntent, activity.getString(R.string.Anfahrt_planen_mit___)));

            return true;
        }
        else if (item.getItemId() == R.id.details_menu_anfahrt_mit_google_navigation)
        {
            // No app may handle the google.navigation scheme, so the start is wrapped and the
            // resulting ActivityNotFoundException becomes a toast instead of a crash.
            try
            {
                // erzeuge intent
                final Intent oNavigationIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q="
                        + currentObjectData.getLocationForNavigation()));
                activity.startActivity(oNavigationIntent);
            }
            catch (ActivityNotFoundException oException)
            {
                Toast.makeText(activity, R.string.Google_Navigation_konnte_nicht_gefunden_werden_auf_ihrem_Geraet_, Toast.LENGTH_LONG).show();
            }
            // The click counts as consumed even when navigation could not be started and only the
            // toast was shown.
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_navigation_starten)
        {
            RouteGuidance.start(activity, currentObjectData);
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_zu_favoriten_hinzufuegen)
        {
            OAApiV1 oOpenApi = OAApiV1.instance(activity);
            // The same membership check as in the prepare step decides whether this click removes
            // or adds, so each click flips the state.
            if (oOpenApi.isInMerkzettel(currentObjectData))
            {
                oOpenApi.removeFromMerkzettel(currentObjectData);
                Toast.makeText(activity, R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_, Toast.LENGTH_SHORT).show();
            }
            else
            {
                oOpenApi.addToMerkzettel(currentObjectData);

                Toast.makeText(activity, R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_, Toast.LENGTH_SHORT).show();
            }
            // Invalidating makes onPrepareOptionsMenu run again, so the item title switches
            // between adding and removing to match the new state.
            activity.supportInvalidateOptionsMenu();

            return true;
        }
        else if (item.getItemId() == R.id.details_menu_offline_speichern)
        {
            // Only the object's type string is handed over; OfflineSaving decides what to store
            // from it.
            OfflineSaving.start(activity, currentObjectData.getType());
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_anrufen)
        {
            // The phone is rebuilt from digits only, with each '+' replaced by the international
            // prefix "00".
            StringBuffer phone = new StringBuffer("");

            if (currentObjectData.getPhone() == null)
            {
                // Only null is rejected here; a "/" value would pass but yields an empty number,
                // and the prepare step normally hides the item in both cases.
                return false;
            }

            // Trace: "+43 (0)512/123" gives "00", then 4 and 3, skips " (", keeps 0, skips ")",
            // keeps 512, skips "/", keeps 123, so the result is "00430512123".
            for (int i = 0; i < currentObjectData.getPhone().length(); i++)
            {
                if (currentObjectData.getPhone().charAt(i) == '+')
                {
                    phone.append("00");
                }
                if (Character.isDigit(currentObjectData.getPhone().charAt(i)))
                {
                    phone.append(currentObjectData.getPhone().charAt(i));
                }
            }
            
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            Intent oNewIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phone.toString()));
            activity.startActivity(oNewIntent);
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_email_schreiben)
        {
            String email = currentObjectData.getEmail();
            if (email == null)
            {
                return false;
            }
            Intent oMailIntent = new Intent(Intent.ACTION_SEND);
            oMailIntent.setType("plain/text");
            // EXTRA_EMAIL expects an array of recipient addresses, so the single address is
            // wrapped in a one-element array.
            oMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                { email });
            activity.startActivity(Intent.createChooser(oMailIntent, activity.getString(R.string.E_mail_schreiben_mit___)));
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_zum_adressbuch_hinzufuegen)
        {
            // The title becomes the contact name, and every other field is added only when it
            // yields a non-empty value.
            String sTitle = currentObjectData.getTitle();

            // Phone
            StringBuffer sTelHandy = new StringBuffer();
            String sTel = currentObjectData.getPhone();
            // This uses the same digit and "00" normalization as the dial action, applied to the
            // work phone.
            if (sTel != null && !sTel.equals("/"))
            {
                for (int i = 0; i < sTel.length(); i++)
                {
                    if (sTel.charAt(i) == '+')
                    {
                        sTelHandy.append("00");
                    }

                    if (Character.isDigit(sTel.charAt(i)))
                    {
                        sTelHandy.append(sTel.charAt(i));
                    }
                }
            }
            else
            {
                // Setting the missing phone to "" keeps the fax branch below from calling contains
                // on null.
                sTel = "";
            }

            // Fax
            String sFax = currentObjectData.getFax();
            StringBuffer sFaxHandy = new StringBuffer("");
            if (sFax != null && !sFax.equals("/"))
            {
                // a fax given only as extension gets the phone's prefix
                if (sFax.startsWith("/") && sTel.contains("/"))
                {
                    // The prefix comes from the raw phone, not the normalized one, e.g. phone
                    // "0512/123" and fax "/456" give "0512/456", which normalizes to "0512456".
                    sFax = sTel.substring(0, sTel.indexOf('/')) + sFax;
                }
                for (int i = 0; i < sFax.length(); i++)
                {
                    if (sFax.charAt(i) == '+')
                    {
                        sFaxHandy.append("00");
                    }
                    if (Character.isDigit(sFax.charAt(i)))
                    {
                        sFaxHandy.append(sFax.charAt(i));
                    }
                }
            }

            // Mail
            String sEmail = currentObjectData.getEmail();

            // Address
            String sContactAddress = new String();
            // Fields are joined with single spaces, and a house number is used only when a street
            // exists, e.g. "Hauptstr", "5", "6020", "Innsbruck" gives "Hauptstr 5 6020 Innsbruck".
            Address address = currentObjectData.getAddress();
            if (address != null)
            {
                String street = address.getStreet();
                String town = address.getTown();
                String zipcode = address.getZipcode();

                if (street != null && street.length() > 0)
                {
                    String housenumber = address.getHousenumber();
                    if (housenumber != null && housenumber.length() > 0)
                    {
                        street = street.concat(" " + housenumber);
                    }
                    sContactAddress = sContactAddress.concat(street + " ");
                }
                if (zipcode != null && zipcode.length() > 0)
                {
                    sContactAddress = sContactAddress.concat(zipcode + " ");
                }
                if (town != null && town.length() > 0)
                {
                    sContactAddress = sContactAddress.concat(town);
                }
                
            }
            // Trimming removes the trailing space left when the town is missing, e.g. "Hauptstr 5
            // " becomes "Hauptstr 5"; an address with no parts stays empty and is skipped below.
            sContactAddress = sContactAddress.trim();
            
            // ACTION_INSERT on the contacts URI passes the collected fields to the contacts app as
            // a new-contact request.
            Intent oIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            
            oIntent.putExtra(Intents.Insert.NAME, sTitle);
            // The phone goes in as a work number only when normalization left at least one digit.
            if (sTelHandy.length() > 0)
            {
                oIntent.putExtra(Intents.Insert.PHONE_TYPE, CommonDataKinds.Phone.TYPE_WORK);
                oIntent.putExtra(Intents.Insert.PHONE, sTelHandy.toString());
            }
            if (sFaxHandy.length() > 0)
            {
                // The fax uses the secondary phone slot, typed as work fax, so it does not
                // overwrite the primary phone.
                oIntent.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, CommonDataKinds.Phone.TYPE_FAX_WORK);
                oIntent.putExtra(Intents.Insert.SECONDARY_PHONE, sFaxHandy.toString());
            }
            if (sContactAddress.length() > 0)
            {
                oIntent.putExtra(Intents.Insert.POSTAL_TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK);
                oIntent.putExtra(Intents.Insert.POSTAL, sContactAddress);
            }
            if (sEmail != null && sEmail.length() > 0)
            {
                oIntent.putExtra(Intents.Insert.EMAIL_TYPE, CommonDataKinds.Email.TYPE_WORK);
                oIntent.putExtra(Intents.Insert.EMAIL, sEmail);
            }

            activity.startActivity(oIntent);
            return true;

        }
        else if (item.getItemId() == R.id.details_menu_tour_bearbeiten)
        {
        	// The routing network and routing container are set before the planner starts, so
        	// TourPlanningActivity finds this tour's routing state when it opens.
        	Intent intent = new Intent(activity, TourPlanningActivity.class);
            Routing.setSelectedRoutingNetwork(currentObjectData.getRoutingNetwork());
            RoutingContainer.initInstance(currentObjectData.getRoutingContainer());
            // REORDER_TO_FRONT brings an existing planner instance forward instead of stacking a
            // new one, and finish closes this detail screen behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        else if (item.getItemId() == R.id.details_menu_per_email_verschicken)
        {
            String externalStorageState = Environment.getExternalStorageState();
            // The GPX file is written to storage, so without mounted external storage nothing is
            // exported and the click is reported as not consumed.
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED))
            {
                // The tracking screen first refreshes its object data, so the export works on its
                // latest state.
                if (activity instanceof TrackingTabActivity)
                {
                    ((TrackingTabActivity) activity).updateObjectData();
                }
                // This runnable builds and starts the mail intent carrying the GPX file; it is
                // handed to the export task below.
                Runnable sendMail = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.startActivity(GPXUtils.createGPXMailIntent(activity, currentObjectData));
                    }
                };

                // gpx tracks are exported to the tracks directory, everything else to its cache
                File tracksDir = MyApplication.getTracksDirectory();
                // The .cache directory is created in every case, even when the gpx-track check
                // below then switches the target to the tracks directory itself.
                File saveDir = new File(tracksDir, ".cache");
                saveDir.mkdirs();
                if (currentObjectData.getType().equals(DetailedTourOrPoiType.gpxtrack.name()))
                    saveDir = tracksDir;
                    
                GPXExportTask task = new GPXExportTask(true, activity, currentObjectData, saveDir);
                task.startExport(sendMail);
                return true;
            }
            return false;

        }
        else if (item.getItemId() == R.id.details_menu_als_vorlage_verwenden)
        {
            Intent recordingIntent = new Intent(activity, TrackingTabActivity.class);
            // The tour's geometry is passed under the key "geometryTemplate", so the recording
            // screen can use it as a template.
            recordingIntent.putExtra("geometryTemplate", currentObjectData.getGeometry());
            activity.startActivity(recordingIntent);
            return true;
        }
        else if(item.getItemId() == R.id.details_menu_mit_freunden_teilen)
        {
            // A new SharingController is built for each click and gets the current activity.
            SharingController controller = new SharingController(activity); 
            controller.share(currentObjectData);
            return true;
        }
        else if(item.getItemId() == R.id.details_menu_aktuelle_bedingung_anlegen)
        {
            Intent create = new Intent(activity, ConditionActivity.class);
            create.putExtra("RELATED_OBJECT", currentObjectData.getId());
            // The object id travels under "RELATED_OBJECT", and request code 432 lets the calling
            // activity tell this result apart in onActivityResult.
            activity.startActivityForResult(create, 432);
            return true;
        }
        else if(item.getItemId() == R.id.details_menu_export)
        {            
            SharingController controller = new SharingController(activity); 
            // The PDF export reuses SharingController; the prepare step shows the item only for
            // tours when testing server data is set.
            controller.createPdf(currentObjectData);
            return true;
        }

        // Unmatched ids return false, so the calling activity can still handle its own menu items.
        return false;
    }
}
