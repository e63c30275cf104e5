/*
 * Builds route requests for a remote HTTP routing service, sends them, parses the JSON replies
 * into RoutingResult or Crossings, and derives totals, display strings, marker icons and line
 * colors from the results. A request starts in createStandardRoutingOptions, which sets the engine
 * path, network preset, cost function, speed and API key. Engine-specific parameters are then
 * added, and executeRoutingRequest appends the coordinates and reads the reply through getFromWeb.
 * Shared state is the static selected network plus the RoutingContainer singleton, which supplies
 * speed, cost index and public-transport options. CalculateRouteTask fills a container's missing
 * legs on a background thread, because these calls block on the network, and can then store the
 * finished tour.
 */
package de.mirorix.routing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.Crossings;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.utils.UnitUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Routing {
	public static final String ROUTING_READY_DISTANCE = "ROUTING_DISTANCE";
	public static final String ROUTING_READY_DURATION = "ROUTING_DURATION";
	public static final String ROUTING_READY_GEOMETRY = "ROUTING_GEOMETRY";
	
	public static final String ROUTING_ITEMS_KEY = "ROUTING_ITEMS";
	public static final String ROUTING_MAPMODE_KEY = "ROUTING_MODE";
	public static final String ROUTING_LISTPOSITION_KEY = "ROUTING_LISTPOSITION";
	
	/**
	 * Each constant holds the path appended to the routing host. OSRM is reached only as the
	 * fallback after a failed STANDARD request, and CROSSINGS is used only by
	 * getCrossingsForGeometry.
	 */
	private enum RoutingEngine
	{
		STANDARD("routingengine/getroute"),
		OSRM("r/osrm"),
		OEPNV("routingengine/mixed"),
		SKI("routingengine/ski"),
		CROSSINGS("routingengine/crossings");
		
		private String mPath;
		
		RoutingEngine(String aPath) {
			this.mPath = aPath;
		}
		
		public String getPath()
		{
			return mPath;
		}
	}
	
	/**
	 * Index values of the cost-function choice stored in RoutingContainer; getCostf maps them to
	 * the keywords sent in the costff parameter.
	 */
	private static final int NETWORK = 0;
	private static final int SHORTWAY = 1;
	private static final int FASTWAY = 2;
	private static final int FLATWAY = 3;
	
	/**
	 * Lazily set by getSelectedRoutingNetwork; when null it is re-initialised from the first
	 * selected network on the next read.
	 */
	private static RoutingNetwork selectedRoutingNetwork = null;
	
	private static final String headerType = "Accept";
	private static final String header = "application/json";
	
	/**
	 * On first use it picks the first entry of RoutingNetwork.getSelectedNetworks() and copies
	 * that network's speed into the RoutingContainer, so later requests use it unless the
	 * container speed is changed.
	 */
	public static RoutingNetwork getSelectedRoutingNetwork() {
		if (selectedRoutingNetwork == null)
		{
			selectedRoutingNetwork = RoutingNetwork.getSelectedNetworks().get(0);
			RoutingContainer.instance().setSpeed(Routing.selectedRoutingNetwork.getSpeed());
		}
		return selectedRoutingNetwork;
	}
	
	/**
	 * An unknown name leaves the field null and skips the speed update; the next
	 * getSelectedRoutingNetwork call then falls back to the first selected network.
	 */
	public static void setSelectedRoutingNetwork(String aRoutingNetwork) {
		Routing.selectedRoutingNetwork = RoutingNetwork.getNetworkByName(aRoutingNetwork);
		if (Routing.selectedRoutingNetwork != null)
		{
			RoutingContainer.instance().setSpeed(Routing.selectedRoutingNetwork.getSpeed());
		}
	}
	
	/**
	 * Converts an address into the string format: aAddress.getLatitude() + "," + aAddress.getLongitude(); 
	 * 		
	 * @param aAddress Address to be converted
	 * @return String
	 */
	public static String AddressToLatLonString(Address aAddress) {
		return Double.toString(aAddress.getLatitude()).concat(",").concat(Double.toString(aAddress.getLongitude()));
	}
	
	/**
	 * Returns null if either address is null; otherwise aOepnv chooses between the
	 * public-transport request, which uses aPosition to find the leg's options, and the plain
	 * request, which ignores it.
	 */
	public static RoutingResult getRoutingGeometry(Address aStartAddress, Address aDestinationAddress, boolean aOepnv, int aPosition) {
		
		if(aStartAddress != null && aDestinationAddress != null) {
			if (aOepnv)
				return getRoutingGeometryWithOepnv(aStartAddress, aDestinationAddress, aPosition);
			else
				return getRoutingGeometry(aStartAddress, aDestinationAddress);
		}
		
		return null;
	}
	
	/**
	 * Returns the routing information from the routing web service.
	 * This method returns null, if the routing result is not valid or something went wrong with the web service.
	 * @param aStartAddress
	 * @param aDestinationAddress
	 * @return {@link RoutingResult}
	 */
	public static RoutingResult getRoutingGeometry(Address aStartAddress, Address aDestinationAddress) {
		
		if(aStartAddress != null && aDestinationAddress != null) {
			// The LiftsAndPists network is routed through the SKI engine and every other network
			// through STANDARD, which falls back to OSRM on failure.
			return getRoutingGeometry(aStartAddress, aDestinationAddress, Routing.getSelectedRoutingNetwork().equals(RoutingNetwork.LiftsAndPists) ? RoutingEngine.SKI : RoutingEngine.STANDARD);
			
		}
		
		return null;
	}
	
	/**
	 * Same engine choice as getRoutingGeometry, but adds crossings=1 and makes a single attempt
	 * with no OSRM fallback.
	 */
	public static RoutingResult getRoutingGeometryWithCrossings(Address aStartAddress, Address aDestinationAddress)
	{
		if(aStartAddress != null && aDestinationAddress != null) {
			
			RoutingEngine routingEngine = Routing.getSelectedRoutingNetwork().equals(RoutingNetwork.LiftsAndPists) ? RoutingEngine.SKI : RoutingEngine.STANDARD;
			Uri.Builder routingOptions = createStandardRoutingOptions(Routing.getSelectedRoutingNetwork(), routingEngine);
			if (routingOptions != null)
			{
				routingOptions.appendQueryParameter("crossings", "1");
				return executeRoutingRequest(routingOptions, aStartAddress, aDestinationAddress);
			}
		}
		
		return null;
	}
	
	/**
	 * Expects the space-separated "lon,lat" point format produced by getTourGeometryString, and
	 * returns null for an empty or null geometry, a failed request, a parse error or an invalid
	 * result.
	 */
	public static Crossings getCrossingsForGeometry(String aGeometry)
	{
		if(aGeometry != null && aGeometry.length() > 0)
		{
			Uri.Builder builder = new Uri.Builder();
			
			builder.scheme("https");
			builder.authority("routing.outdooractive.com");
			builder.path(RoutingEngine.CROSSINGS.getPath());
			
			builder.appendQueryParameter("format", "js");
			builder.appendQueryParameter("buffer", "10");
			builder.appendQueryParameter("app", AppProperties.getApiSettings().getApiKey());
			
			String timeString ="";
		
			// A token without a comma or with a non-numeric part throws here, outside the try
			// block, so the exception reaches the caller.
			String[] waypoints = aGeometry.split(" ");
			double latit, longit;
			
			// for each waypoint to the query
			for (int i = 0; i < waypoints.length; i++)
			{
				// Each token is swapped to latitude first, so "11.4,47.2 11.5,47.3" becomes
				// "&q=from:47.2,11.4+to:47.3,11.5".
				String[] strings = waypoints[i].split(",");
				
				latit = Double.valueOf(strings[1]);
				longit = Double.valueOf(strings[0]);
				// append each coordinate to the query
				timeString = timeString.concat(timeString.equals("") ? "&q=from:" : "+to:");
				timeString = timeString.concat(latit + "," + longit);
			}
	
			// The q part is appended to the built URI text instead of going through
			// appendQueryParameter, so its ':' and '+' characters are sent as written rather than
			// percent-encoded.
			String requestString = builder.build().toString().concat(timeString);

			Crossings crossings = null;
			
			InputStream inputStream = getFromWeb(requestString);
			if (inputStream != null) {
				try {
					InputStreamReader reader =  new InputStreamReader(inputStream, "UTF-8");
						
					final JsonReader jsonReader = new JsonReader(reader);
					final Gson gson = new Gson();
					crossings = gson.fromJson(jsonReader, Crossings.class);
					
					Log.i(Routing.class, "CROSSINGS_RESULT_STATUS: " + crossings.getStatus()); 
					
					if (crossings.isValid())
						return crossings;
				} 	catch (Exception e) {
					e.printStackTrace();
				} 
			}			
		}
		
		return null;
	}
	
	/**
	 * Tries the given engine; if the request fails or the result is invalid and the engine was
	 * STANDARD, it retries once with OSRM. An OSRM or SKI failure returns null without another
	 * attempt.
	 */
	private static RoutingResult getRoutingGeometry(Address aStartAddress, Address aDestinationAddress, RoutingEngine aRoutingEngine)
	{
		Uri.Builder routingOptions = createStandardRoutingOptions(Routing.getSelectedRoutingNetwork(), aRoutingEngine);
		if (routingOptions != null)
		{
			final RoutingResult routingResult = executeRoutingRequest(routingOptions, aStartAddress, aDestinationAddress);
			if(routingResult != null)
			{
				// Success
				return routingResult;
			}
		}
		
		if (aRoutingEngine == RoutingEngine.STANDARD)
		{
			Log.i(Routing.class, "No valid routing result found. Trying again using OSRM.");
			
			return getRoutingGeometry(aStartAddress, aDestinationAddress, RoutingEngine.OSRM);
		}
		
		return null;
	}
	
	/**
	 * Sends a mixed public-transport request departing now: the current date goes in as yyyyMMdd
	 * and the time as HHmm, both from the device clock and default time zone.
	 */
	private static RoutingResult getRoutingGeometryWithOepnv(Address aStartAddress, Address aDestinationAddress, int aPosition) {
		Uri.Builder routingOptions = createStandardRoutingOptions(Routing.getSelectedRoutingNetwork(), RoutingEngine.OEPNV);
		if (routingOptions != null)
		{
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			routingOptions.appendQueryParameter("itdDate", sdf.format(cal.getTime()));
			sdf = new SimpleDateFormat("HHmm");
			routingOptions.appendQueryParameter("itdTime", sdf.format(cal.getTime()));
			routingOptions.appendQueryParameter("itdTripDateTimeDepArr", "dep");
			
			// change counts the public-transport item positions at or below aPosition and shifts
			// the option index by that amount. For example, positions [1, 3] and aPosition 3 give
			// change 2, so getOption(5) is read.
			int change = 0;
			ArrayList<Integer> positions = (ArrayList<Integer>) RoutingContainer.instance().getPositionsOfOepnvItems();
			for (int i = 0; i < positions.size(); i++ )
			{
				if (aPosition < positions.get(i))
				{
					break;
				}
				else
					change++;
			}
			// Option element 0 controls bikeTakeAlong and element 1 sets includedMeans, inclMOT_0
			// and inclMOT_1 together; with no stored option all four are sent as "0".
			if (RoutingContainer.instance().getOption(aPosition + change) != null)
			{
				if ((Boolean) RoutingContainer.instance().getOption(aPosition + change).get(0) == true)
					routingOptions.appendQueryParameter("bikeTakeAlong", "1");
				else
					routingOptions.appendQueryParameter("bikeTakeAlong", "0");
				
				if ((Boolean) RoutingContainer.instance().getOption(aPosition + change).get(1) == true)
				{
					routingOptions.appendQueryParameter("includedMeans", "1");
					routingOptions.appendQueryParameter("inclMOT_0", "1");
					routingOptions.appendQueryParameter("inclMOT_1", "1");
				}
				else
				{
					routingOptions.appendQueryParameter("includedMeans", "0");
					routingOptions.appendQueryParameter("inclMOT_0", "0");
					routingOptions.appendQueryParameter("inclMOT_1", "0");
				}
			}
			else
			{
				routingOptions.appendQueryParameter("bikeTakeAlong", "0");
				routingOptions.appendQueryParameter("includedMeans", "0");
				routingOptions.appendQueryParameter("inclMOT_0", "0");
				routingOptions.appendQueryParameter("inclMOT_1", "0");
			}
			
			final RoutingResult oepnvResult = executeRoutingRequest(routingOptions, aStartAddress, aDestinationAddress);
			if(oepnvResult != null)
			{
				// Success
				return oepnvResult;
			}
		}
		
		return null;
	}
	
	/**
	 * Always returns a new builder. The speed comes from the RoutingContainer when it is non-zero,
	 * otherwise from the network, so a network "cycling" with cost index 1 and network speed 15
	 * gives costff "(sport-preset cycling shortest 15)".
	 */
	private static Uri.Builder createStandardRoutingOptions(RoutingNetwork aRoutingNetwork, RoutingEngine aRoutingEngine)
	{
		Uri.Builder builder = new Uri.Builder();
		
		builder.scheme("https");
		builder.authority("routing.outdooractive.com");
		builder.path(aRoutingEngine.getPath());
		
		String speed = "";
		
		if (RoutingContainer.instance().getSpeed() != 0)
			speed = Integer.toString(RoutingContainer.instance().getSpeed());
		else
			speed = Integer.toString(aRoutingNetwork.getSpeed());
		String costf = Routing.getCostf();
		
		builder.appendQueryParameter("costff", String.format("(sport-preset %s %s %s)", aRoutingNetwork.getName(), costf, speed));
		// Both ends of the route are snapped with the same preset string built from the network
		// name.
		builder.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", aRoutingNetwork.getName()));
		builder.appendQueryParameter("tosnap", String.format("(preset 100 %s)", aRoutingNetwork.getName()));
		
		builder.appendQueryParameter("format", "js");
		// Requests the step geometry as strings, which the step-based helpers below split on
		// spaces.
		builder.appendQueryParameter("jsgeom", "(string 0 1 2)");
		
		String apiKey = AppProperties.getApiSettings().getApiKey();
		builder.appendQueryParameter("app", apiKey);
		
		return builder;
	}
	
	/**
	 * Any exception while fetching, decoding or parsing is printed and yields null, as does a
	 * parsed result whose isValid is false; only valid results reach the caller.
	 */
	private static RoutingResult executeRoutingRequest(Uri.Builder aRoutingOptions, Address aStartAddress, Address aDestinationAddress)
	{
		String queryJSON = ""; 
		
		queryJSON = queryJSON.concat("&q=from:");
		queryJSON = queryJSON.concat(AddressToLatLonString(aStartAddress)).concat("+to:").concat(AddressToLatLonString(aDestinationAddress));

		final String routingRequest = aRoutingOptions.build().toString().concat(queryJSON);

		
		final InputStream inputStream = getFromWeb(routingRequest);
		if (inputStream != null)
			try {
				final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				final Gson gson = new Gson();
				final RoutingResult routingResult = gson.fromJson(jsonReader, RoutingResult.class);
				
				Log.i(Routing.class, "ROUTING_RESULT_STATUS: " + routingResult.getStatus());
				
				if (routingResult.isValid())
					return routingResult;
			} 	catch (Exception e) {
				e.printStackTrace();
			}
		
		return null;
	}
	
	
	
	/**
	 * Performs a blocking GET with the app's user agent and a JSON Accept header, and returns the
	 * unread response body stream. It returns null when the call throws or the response has no
	 * entity; the caller reads the stream.
	 */
	private static InputStream getFromWeb(String aRequest ) {
		// the api key is masked before the request is logged
		Log.e(Routing.class, "ROUTING_REQUEST: " + aRequest.replaceAll("app=[^&]*", "app=***"));
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(aRequest);
		request.addHeader("User-Agent", OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		request.addHeader(Routing.headerType, Routing.header);
		
		HttpResponse response;
		try {
			response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			if(entity != null) {
				return entity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sums step distances from only the first route and first leg of each result; with no
	 * arguments the total is 0.
	 */
	public static double getTourDistance(RoutingResult... routingResults)
	{

		double tourDistance = 0;
		for (RoutingResult routingResult : routingResults)
		{
			ArrayList<RoutingResult.Step> routeSteps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for (RoutingResult.Step step : routeSteps)
			{
				tourDistance += step.getDistance().getValue();
			}
		}

		return tourDistance;
	}
	
	public static String getTourDistanceAsString(RoutingResult... routingResults)
	{
		double distance = getTourDistance(routingResults);
		// UnitUtils chooses the unit and formatting for the summed distance.
		UnitUtils.IValueWithUnit distValue = UnitUtils.getLengthValue(distance);
		
		return distValue.getValueWithUnit();

	}

	/**
	 * Divides the step-duration sum by 60; store truncates this value to an int for the tour time.
	 */
	public static double getTourDuration(RoutingResult... routingResults)
	{
		return getTourDurationInMinutes(routingResults) / 60.0;
	}
	
	/**
	 * Splits the step-duration sum with 3600 and 60 as divisors. For 5400 the branch below gives 1
	 * hour and (5400 % 3600) / 60 = 30 minutes, while 150 gives 150 / 60 = 2 minutes. The singular
	 * resource is used only when the count is exactly 1.
	 */
	public static String getTourDurationAsString(RoutingResult... routingResults)
	{
		String durationString;
		double duration_low = getTourDurationInMinutes(routingResults) ;
		
		if (duration_low >= 3600)
		{
			int duration_m = (int) (duration_low % 3600) / 60;
			int duration_h = (int) duration_low / 3600;
			String minutesStr;
			String hoursStr;

			if (duration_m == 1)
				minutesStr = Integer.toString(duration_m).concat(MyApplication.getAppContext().getString(R.string._Minute));
			else
				minutesStr = Integer.toString(duration_m).concat(MyApplication.getAppContext().getString(R.string._Minuten));

			if (duration_h == 1)
				hoursStr = Integer.toString(duration_h).concat(MyApplication.getAppContext().getString(R.string._Stunde_));
			else
				hoursStr = Integer.toString(duration_h).concat(MyApplication.getAppContext().getString(R.string._Stunden_));

			durationString = hoursStr + minutesStr;
		}
		else
		{
			int duration = (int) duration_low / 60;
			if (duration == 1)
				durationString = Integer.toString(duration).concat(MyApplication.getAppContext().getString(R.string._Minute));
			else
				durationString = Integer.toString(duration).concat(MyApplication.getAppContext().getString(R.string._Minuten));
		}

		return durationString;
	}
	
	/**
	 * Same first-route, first-leg walk as getTourDistance, summing each step's duration value
	 * instead.
	 */
	private static double getTourDurationInMinutes(RoutingResult... routingResults)
	{
		double tourDuration = 0;
		for (RoutingResult routingResult : routingResults)
		{
			ArrayList<RoutingResult.Step> routeSteps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for (RoutingResult.Step step : routeSteps)
			{
				tourDuration += step.getDuration().getValue();
			}
		}

		return tourDuration;
	}
	
	/**
	 * Generate one geometry string from a list of routing results 
	 * 
	 * @param routingResults array of RoutingResults 
	 * @return single geometry string
	 */
	public static String getTourGeometryString(RoutingResult... routingResults)
	{
		String completeTourGeometryString = new String();
		for (RoutingResult routingResult : routingResults)
		{
			ArrayList<RoutingResult.Step> routeSteps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for (RoutingResult.Step step : routeSteps)
			{
				// A separator is added only once text exists, so steps are joined by single spaces
				// with no leading space, matching the split(" ") used in getCrossingsForGeometry
				// and getRoutingStepSizes.
				if (completeTourGeometryString.length() > 0) 
					completeTourGeometryString = completeTourGeometryString.concat(" ");
				completeTourGeometryString = completeTourGeometryString.concat(step.getGeometry());
			}
		}
		
		return completeTourGeometryString;
	}
	
	public static String getTravelModeFromNetwork()
	{
		return getSelectedRoutingNetwork().getTravelMode().getName();
	}
	
	/**
	 * Matching is by substring, so order matters: COMMUTERTRAIN is tested before the plain TRAIN
	 * check it would also satisfy. A name that matches nothing returns -1, which getPolyLineColor
	 * treats like walking.
	 */
	public static int getTravelModeDrawable(String name)
	{
		int travelModeDrawable = -1;
		
		if (name.contains("WALKING") || name.contains("HIKING"))
			return R.drawable.marker_fussgaenger;
		else if (name.contains("CYCLING") || name.contains("BIKE"))
			return R.drawable.marker_radfahren;
		else if (name.contains("UNDERGROUND"))
			return R.drawable.marker_ubahn;
		else if (name.contains("COMMUTERTRAIN"))
			return R.drawable.marker_sbahn;
		else if (name.contains("BUS"))
			return R.drawable.marker_bus;
		else if (name.contains("TRAM"))
			return R.drawable.marker_tram;
		else if (name.contains("TRAIN"))
			return R.drawable.marker_regionalbahn;
		else if (name.contains("CABLERAILWAY"))
			return R.drawable.marker_seilbahn;
		else if (name.contains("SHIP"))
			return R.drawable.marker_schiff;
		else 
			travelModeDrawable = -1;
		
		return travelModeDrawable;
	}
	
	public static int getSelectedTravelModeDrawable() {
		
		RoutingNetwork aRoutingNetwork = Routing.getSelectedRoutingNetwork();
		
		return getDefaultTravelModeDrawable(aRoutingNetwork.getName());
	}
	
	/**
	 * Uses exact network names; every name not listed, including hikingTourTrail itself, maps to
	 * the walking marker.
	 */
	public static int getDefaultTravelModeDrawable(String name)
	{
		if (name.equals("hikingTourTrail"))
			return R.drawable.marker_fussgaenger;
		else if (name.equals("cycling") || name.equals("longDistanceCyclingTrack") || name.equals("transalpMountainbiking"))
			return R.drawable.marker_radfahren;
		else
			return R.drawable.marker_fussgaenger;
	}
	
	/**
	 * Every color uses alpha 200 of 255; walking, cycling, -1 and any unknown drawable share the
	 * same red.
	 */
	public static int getPolyLineColor(int modeDrawable)
	{
		if (modeDrawable == R.drawable.marker_fussgaenger || modeDrawable == R.drawable.marker_radfahren || modeDrawable == -1)
			return Color.argb(200, 255, 50, 50);
		else if (modeDrawable == R.drawable.marker_bus)
			return Color.argb(200, 154, 27, 92);
		else if (modeDrawable == R.drawable.marker_regionalbahn)
			return Color.argb(200, 155, 155, 155);
		else if (modeDrawable == R.drawable.marker_sbahn)
			return Color.argb(200, 93, 167, 44);
		else if (modeDrawable == R.drawable.marker_schiff)
			return Color.argb(200, 60, 148, 166);
		else if (modeDrawable == R.drawable.marker_seilbahn)
			return Color.argb(200, 51, 51, 51);
		else if (modeDrawable == R.drawable.marker_tram)
			return Color.argb(200, 193, 0, 0);
		else if (modeDrawable == R.drawable.marker_ubahn)
			return Color.argb(200, 0, 157, 226);
		else 
			return Color.argb(200, 255, 50, 50);
	}
	
	/**
	 * Returns running totals of geometry points, one entry per step across all results in
	 * container order. Steps with 3 and 5 points give [3, 8], so each entry is the end index of
	 * that step in the joined tour geometry.
	 */
	public static ArrayList<Integer> getRoutingStepSizes(RoutingContainer aRoutingResults)
	{
		ArrayList<Integer> steps = new ArrayList<Integer>();
		int index = 0;
		String completeTourGeometryString = new String();
		for (RoutingResult routingResult : aRoutingResults.getResultValues())
		{
			ArrayList<RoutingResult.Step> routeSteps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();
			for (RoutingResult.Step step : routeSteps)
			{
				String waypoints[] = step.getGeometry().split(" ");
				index += waypoints.length;
				steps.add(index);
			}
		}
		
		return steps;
	}
	
	/**
	 * Any index outside NETWORK to FLATWAY falls back to "network".
	 */
	private static String getCostf()
	{
		String costf = "";
		int costfspinner = RoutingContainer.instance().getCostf();
		
		if (costfspinner == Routing.NETWORK)
			costf = "network";
		else if (costfspinner == Routing.SHORTWAY)
			costf = "shortest";
		else if (costfspinner == Routing.FASTWAY)
			costf = "fastest";
		else if (costfspinner == Routing.FLATWAY)
			costf = "flat";
		else
			costf = "network";
		
		return costf;
	}
	
	/**
	 * Computes every missing leg of a RoutingContainer off the UI thread, shows a progress dialog
	 * only when the work takes long enough, and on full success either stores the tour and runs
	 * the callback or, when not storing, just leaves the results in the container.
	 */
	public static class CalculateRouteTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mProgressDialog;
		private ProgressTimer mProgressTimer;
		private RoutingContainer mRoutingContainer;
		private boolean mStoreAsRoutingTour;
		private Activity mActivity;
		private Runnable mCallback;
		
		public CalculateRouteTask(Activity aActivity, RoutingContainer aRoutingContainer, Runnable aDoOnSuccess, boolean aStoreAsRoutingTour )
		{
			mActivity = aActivity;
			mRoutingContainer = aRoutingContainer;
			mStoreAsRoutingTour = aStoreAsRoutingTour;
			mCallback = aDoOnSuccess;
		}
		
		/**
		 * From HONEYCOMB on, AsyncTask.execute runs tasks one after another on a single background
		 * thread, so the thread pool executor is chosen to let this task run alongside others.
		 */
		public void executeWrapped(Void... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	        } else {
	            execute(params);
	        }
		}
		
		@Override
		protected void onPreExecute() {
			
			// The dialog is created only if the timer fires before onPostExecute or onCancelled
			// cancels it, and it is shown on the UI thread through runOnUiThread.
			mProgressTimer = new ProgressTimer();
			mProgressTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Locking on mProgressTimer here and in the two finishing methods
							// means a dialog cannot be shown after the timer was cancelled and the
							// dismiss check already ran.
							synchronized (mProgressTimer) {
								if (!mProgressTimer.isCancelled())
									mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string._Ihre_Route_wir_berechnet___), true, true, new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface arg0) {
											arg0.dismiss();
											// cancel(false) does not interrupt a request in
											// progress; the loop in doInBackground stops at its
											// next isCancelled check.
											CalculateRouteTask.this.cancel(false);
										}
									});
							}
						}
					});
					
				}
			}, 400);

		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// checkResults yields the keys of missing legs. The key -1 is the closing leg from the
			// last item back to the first; any other key k routes item k/2 to item k/2+1, so key 4
			// routes item 2 to item 3.
			ArrayList<Integer> oepnvList = mRoutingContainer.getPositionsOfOepnvItems();
			ArrayList<Integer> checkList = mRoutingContainer.checkResults();
			for (int i = 0; i < checkList.size() && !isCancelled(); i++) {
				RoutingResult aRoutingResult;
				
				if (checkList.get(i) == -1)
				{
					final Address startAddress = mRoutingContainer.getItem(mRoutingContainer.getItemsSize()-1);
					final Address destinationAddress = mRoutingContainer.getItem(0);
					
					aRoutingResult = Routing.getRoutingGeometry(startAddress, destinationAddress);
	
				}
				else 
				{
					final Address startAddress = mRoutingContainer.getItem(checkList.get(i)/2);
					final Address destinationAddress = mRoutingContainer.getItem((checkList.get(i)/2)+1);
	
					// A leg uses public transport when its start index is in the container's
					// public-transport positions; the closing leg always uses the plain request.
					aRoutingResult = Routing.getRoutingGeometry(startAddress, destinationAddress, oepnvList.contains(checkList.get(i)/2), checkList.get(i)/2);
				}
				
				// A leg with no result cancels the task, which ends the loop, so later missing
				// legs are not requested.
				if (aRoutingResult != null)
					mRoutingContainer.putResult(checkList.get(i), aRoutingResult);
				else
					cancel(false);
					
			}

			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			
			synchronized (mProgressTimer) {
				mProgressTimer.cancel();

				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
			
			if (!isCancelled() && mRoutingContainer.checkResults().size() == 0)
			{
				if (mStoreAsRoutingTour)
				{
					store(mActivity, mRoutingContainer);
					if (mCallback != null)
						mCallback.run();
				}
			}
			else
				onCancelled();
		}
		
		@Override
		protected void onCancelled() {
			synchronized (mProgressTimer) {
				mProgressTimer.cancel();

				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
			
			Toast.makeText(mActivity, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks for missing legs again and does nothing unless all are present. An untitled container
	 * is cached under the id "temp" and is not added to the Merkzettel list; a titled one uses the
	 * container's object id, is added to Merkzettel and confirmed with a toast.
	 */
	private static void store(Activity aActivity, RoutingContainer aRoutingContainer)
	{
		final ArrayList<Integer> missingResults = aRoutingContainer.checkResults();

		if (missingResults.size() == 0)
		{
			final String objectId = aRoutingContainer.getTitle() == null ? "temp" : aRoutingContainer.getObjectId();

			DetailedTourOrPoi routingTour = new DetailedTourOrPoi();
			routingTour.setId(objectId);
			routingTour.setTitle(aRoutingContainer.getTitle());
			routingTour.setType(DetailedTourOrPoiType.routingTour.name());
			// The tour's position is the first item of the container.
			routingTour.setLatitude(aRoutingContainer.getItem(0).getLatitude());
			routingTour.setLongitude(aRoutingContainer.getItem(0).getLongitude());
			routingTour.setRoutingNetwork(getSelectedRoutingNetwork().getConfigName());

			Collection<RoutingResult> resultValues = aRoutingContainer.getResultValues();
			// Results are passed in the order of the container's getResultValues collection, which
			// fixes the order of the joined geometry.
			RoutingResult[] routingResults = resultValues.toArray(new RoutingResult[resultValues.size()]);
			final double tourDistance = Routing.getTourDistance(routingResults);
			final double tourDuration = Routing.getTourDuration(routingResults);
			final String tourGeometryString = Routing.getTourGeometryString(routingResults);

			routingTour.setLength(tourDistance);
			routingTour.setTime((int) tourDuration);
			routingTour.setGeometry(tourGeometryString);
			routingTour.setRoutingContainer(aRoutingContainer);

			final OAApiV1 api = OAApiV1.instance(aActivity);
			api.cacheDetailedGsonToInternalStorage(routingTour.getId(), 0, routingTour);
			if (aRoutingContainer.getTitle() != null)
			{
				api.addToMerkzettel(routingTour);

				Toast.makeText(aActivity, R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void storeAsRoutingTour(Activity aActivity, RoutingContainer aRoutingContainer)
	{
		storeAsRoutingTour(aActivity, aRoutingContainer, null);
	}
	/**
	 * When every leg is present, the tour is stored and the callback runs on the calling thread
	 * right away; otherwise a CalculateRouteTask computes the missing legs and does both only if
	 * it succeeds.
	 */
	public static void storeAsRoutingTour(Activity aActivity, RoutingContainer aRoutingContainer, Runnable aDoOnSuccess)
	{
		final ArrayList<Integer> missingResults = aRoutingContainer.checkResults();

		if (missingResults.size() == 0)
		{
			store(aActivity, aRoutingContainer);
			if (aDoOnSuccess != null)
				aDoOnSuccess.run();
		}
		else
		{
			new CalculateRouteTask(aActivity, aRoutingContainer, aDoOnSuccess, true).executeWrapped();
		}
	}
	
	/**
	 * Only fills the container's missing results; nothing is stored and no callback runs.
	 */
	public static void calculateRouting(Activity aActivity, RoutingContainer aRoutingContainer)
	{
		new CalculateRouteTask(aActivity, aRoutingContainer, null, false).executeWrapped();
	}

}
