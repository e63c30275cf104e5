/*
 * Starts the sharing actions for tours and points of interest: launching PDF creation, and
 * recommending an object by mail, Facebook or Twitter. share(String) loads the object from
 * internal storage by id and passes it to share(DetailedTourOrPoi). That method either offers a
 * chooser dialog or, when neither social network is enabled, goes straight to mail. The mail
 * intent carries a shortened title as subject and a body with the description, a link to the
 * object and a store link to the app. All intents and dialogs run on the activity given to the
 * constructor.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class SharingController {

    private Activity mActivity;

    public SharingController(Activity activity) {
        mActivity = activity;
    }

    public void createPdf(TourOrPoi object) {
        Intent intent = new Intent(mActivity, DownloadPdfActivity.class);
        // These extra keys match the argument keys PdfCreationBackendFragment reads in onCreate.
        intent.putExtra("TOURID", object.getId());
        intent.putExtra("TOURTITLE", object.getTitle());
        // The length is rounded to a whole number, so 12345.6 becomes 12346.
        intent.putExtra("TOURLENGTH", (int) Math.round(object.getLength()));
        mActivity.startActivity(intent);
    }

    public void share(String uri) {
        DetailedTourOrPoi object = null;
        OAApiV1 api = OAApiV1.instance(mActivity);

        // The second path segment is the id, so "tour/123" yields "123". A uri without "/" makes
        // id[1] throw inside the try, where it is logged like a load failure and nothing is
        // shared.
        String id[] = uri.split("/");

        try {
            object = api.receiveDetailedGsonFromInternalStorage(id[1]);
        } catch (Exception e) {
            Log.e(getClass(), "Object with uri " + uri
                    + " could not be loaded from internal storage.");
            e.printStackTrace();
        }
        // Sharing proceeds only with a loaded object; failures are reported only in the log.
        if (object != null) {
            share(object);
        }
    }

    public void share(DetailedTourOrPoi object) {
        if (AppProperties.supportsTwitter() || AppProperties.supportsFacebook()) {
            // Create the list of items and show them in an alert dialogue

            final DetailedTourOrPoi sharingObject = object;
            // When the dialog is shown, Email is always the first entry, and the social entries
            // follow only if enabled, so list positions vary.
            ArrayList<CharSequence> sharingItemsList = new ArrayList<CharSequence>();

            // Create menuItems
            sharingItemsList.add(mActivity.getString(R.string.via_Email));

            if (AppProperties.supportsFacebook()) {
                sharingItemsList.add(mActivity.getString(R.string.via_Facebook));
            }

            if (AppProperties.supportsTwitter()) {
                sharingItemsList.add(mActivity.getString(R.string.via_Twitter));
            }

            final CharSequence[] items = sharingItemsList
                    .toArray(new CharSequence[sharingItemsList.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getSharingTitle(object));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The handler compares the label text rather than the index, because positions
                    // shift with which networks are enabled.
                    CharSequence selectedItem = items[item];
                    if (selectedItem.equals(mActivity.getString(R.string.via_Email))) {
                        Intent i = createShareByMailIntent(sharingObject);
                        mActivity.startActivity(i);
                    } else if (selectedItem.equals(mActivity.getString(R.string.via_Facebook))) {
                        FacebookConnector fbConnector = new FacebookConnector(mActivity, mActivity);
                        fbConnector.postTourOrPoiOnWall(sharingObject);
                    } else if (selectedItem.equals(mActivity.getString(R.string.via_Twitter))) {
                        TwitterConnector tConnector = new TwitterConnector(mActivity);
                        tConnector.postTourOrPoiOnWall(sharingObject);
                    }
                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        } else {
            // Use default sharing by mail
            Intent i = createShareByMailIntent(object);
            mActivity.startActivity(i);
        }
    }

    /**
     * Creates the dialog title according to the type of the object to be
     * shared.
     */
    private String getSharingTitle(DetailedTourOrPoi object) {
        String sharingTitle;
        try {
            // valueOf throws IllegalArgumentException for a type name not in
            // DetailedTourOrPoiType, and the catch below falls back to the generic title.
            DetailedTourOrPoiType objectType = DetailedTourOrPoiType.valueOf(object.getType());
            switch (objectType) {
                case tour:
                    sharingTitle = mActivity.getString(R.string.Tour_weiterempfehlen);
                    break;
                case hut:
                    sharingTitle = mActivity.getString(R.string.Huette_weiterempfehlen);
                    break;
                case poi:
                    sharingTitle = mActivity.getString(R.string.POI_weiterempfehlen);
                    break;
                case offer:
                    sharingTitle = mActivity.getString(R.string.Angebot_weiterempfehlen);
                    break;
                case skiresort:
                    sharingTitle = mActivity.getString(R.string.Skigebiet_weiterempfehlen);
                    break;
                default:
                    sharingTitle = mActivity.getString(R.string.Weiterempfehlen);
                    break;
            }
        } catch (IllegalArgumentException e) {
            sharingTitle = mActivity.getString(R.string.Weiterempfehlen);
        }
        sharingTitle = sharingTitle + " ...";

        return sharingTitle;
    }

    /**
     * Creates an intent that allows sharing via a mail account of the user.
     */
    private Intent createShareByMailIntent(DetailedTourOrPoi tourOrPoi) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("plain/text");
        String title = tourOrPoi.getTitle();
        // The title part of the subject is capped at 60 characters, so a 75-character title keeps
        // its first 60.
        if (title.length() > 60) {
            title = title.substring(0, 60);
        }
        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                mActivity.getString(R.string.app_name) + ": " + title);

        // Add the description
        String description = tourOrPoi.getShareableDescription();
        // Build the link of the current tour
        OAApiV1 api = OAApiV1.instance(mActivity);
        String linkToObject = api.getLinkForTourOrPoi(tourOrPoi);

        String linkToApp = mActivity.getString(R.string.via) + " "
                + mActivity.getString(R.string.app_name) + " App\n"
                + String.format("http://play.google.com/store/apps/details?id=%s", mActivity.getPackageName());
        // The body holds the description, then the object link on its own line, a blank line, and
        // a "via <app> App" line followed by the store link built from the package name.
        description = description + "\n" + linkToObject + "\n\n" + linkToApp;
        i.putExtra(android.content.Intent.EXTRA_TEXT, description);

        return i;
    }

}
