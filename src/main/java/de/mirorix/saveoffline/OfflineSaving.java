/*
 * Builds the message from a plural chosen by the object's type, followed by a fixed explanation
 * string, and shows it in an AlertDialog. OK calls the activity's startOfflineSaving; Cancel only
 * dismisses the dialog. Nothing is saved here: the work belongs to the activity's IOfflineSaver
 * implementation, and the dialog only decides whether that work starts.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.objects.DetailedTourOrPoiType;

/**
 * Entry point of the details menu's "save offline" item: explains what is saved and, once the user
 * confirms, lets the activity start saving its object.
 */
public class OfflineSaving {

	/**
	 * Shows the confirmation dialog, titled like the menu item and confirmed with OK. The activity
	 * must implement {@link IOfflineSaver}, which saves the content, its images and the map
	 * section around it.
	 * 
	 * @param activity
	 *            the details activity showing the object.
	 * @param type
	 *            the object's type name, see {@link DetailedTourOrPoiType}; it picks the plural
	 *            the explanation starts with.
	 */
	public static void start(final Activity activity, String type) {
		// The plural and the explanation are joined with a single space into one sentence.
		String message = activity.getString(getPluralResId(type)) + " "
				+ activity.getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.Offline_speichern).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The cast throws ClassCastException when the activity does not implement
						// IOfflineSaver; this happens only here, after the user has pressed OK.
						dialog.dismiss();
						((IOfflineSaver) activity).startOfflineSaving();
					}
				})
				.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Tours, recorded tracks and planned routes are "tours"; every type without a plural of its own
	 * counts as points of interest.
	 */
	private static int getPluralResId(String type) {
		// Checked first, so every type that isTour accepts gets the tours plural before the single
		// names below are compared.
		if (DetailedTourOrPoiType.isTour(type)) {
			return R.string.Touren;
		} else if (DetailedTourOrPoiType.hut.name().equals(type)) {
			return R.string.Huetten;
		} else if (DetailedTourOrPoiType.offer.name().equals(type)) {
			return R.string.Angebote;
		} else if (DetailedTourOrPoiType.skiresort.name().equals(type)) {
			return R.string.Skigebiete;
		}
		// Also the result for any type name that no check above matched.
		return R.string.Interessante_Punkte;
	}
}
