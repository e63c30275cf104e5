/*
 * Renders a public-transport route as one HTML table string and puts it into the template as
 * "content", along with overall length, duration and ascent and descent labels. assignData walks
 * the container's routing results in order: each result adds a lettered address row plus one row
 * group per step, and a final address row closes the table. Each step row starts with a "%s"
 * rowspan that String.format fills right away, with 2 for walking, cycling and other non-transit
 * steps and 4 for transit steps, which add departure and arrival rows. The selected routing
 * network is set before the loop because the icon fallback and the non-transit product label read
 * it. The tour is kept so onPageFinished can load its elevation profile image.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingNetwork;
import de.mirorix.routing.RoutingResult;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class OepnvTemplate extends TemplateBase<DetailedTourOrPoi> {

    /**
     * Set in assignData and read in onPageFinished; it stays null until a page has been assigned.
     */
    private DetailedTourOrPoi mTour;

    /**
     * Letter for the first address on a normal tour, so address index 0 is labelled A, index 1 B,
     * and so on.
     */
    private final char startValue = 'A';

    public OepnvTemplate(Context context) {
	super(context);
    }

    @Override
    protected String getTemplateFilename() {
	return "oepnvRoutingItemTemplate.html";
    }

    @Override
    protected void assignData(Template template, DetailedTourOrPoi data) {
	// Stores the tour so onPageFinished can later check it for geometry.
	mTour = data;

	RoutingContainer routingContainer = data.getRoutingContainer();
	Collection<RoutingResult> resultValues = routingContainer.getResultValues();
	Iterator<RoutingResult> itResultValues = resultValues.iterator();
	Vector<RoutingAddress> addressList = routingContainer.getItems();

	// Must run before any step is rendered, because getTravelModeDrawable's fallback and
	// Routing.getTravelModeFromNetwork both depend on the selected network.
	Routing.setSelectedRoutingNetwork(data.getRoutingNetwork());

	int i = 0;
	String content = "";

	// For a round tour, i starts at 1 and the iterator is advanced once, so the loop index and the
	// iterator stay in step.
	if (routingContainer.isRoundTour()) {
	    i++;
	    itResultValues.next(); // a round tour skips its first result
	}

	// Iterieren durch alle Result-Values
	for (; i < resultValues.size(); i++) {
	    // Only the first route and its first leg of each result are rendered.
	    RoutingResult addressRoute = itResultValues.next();
	    RoutingResult.Route route = addressRoute.getRoutes().get(0);
	    ArrayList<RoutingResult.Leg> legs = route.getLegs();
	    RoutingResult.Leg leg = legs.get(0);
	    ArrayList<RoutingResult.Step> steps = leg.getSteps();

	    if (routingContainer.isRoundTour()) {
		// On a round tour, i starts at 1, and 65 is the character code of 'A', so i = 1 gives 'A'
		// with address index 0; letters and addresses are offset by one from i.
		content = content.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + 65 - 1)) + "<div class=\"l2\" /></td>");
		content = content.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(addressList.get(i - 1)))
			+ "</td></tr>");
	    } else {
		// On a normal tour, index i gives letter 'A' + i together with address i.
		content = content.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + startValue)) + "<div class=\"l2\" /></td>");
		content = content.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(addressList.get(i))) + "</td></tr>");
	    }

	    for (RoutingResult.Step currentStep : steps) {
		String iconFilename = getTravelModeDrawable(currentStep.getTravelMode());
		// the rowspan placeholder is filled in by String.format below
		content = content.concat("<tr><td></td>" + "<td rowspan=\"%s\" class=\"i1\">" + "<img src=\"file:///android_asset/" + iconFilename + "\"/>"
			+ "</td>");

		// Steps with this info are rendered with product, direction and, for transit, times and
		// platforms; steps without it are handled in the else branch.
		RoutingResult.Info mentzInfo = currentStep.getMentzInfo();

		if (mentzInfo != null) {
		    String product;
		    if (mentzInfo.getProductName() != null) {
			product = mentzInfo.getProductName();
		    } else {
			// Without a product name, a German label is derived from the icon filename.
			product = getProductName(iconFilename);
		    }
		    product = product.concat(" " + MyApplication.getAppContext().getResources().getString(R.string.bis) + " \"" + mentzInfo.getTo().getName()
			    + "\"");

		    content = content.concat("<td colspan=\"3\" class=\"t3\">" + TextUtils.htmlEncode(product) + "</td>");
		    String distance = currentStep.getDistance().getText();
		    if (distance != null) {
			// Drops the final character of the distance text and parses the rest as an integer
			// number of metres, which requires the remaining text to be digits only.
			distance = distance.substring(0, distance.length() - 1);
			int metersValue = Integer.parseInt(distance);
			String dist = getRoundedMetersString(metersValue);

			content = content.concat("<td class=\"t4\" nowrap>" + dist + "</td></tr>");
		    }

		    // Walking and cycling steps cover two rows (product and spacer), while transit steps
		    // cover four (product, departure, arrival and spacer), which is the rowspan written
		    // into the placeholder.
		    if (iconFilename.contains("radfahren") || iconFilename.contains("fussgaenger")) {
			content = String.format(content, 2);
			content = content.concat("<tr><td>&nbsp;</td></tr>");
		    } else {
			// At this point the content holds only one placeholder, the one from this step,
			// because each earlier step's placeholder was already filled.
			content = String.format(content, 4);
			String departure = currentStep.getTravelStart().getReadableTimeString();
			String platform = mentzInfo.getFrom().getPlatformName();
			if (platform != null && !platform.equals("")) {
			    departure = departure.concat(" (" + platform + ")");
			}

			content = content.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>"
				+ MyApplication.getAppContext().getResources().getString(R.string.Abfahrt) + "</td><td class=\"t3\" colspan=\"2\" nowrap>" + TextUtils.htmlEncode(departure)
				+ "</td></tr>");
			String arrival = currentStep.getTravelEnd().getReadableTimeString();
			platform = mentzInfo.getTo().getPlatformName();
			if (platform != null && !platform.equals("")) {
			    arrival = arrival.concat(" (" + platform + ")");
			}

			content = content.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>"
				+ MyApplication.getAppContext().getResources().getString(R.string.Ankunft) + "</td><td class=\"t3\" colspan=\"2\" nowrap>" + TextUtils.htmlEncode(arrival)
				+ "</td></tr>" + "<tr><td>&nbsp;</td></tr>");

			// Reassigned for every transit step, so the template is left with the arrival of the
			// last transit step.
			template.assign("ankunft", TextUtils.htmlEncode(arrival));
		    }
		} else {
		    // Without transit info, the label comes from the selected network's travel mode and is
		    // inserted without HTML encoding.
		    String product2 = Routing.getTravelModeFromNetwork();
		    content = content.concat("<td colspan=\"3\" class=\"t3\">" + product2 + "</td>");
		    String distance = currentStep.getDistance().getText();

		    if (distance != null) {
			distance = distance.substring(0, distance.length() - 1);
			int metersValue = Integer.parseInt(distance);
			String dist = getRoundedMetersString(metersValue);

			content = content.concat("<td class=\"t4\" nowrap>" + dist + "</td></tr>");
		    }
		    // The placeholder is filled with or without a distance, as for transit steps.
		    content = String.format(content, 2);
		    content = content.concat("<tr><td>&nbsp;</td></tr>");
		}
	    }
	}

	// Closing rows: a round tour ends with letter 'A' + size - 1 and the address at size - 1, plus
	// a row group whose icon comes from the network fallback (empty mode) and whose distance comes
	// from the first step of routingContainer.getResult(-1); a normal tour ends with the address
	// after the last result.
	if (routingContainer.isRoundTour()) {
	    content = content.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + 65 - 1)) + "<div class=\"l2\" /></td>");
	    content = content.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(addressList.get(i - 1))) + "</td></tr>");
	    String iconFilename = getTravelModeDrawable("");

	    content = content.concat("<tr><td rowspan=\"2\" class=\"i1\">" + "<img src=\"file:///android_asset/" + iconFilename + "\"/>" + "</td>");

	    String product3 = Routing.getTravelModeFromNetwork();

	    content = content.concat("<td colspan=\"3\" class=\"t3\">" + product3 + "</td>");
	    RoutingResult addressRouteLast = routingContainer.getResult(-1);
	    RoutingResult.Route routeLast = addressRouteLast.getRoutes().get(0);
	    ArrayList<RoutingResult.Leg> legsLast = routeLast.getLegs();
	    RoutingResult.Leg legLast = legsLast.get(0);
	    ArrayList<RoutingResult.Step> stepsLast = legLast.getSteps();
	    RoutingResult.Step stepLast = stepsLast.get(0);
	    String distance = stepLast.getDistance().getText();

	    // The distance cell and the spacer row are added only when the distance text is present.
	    if (distance != null) {
		distance = distance.substring(0, distance.length() - 1);
		int metersValue = Integer.parseInt(distance);
		String dist = getRoundedMetersString(metersValue);

		content = content.concat("<td class=\"t4\" nowrap>" + dist + "</td></tr>");
		content = content.concat("<tr><td>&nbsp;</td></tr>");
	    }
	} else {
	    content = content.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue)) + "<div class=\"l2\" /></td>");
	    content = content.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(addressList.get(i))) + "</td></tr>");
	}

	template.assign("content", content);

	// Length and duration labels are assigned only when there is a value, so the template shows no
	// caption next to an empty value.
	UnitUtils.IValueWithUnit value = UnitUtils.getLengthValue(data.getLength());
	if (value.hasValue()) {
	    template.assign("Strecke", getString(R.string.Strecke));
	    template.assign("lengthAll", value.getValueWithUnit());
	}

	if (data.getTime() > 0) {
	    String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, data.getTime());
	    template.assign("Dauer", getString(R.string.Dauer));
	    template.assign("durationAll", time);
	}

	template.assign("Aufstieg", getString(R.string.Aufstieg));
	template.assign("Abstieg", getString(R.string.Abstieg));

	// The elevation block is parsed only for tours with geometry; onPageFinished applies the same
	// condition before loading the image.
	if (data.hasGeometry()) {
	    template.parse("elevationProfile");
	}
    }

    /**
     * Checks run in order on substrings, so "COMMUTERTRAIN" has to be tested before "TRAIN", which
     * it contains; any unmatched mode, including the empty string, falls back to the selected
     * network's symbol.
     */
    private String getTravelModeDrawable(String travelMode) {
	String result;

	if (travelMode.contains("WALKING") || travelMode.contains("HIKING")) {
	    result = "symbol_fussgaenger.png";
	} else if (travelMode.contains("CYCLING") || travelMode.contains("BIKE")) {
	    result = "symbol_radfahren.png";
	} else if (travelMode.contains("UNDERGROUND")) {
	    result = "symbol_ubahn.png";
	} else if (travelMode.contains("COMMUTERTRAIN")) {
	    result = "symbol_sbahn.png";
	} else if (travelMode.contains("BUS")) {
	    result = "symbol_bus.png";
	} else if (travelMode.contains("TRAM")) {
	    result = "symbol_tram.png";
	} else if (travelMode.contains("TRAIN")) {
	    result = "symbol_regionalbahn.png";
	} else if (travelMode.contains("CABLERAILWAY")) {
	    result = "symbol_seilbahn.png";
	} else if (travelMode.contains("SHIP")) {
	    result = "symbol_schiff.png";
	} else {
	    RoutingNetwork selectedRoutingNetwork = Routing.getSelectedRoutingNetwork();
	    result = selectedRoutingNetwork.getTravelMode().getSymbolFilename();
	}

	return result;
    }

    /**
     * Maps an icon filename back to a German product label by substring; the walking icon matches
     * none of these and falls through to the default.
     */
    private String getProductName(String iconFilename) {
	String retval;

	if (iconFilename.contains("bus")) {
	    retval = "Bus";
	} else if (iconFilename.contains("radfahren")) {
	    retval = "Radfahren";
	} else if (iconFilename.contains("regionalbahn")) {
	    retval = "Regionalbahn";
	} else if (iconFilename.contains("sbahn")) {
	    retval = "S-Bahn";
	} else if (iconFilename.contains("schiff")) {
	    retval = "Schiff";
	} else if (iconFilename.contains("seilbahn")) {
	    retval = "Seilbahn";
	} else if (iconFilename.contains("tram")) {
	    retval = "Tram";
	} else if (iconFilename.contains("ubahn")) {
	    retval = "U-Bahn";
	} else {
	    retval = "Fußweg";
	}

	return retval;
    }

    /**
     * Worked example: 1234 gives 1234 / 1000 = 1 and (1234 / 100) % 10 = 2, so "1,2 km"; 150 gives
     * "0,1 km"; 99 gives "99 m".
     */
    private String getRoundedMetersString(int metersValue) {
	String retval = "";

	// from 100 m on, kilometres with one truncated decimal
	if (metersValue / 100 > 0) {
	    retval = (metersValue / 1000) + "," + ((metersValue / 100) % 10) + " km";
	} else {
	    retval = ((metersValue)) + " m";
	}
	return retval;
    }

    /**
     * After the page loads, and only for a tour with geometry, starts loading the elevation
     * profile image into the same WebView.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
	super.onPageFinished(webView, url);

	if ((mTour != null) && mTour.hasGeometry()) {
	    new TrackStatisticTemplate.ElevationProfileImageLoader(webView, mTour).load();
	}
    }
}
