package de.mirorix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.ApiSettings;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.comparators.AlphabetComparator;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.ProjectConfiguration;
import de.mirorix.objects.Region;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.objects.Weather;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.saveoffline.FileUtils;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance per process, reached through instance(); its fields cache the user agent string,
 * the in-memory region tree and the two worker threads, so every caller shares the same cached
 * values and the same running update.
 */
public class OAApiV1 {

    public static final String REFERER_HEADER_TYPE = "Referer";
    public static final String USER_AGENT_HEADER_TYPE = "User-Agent";
    /**
     * Suffix of the gzipped cache files in the assets' ApiCache folder; every asset fallback below
     * opens ApiCache/<name> plus this suffix and unwraps it with GZIPInputStream.
     */
    public static final String APICACHE_FILE_EXTENSION = ".gz.ogg";
    /**
     * Value for the Accept header that every web request below sends, paired with the header name
     * in the next field.
     */
    private static final String header = "application/json";
    private static final String headerType = "Accept";
    private static final String versionRequest = "/version";
    /**
     * Filled with a RegionType id through String.format, then the API key is appended directly
     * because the pattern ends with key=; the result is sent through getFromWebWithoutProjectId,
     * so no project id is put in front of it.
     */
    private static final String regionTreeRequestUnformatted = "region/tree?territory=%s&key=";
    /**
     * Used only for the TOPTIP tree type; the API key is appended directly and the response is
     * searched for a tag entry whose id equals the requested category.
     */
    private static final String treeTopTippsRequest = "/toptipps?display=verbose&key=";
    /**
     * Holder for the singleton; created on the first instance() call and kept for the life of the
     * process.
     */
    private static OAApiV1 unique = null;
    private ApiSettings mApiSettings;
    /**
     * Built once on first use by getUserAgentHeaderValue and reused for every later request.
     */
    private String userAgentHeaderValue;
    /**
     * Application context taken from instance(), used for resources, assets, internal files and
     * shared preferences.
     */
    private Context context;
    /**
     * In-memory region tree shared by preLoadRegionTree's thread, getRegionTree and
     * updateAndSaveRegionTree; both loaders assign it only after a complete read, so it holds
     * either null or a fully read list.
     */
    private ArrayList<Region> regionTree;
    /**
     * Background loader started by preLoadRegionTree; getRegionTree waits up to 5 seconds and
     * updateAndSaveRegionTree up to 15 seconds on it while it is alive.
     */
    private Thread regionTreePreLoaderThread;
    /**
     * Worker for asynchronous updateCategoryOids calls; while it is alive a new async request is
     * refused rather than queued.
     */
    private Thread updateCategoryOidsThread;

    /**
     * Reads the ApiSettings once; language, API key and project id are still fetched through that
     * object on each call, so they are read fresh at request time.
     */
    private OAApiV1(Context context) {
        this.context = context;
        mApiSettings = AppProperties.getApiSettings();

    }

    /**
     * Lazily creates the singleton with the application context; the context argument of every
     * later call is ignored because the first instance is returned.
     */
    public static OAApiV1 instance(Context context) {
        if (unique == null) {
            unique = new OAApiV1(context.getApplicationContext());
        }
        return unique;
    }

    public String getLinkForTourOrPoi(TourOrPoi tourOrPoi) {
        String baseHostForSharing = context.getString(R.string.base_host_for_sharing);
        if (baseHostForSharing == null || baseHostForSharing.equals("")) {
            baseHostForSharing = "www.trail-portal.example";
        }
        return String.format("http://%s/%s/r/%s/", baseHostForSharing, mApiSettings.getLanguage(), tourOrPoi.getId());
    }

    /**
     * Asks the /oois endpoint for verbose data with fallback category handling for a
     * comma-separated id list, such as one chunk from createObjectsRequestString, and returns the
     * parsed JSON or null on any failure.
     */
    public JSONObject getObjectsDataForListFromWeb(String idListe) {
        String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + mApiSettings.getApiKey();
        return recieveJSONObjectFromWeb(request);
    }

    /**
     * Collects every id under the data array of the category listing into a set; returns null, not
     * an empty set, when the request fails or the JSON lacks data or id, so callers can tell a
     * failed fetch from an empty category.
     */
    public Set<String> getObjectIdListOfCategory(String categoryId, TreeType treeType) {
        Set<String> objectIdList = new HashSet<String>();
        JSONObject datalist = getObjectsIDDataListFromWeb(categoryId, treeType, null, null);
        if (datalist == null) {
            objectIdList = null;
        } else {
            try {
                JSONArray data = datalist.getJSONArray("data");
                for (int j = 0; j < data.length(); j++) {
                    objectIdList.add(data.getJSONObject(j).getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                objectIdList = null;
            }
        }
        return objectIdList;
    }

    /**
     * Splits the category's id listing into comma-separated strings of at most 20 ids, one per
     * /oois request; the timestamp and inspection filter are passed on so only changed objects are
     * listed, and null is returned when the listing or its parsing fails.
     */
    public String[] createObjectsRequestString(String categoryId, TreeType treeType, String lastModifiedTimestamp, String dayOfInspectionFilter) {
        String[] listArray;
        JSONObject datalist = getObjectsIDDataListFromWeb(categoryId, treeType, lastModifiedTimestamp, dayOfInspectionFilter);
        if (datalist == null) {
            listArray = null;
        } else {
            try {
                JSONArray data = datalist.getJSONArray("data");
                // Number of chunks is the integer quotient by 20 plus one; with 45 ids that gives
                // 3 chunks holding ids 0 to 19, 20 to 39 and 40 to 44.
                int parts = data.length() / 20 + 1;
                listArray = new String[parts];
                StringBuilder helpBuilder = new StringBuilder();
                for (int j = 0; j < parts; j++) {
                    // The inner bounds keep each chunk to its own window of 20 and stop at the end
                    // of the data array.
                    for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
                        helpBuilder.append(data.getJSONObject(i).getString("id"));
                        // A comma follows every id except the last one overall and the last one of
                        // the window, so no chunk ends with a separator.
                        if (i < data.length() - 1 && i < (j + 1) * 20 - 1) {
                            helpBuilder.append(",");
                        }
                    }
                    listArray[j] = helpBuilder.toString();
                    helpBuilder = new StringBuilder();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listArray = null;
            }
        }
        return listArray;
    }

    /**
     * Returns the JSON holding the category's object ids; TOPTIP reads them from the matching tag
     * of the top-tips tree, every other type queries the category endpoint, and null comes back on
     * any failure.
     */
    private JSONObject getObjectsIDDataListFromWeb(String categoryId, TreeType treeType, String lastModifiedTimestamp, String dayOfInspectionFilter) {
        JSONObject jsonObject;
        String request = null;

        // For TOPTIP the matching tag object itself is returned; if none matches or parsing fails,
        // request stays null and the method ends with null without another request.
        if (treeType == TreeType.TOPTIP) {
            JSONObject topTippsTree = recieveJSONObjectFromWeb(treeTopTippsRequest + mApiSettings.getApiKey());
            if (topTippsTree != null) {
                try {
                    final JSONArray tag = topTippsTree.getJSONArray("tag");
                    for (int j = 0; j < tag.length(); j++) {
                        jsonObject = tag.getJSONObject(j);
                        if (jsonObject.getString("id").equals(categoryId)) {
                            return jsonObject;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Path segment is the lower-cased enum name plus s, with HUT mapped to poi; for
            // example CONDITION with category 7 gives
            // /category/7/conditions?key=<key>&fallback=true.
            request = "/category/" + categoryId + "/" + (treeType == TreeType.HUT ? "poi" : treeType.name().toLowerCase(Locale.GERMANY)) + "s?" + "key=" + mApiSettings.getApiKey()
                    + "&fallback=true";
            // Optional filters are appended only when given, so a first full load passes null for
            // both and lists the whole category.
            if (dayOfInspectionFilter != null) {
                request = request.concat("&dayOfInspection=" + dayOfInspectionFilter);
            }
            if (lastModifiedTimestamp != null) {
                request = request.concat("&lastModifiedAfter=" + lastModifiedTimestamp);
            }
        }
        // Only the non-TOPTIP branch sets request, so this line performs that request or yields
        // null.
        jsonObject = request != null ? recieveJSONObjectFromWeb(request) : null;
        return jsonObject;
    }

    /**
     * Synchronous GET against project host plus project id plus the request path; reads the whole
     * body, parses it as one JSONObject and returns it, or null on unknown host, protocol, IO or
     * JSON errors and when the response has no entity.
     */
    private JSONObject recieveJSONObjectFromWeb(String request) {
        // Adds or replaces the lang parameter before the URL is built, so every API call carries
        // the current language.
        request = setLanguageInRequest(request);
        DefaultHttpClient httpClient = MyApplication.getHttpClient();
        HttpGet httpGet = new HttpGet(MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + request);
        // Logs the URL with the API key masked by hideApiKey.
        Log.d(getClass(), "receiveJSONObjectFromWeb: RequestString: " + hideApiKey(MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + request));

        httpGet.addHeader(headerType, header);
        httpGet.addHeader(USER_AGENT_HEADER_TYPE, getUserAgentHeaderValue());

        try {

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            // A response without an entity falls through to the final return null.
            if (entity != null) {

                InputStream inputstream = entity.getContent();
                InputStreamReader inputstreamReader = new InputStreamReader(inputstream);
                BufferedReader breader = new BufferedReader(inputstreamReader);

                StringBuilder sbuilder = new StringBuilder();

                String line;
                // Lines are joined without separators; this is harmless for JSON because line
                // breaks there are only whitespace.
                while ((line = breader.readLine()) != null) {
                    sbuilder.append(line);
                }

                JSONObject object = new JSONObject(sbuilder.toString());

                Log.e(getClass(), object.toString());
                inputstream.close();
                inputstreamReader.close();
                breader.close();
                // After a successful parse the request is aborted, the entity consumed, cookies
                // cleared and the client's connection manager shut down before the object is
                // returned.
                httpGet.abort();
                entity.consumeContent();
                httpClient.getCookieStore().clear();
                httpClient.getConnectionManager().shutdown();
                Log.d(getClass(), "recieveJSONObjectFromWeb: Request erfolgreich");

                return object;

            }

        } catch (UnknownHostException e) {
            Log.d(getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
            return null;

        } catch (ClientProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
            return null;
        }
        return null;
    }

    /**
     * Reads a gzipped JSON object bundled as ApiCache/<filename>.gz.ogg in the assets; returns
     * null when the asset is missing or not valid JSON.
     */
    public JSONObject receiveJSONObjectFromFile(String filename) {
        BufferedReader breader;

        try {
            breader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("ApiCache/" + filename + APICACHE_FILE_EXTENSION))));

            StringBuilder sbuilder = new StringBuilder();

            String line;
            while ((line = breader.readLine()) != null) {
                sbuilder.append(line);
            }

            JSONObject object = new JSONObject(sbuilder.toString());

            breader.close();
            return object;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Reads a JSON object from an internal-storage file; a missing file surfaces as
     * FileNotFoundException, which getLastModified catches as IOException to fall back to the
     * assets.
     */
    public JSONObject recieveJSONObjectFromInternalStorage(String filename) throws FileNotFoundException, IOException, JSONException {

        FileInputStream fis = context.openFileInput(filename);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader breader = new BufferedReader(isr);

        StringBuilder sbuilder = new StringBuilder();

        String line;
        while ((line = breader.readLine()) != null) {
            sbuilder.append(line);
        }

        JSONObject tmp = new JSONObject(sbuilder.toString());

        breader.close();
        isr.close();
        fis.close();
        return tmp;

    }

    /**
     * Writes raw bytes to an internal file with the given Context mode such as MODE_PRIVATE;
     * failures are printed and swallowed, so callers cannot tell whether the write happened.
     */
    public void writeJSONToInternalStorage(String filename, int mode, byte[] file) {

        FileOutputStream fos;
        try {
            fos = context.openFileOutput(filename, mode);
            fos.write(file);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored modification stamp of a category as a milliseconds string, ready to be
     * sent as lastModifiedAfter, or null when neither internal storage nor the bundled assets hold
     * a stamp.
     */
    public String getLastModified(String category) {
        String lastModified = null;
        String filename = "lastmodified-" + mApiSettings.getLanguage() + "-" + category; //im Moment: Pro Kategory derzeit ein LastModifiedFile
        JSONObject tmp = null;
        try {
            // Internal storage holds stamps written after updates; the asset copy covers a fresh
            // install that has not updated yet.
            tmp = this.recieveJSONObjectFromInternalStorage(filename);
        } catch (IOException e) {
            // Any IOException, including a missing file, falls back to the bundled stamp.
            tmp = this.receiveJSONObjectFromFile(filename);
            if (tmp == null) {
                return lastModified;
            }
        } catch (JSONException e) {
            Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
        }

        try {
            // The stamp is stored as seconds with a fraction, so multiplying by 1000 and rounding
            // gives milliseconds; 1234567890.123 becomes 1234567890123.
            double d = tmp.getDouble("lastmodified") * 1000;
            long l = java.lang.Math.round(d);
            lastModified = "" + Long.toString(l);
        } catch (JSONException e) {
            Log.e(this.getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
        }

        return lastModified;
    }

    /**
     * Records the current time as the stamp for a category key, in the seconds-with-fraction form
     * that getLastModified parses back.
     */
    public void writeLastModifiedToInternalStorage(String categoryId) {
        long currentTime = System.currentTimeMillis();
        JSONObject currentTimeStamp = new JSONObject();
        // Splits the 13-digit millisecond string into 10 digits of seconds and 3 of milliseconds
        // and pads with 000; 1234567890123 becomes 1234567890.123000, which getLastModified turns
        // back into 1234567890123.
        String timeStamp = Long.toString(currentTime).substring(0, 10) + "." + Long.toString(currentTime).substring(10, 13) + "000";
        try {
            currentTimeStamp.put("lastmodified", timeStamp);
            writeJSONToInternalStorage("lastmodified-" + mApiSettings.getLanguage() + "-" + categoryId, Context.MODE_PRIVATE, currentTimeStamp
                    .toString().getBytes());

        } catch (JSONException e) {
            Log.e(this.getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Adds one element to the merkzettel list stored in oids-merkzettel, replacing an equal
     * element so the newest data is kept, then re-sorts alphabetically and rewrites the whole
     * file.
     */
    public void addToMerkzettel(TourOrPoi toAdd) {

        if (!toAdd.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {// if type gpx track then do nothing

            ArrayList<TourOrPoi> merkzettelElements = this.recieveMerkzettelListElements();

            if (merkzettelElements.contains(toAdd))// if contains replace by new
            // top
            {
                merkzettelElements.remove(toAdd);

            }

            merkzettelElements.add(toAdd);
            // Sorting before saving keeps the stored file in alphabetical order, so readers can
            // show it without sorting again.
            Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
            cacheGsonsToInternalStorage("merkzettel", merkzettelElements);
        }
    }

    /**
     * Bulk variant: skips gpxtrack elements and elements already present, so, unlike the
     * single-element variant, existing entries keep their old data.
     */
    public void addToMerkzettel(ArrayList<TourOrPoi> topsToAdd) {

        ArrayList<TourOrPoi> merkzettelElements = this.recieveMerkzettelListElements();

        for (TourOrPoi top : topsToAdd) {

            if (!top.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {

                // Containment uses TourOrPoi's equals, so duplicates are judged by that class's
                // notion of equality.
                if (!merkzettelElements.contains(top)) {

                    merkzettelElements.add(top);
                }
            }
        }

        Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
        cacheGsonsToInternalStorage("merkzettel", merkzettelElements);
    }

    /**
     * Removes an element from the merkzettel list and also from the save-offline id set, so it is
     * no longer marked as stored offline.
     */
    public void removeFromMerkzettel(TourOrPoi toRemove) {

        ArrayList<TourOrPoi> merkzettelElements = this.recieveMerkzettelListElements();
        merkzettelElements.remove(toRemove);
        this.removeFromSaveOfflineSet(toRemove);
        Log.e(this.getClass(), "Removing: " + toRemove.getId() + " " + toRemove.getType());
        // A gpxtrack element also has its track files deleted, named after generateFilename().
        if (toRemove.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {

            removeFromMyTracks(toRemove.generateFilename());
        }
        cacheGsonsToInternalStorage("merkzettel", merkzettelElements);

    }

    /**
     * Deletes a condition's detail file, then removes the condition from each time-filtered
     * condition list file and rewrites any list that changed.
     */
    public void removeCondition(String conditionId) {

        this.removeDetailedGsonFromInternalStorage(conditionId);
        Log.i(getClass(), "delete condition " + conditionId + " from internal storage");

        // get conditionCategory
        CategoryItem conditionCategory = OAApiV2.instance(context).getCategoryTree(context, TreeType.CONDITION);
        // One list file exists per TimeFilterValue, named oids-<language>-<condition category
        // id>-<range>.
        for (ConditionFilterView.TimeFilterValue value : ConditionFilterView.TimeFilterValue.values()) {

            // This name matches what cacheGsonsToInternalStorage builds from <category
            // id>-<range>, so the rewrite below replaces the same file and refreshes its
            // lastmodified stamp.
            String targetFile = "oids-" + mApiSettings.getLanguage() + "-" + conditionCategory.getId() + "-" + value.getRange();

            try {
                // A missing file yields an empty list, so ranges without a cached list are skipped
                // silently.
                ArrayList<TourOrPoi> oids = this.receiveGsonsFromInternalStorage(targetFile);

                TourOrPoi toRemove = null;
                for (final TourOrPoi tourOrPoi : oids) {

                    if (tourOrPoi.getId().equals(conditionId)) {

                        toRemove = tourOrPoi;
                        break;
                    }
                }

                if (toRemove != null) {

                    // Only a successful removal triggers the rewrite, leaving unaffected range
                    // files and their stamps untouched.
                    if (oids.remove(toRemove)) {
                        Log.i(getClass(), "condition " + conditionId + " deleted successfully from " + targetFile);
                        // write into file
                        this.cacheGsonsToInternalStorage(conditionCategory.getId() + "-" + value.getRange(), oids);
                    }
                }

            } catch (Exception e) {

                Log.e(getClass(), "error occured while deleting condition " + conditionId);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether an element is on the merkzettel list by scanning the stored list with
     * equals; gpxtrack elements always count as present without reading the file.
     */
    public boolean isInMerkzettel(TourOrPoi tourOrPoi) {

        if (!tourOrPoi.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
            ArrayList<TourOrPoi> merkzettelElements = this.recieveMerkzettelListElements();

            for (TourOrPoi element : merkzettelElements) {

                if (element.equals(tourOrPoi)) {
                    return true;
                }

            }
        } else {
            // The gpxtrack case returns true here, matching addToMerkzettel, which never stores
            // such elements.
            return true;
        }
        return false;
    }

    /**
     * Derives the offline user agent by inserting /Offline before every space-and-parenthesis, for
     * example App 1.2 (dev-model; ...) becomes App 1.2/Offline (dev-model; ...).
     */
    public String getUserAgentOfflineHeaderValue() {
        final String userAgentOnlineValue = getUserAgentHeaderValue();
        String userAgentOfflineValue = userAgentOnlineValue.replace(" (", "/Offline (");
        return userAgentOfflineValue;
    }

    /**
     * Builds and caches the User-Agent value as <app name> <version> (<device>-<model>; <OS name>;
     * <locale>), with umlauts transliterated.
     */
    public String getUserAgentHeaderValue() {

        // The value is computed once per process and reused, so a locale change after the first
        // call is not reflected.
        if (userAgentHeaderValue == null) {

            String appname = context.getString(R.string.app_name);
            String versionName;

            try {
                // The package name comes from a ComponentName built on this class, so the reported
                // version is that of the installed package.
                ComponentName comp = new ComponentName(context, this.getClass());
                PackageInfo pinfo = null;
                pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                versionName = pinfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                versionName = "unknown version";
                e.printStackTrace();
            }

            String device = Build.DEVICE;
            if (device == null) {
                device = "unknown device";
            }

            String model = Build.MODEL;
            if (model == null) {
                model = "unknown model";
            }

            // SDK_INT is mapped to a readable OS label for levels 3 to 19; any other level is
            // labelled unknown OS.
            int osVersion = android.os.Build.VERSION.SDK_INT;

            String osVersionString;
            if (osVersion == 3) {
                osVersionString = "Android 1.5 Cupcake";
            } else if (osVersion == 4) {
                osVersionString = "Android 1.6 Donut";
            } else if (osVersion == 5) {
                osVersionString = "Android 2.0 Eclair";
            } else if (osVersion == 6) {
                osVersionString = "Android 2.0.1 Eclair";
            } else if (osVersion == 7) {
                osVersionString = "Android 2.1 Eclair";
            } else if (osVersion == 8) {
                osVersionString = "Android 2.2 Froyo";
            } else if (osVersion == 9) {
                osVersionString = "Android 2.3.x Gingerbread";
            } else if (osVersion == 10) {
                osVersionString = "Android 2.3.x Gingerbread";
            } else if (osVersion == 11) {
                osVersionString = "Android 3.0.x Honeycomb";
            } else if (osVersion == 12) {
                osVersionString = "Android 3.1.x Honeycomb";
            } else if (osVersion == 13) {
                osVersionString = "Android 3.2 Honeycomb";
            } else if (osVersion == 14) {
                osVersionString = "Android 4.0.x Ice Cream Sandwich";
            } else if (osVersion == 15) {
                osVersionString = "Android 4.0.x Ice Cream Sandwich";
            } else if (osVersion == 16) {
                osVersionString = "Android 4.1 Jelly Bean";
            } else if (osVersion == 17) {
                osVersionString = "Android 4.2 Jelly Bean";
            } else if (osVersion == 18) {
                osVersionString = "Android 4.3 Jelly Bean";
            } else if (osVersion == 19) {
                osVersionString = "Android 4.4 Kit Kat";
            } else {
                osVersionString = "unknown OS";
            }

            // Locale in the Locale.toString form, such as de_DE.
            String locale = context.getResources().getConfiguration().locale.toString();

            userAgentHeaderValue = appname + " " + versionName + " (" + device + "-" + model + "; " + osVersionString + "; " + locale + ")";
            // Replaces lowercase umlauts with two-letter forms so the header stays in ASCII for
            // these characters; uppercase umlauts are not replaced.
            userAgentHeaderValue = userAgentHeaderValue.replace("ä", "ae").replace("ü", "ue").replace("ö", "oe");
        }
        return userAgentHeaderValue;
    }

    /**
     * Builds the Referer value by appending ://offline or ://online to the API key.
     */
    public String getRefererHeaderValue(boolean offline) {
        return mApiSettings.getApiKey().concat(offline ? "://offline" : "://online");
    }

    /**
     * Merges the ids of the given elements into the stored save-offline set and rewrites the whole
     * saveOfflineSet file as a JSON array of strings.
     */
    public void addToSaveOfflineSet(ArrayList<TourOrPoi> elements) {

        // Read, merge and rewrite happen without locking, so each call replaces the file with its
        // own view of the set.
        HashSet<String> saveOfflineSet = this.getSaveOfflineSet();

        for (TourOrPoi top : elements) {

            saveOfflineSet.add(top.getId());
        }

        FileOutputStream fos;
        try {
            // Opening in MODE_PRIVATE truncates the old file, so the array written below is the
            // complete new content.
            fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            Gson gson = new Gson();

            // The file format is one JSON array of id strings, the form getSaveOfflineSet reads
            // back.
            writer.beginArray();

            for (String element : saveOfflineSet) {

                gson.toJson(element, String.class, writer);
            }

            writer.endArray();
            writer.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-id variant of the same read, add and rewrite cycle.
     */
    public void addToSaveOfflineSet(String id) {

        HashSet<String> saveOfflineSet = this.getSaveOfflineSet();

        saveOfflineSet.add(id);

        FileOutputStream fos;
        try {
            fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            Gson gson = new Gson();

            writer.beginArray();

            for (String element : saveOfflineSet) {

                gson.toJson(element, String.class, writer);
            }

            writer.endArray();
            writer.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one id from the save-offline set and rewrites the file, but only when the id was
     * present, so absent ids cause no write.
     */
    public void removeFromSaveOfflineSet(TourOrPoi top) {

        HashSet<String> saveOfflineSet = this.getSaveOfflineSet();
        if (saveOfflineSet.contains(top.getId())) {

            saveOfflineSet.remove(top.getId());
            FileOutputStream fos;
            try {
                fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
                Gson gson = new Gson();
                writer.beginArray();

                for (String element : saveOfflineSet) {

                    gson.toJson(element, String.class, writer);
                }

                writer.endArray();
                writer.close();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads the save-offline ids from internal storage; a missing or unreadable file yields an
     * empty set.
     */
    public HashSet<String> getSaveOfflineSet() {
        HashSet<String> saveOfflineSet;

        try {
            // Read in the platform default charset, while the writers above use UTF-8; ids made of
            // ASCII characters read back the same either way.
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput("saveOfflineSet")));
            saveOfflineSet = new HashSet<String>();
            Gson gson = new Gson();

            reader.beginArray();
            while (reader.hasNext()) {

                String id = gson.fromJson(reader, String.class);

                saveOfflineSet.add(id);
            }

            reader.endArray();
            reader.close();

        } catch (IOException e) {
            Log.d(this.getClass(), "no offline-set found.");
            saveOfflineSet = (HashSet<String>) new HashSet<String>();
        }

        return saveOfflineSet;
    }

    /**
     * Deletes the saveOfflineSet file from the app's files directory; returns false when there was
     * no file or deletion failed.
     */
    public boolean deleteSaveOfflineSet() {
        File toDelete = new File(context.getFilesDir().getAbsolutePath() + File.separator + "saveOfflineSet");
        return toDelete.delete();
    }

    /**
     * Returns the region tree, waiting briefly for the preloader and otherwise loading from
     * internal storage or the bundled asset; returns null when loading fails.
     */
    public ArrayList<Region> getRegionTree() {

        // If preLoadRegionTree is still reading, its priority is raised and this call waits up to
        // 5 seconds for it to fill regionTree.
        if (regionTreePreLoaderThread != null) {

            if (regionTreePreLoaderThread.isAlive()) {
                try {
                    regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
                    regionTreePreLoaderThread.join(5000);
                } catch (InterruptedException e2) {
                    // An interrupted wait clears the field so the synchronous load below runs.
                    regionTree = null;
                    e2.printStackTrace();
                }
            }
        }

        // Loads only when neither the preloader nor an earlier call has filled the field.
        if (regionTree == null) {

            JsonReader reader;
            try {

                try {
                    Log.e(this.getClass(), "lookin for " + getRegionTreeFilename());
                    // Internal storage holds the tree written by updateAndSaveRegionTree; the
                    // asset copy covers a fresh install.
                    reader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
                } catch (FileNotFoundException e) {
                    // Only a missing internal file falls back to the bundled gzipped asset.
                    reader = new JsonReader(new InputStreamReader((new GZIPInputStream(context.getAssets().open("ApiCache/" + getRegionTreeFilename() + APICACHE_FILE_EXTENSION)))));

                }

                ArrayList<Region> tmp = new ArrayList<Region>();
                Gson gson = new Gson();

                reader.beginArray();
                while (reader.hasNext()) {

                    Region tourOrPoi = gson.fromJson(reader, Region.class);
                    tmp.add(tourOrPoi);

                }
                reader.endArray();
                reader.close();

                // set the field only after the whole tree has been read
                regionTree = new ArrayList<Region>();
                regionTree.addAll(tmp);

            } catch (Exception e1) {
                e1.printStackTrace();
                regionTree = null;
                context.deleteFile(getRegionTreeFilename());
            }
        }

        return regionTree;
    }

    /**
     * Garantees that the same region objects called with the same id will be ..
     * the same objects in memory
     */
    public void cleanUpRegionTree(List<Region> regionTree, List<Region> optionalListForSingleRegions) {

        // Maps region id to the first Region object seen with that id; later leaves with the same
        // id are replaced by it.
        Map<String, Region> allRegions = new HashMap<String, Region>();
        Region tmp;

        Iterator<Region> iteratorCountry = regionTree.iterator();
        while (iteratorCountry.hasNext()) {
            Region country = iteratorCountry.next();
            // Countries that are null or have no sub-region list are removed from the tree through
            // the iterator.
            if (country == null || country.getRegion() == null) {
                iteratorCountry.remove();
                continue;
            }
            // Checked flags are reset on every level while walking, so the whole tree starts
            // unchecked.
            country.setCheckedContent(false);

            Iterator<Region> iteratorProvince = country.getRegion().iterator();
            while (iteratorProvince.hasNext()) {
                Region province = iteratorProvince.next();
                // Provinces that are null or lack a region list are removed likewise.
                if (province == null || province.getRegion() == null) {
                    iteratorProvince.remove();
                    continue;
                }
                province.setCheckedContent(false);
                ArrayList<Region> regions = province.getRegion();

                for (int k = 0; k < regions.size(); k++) {

                    tmp = regions.get(k);
                    if (tmp == null) {
                        continue;
                    }

                    // For example, if two provinces both list region 7 as different objects, the
                    // second slot is set to the first object, so checking one checks both.
                    if (allRegions.containsKey(tmp.getId())) {
                        regions.set(k, allRegions.get(tmp.getId()));
                    } else {
                        tmp.setCheckedContent(false);
                        allRegions.put(tmp.getId(), tmp);
                    }
                }
            }
        }

        // When a list is supplied it receives each distinct leaf region once, sorted with
        // AlphabetComparator.
        if (optionalListForSingleRegions != null) {

            optionalListForSingleRegions.clear();
            optionalListForSingleRegions.addAll(allRegions.values());
            Collections.sort(optionalListForSingleRegions, new AlphabetComparator());
        }

    }

    /**
     * Returns the ids of leaf regions whose bounding box contains the location, placed after any
     * preselected ids; without a region tree the preselected array is returned as is, which may be
     * null.
     */
    public String[] getRegionsFromUserLocation(Location location, String[] preselectedRegions) {

        String[] regionIds = null;
        // The tree is also cleaned up in place, which resets its checked flags.
        ArrayList<Region> regionTree = this.getRegionTree();
        if (regionTree != null) {

            List<Region> rawRegionList = new ArrayList<Region>();
            // The flat list gets each leaf region once, so each id is tested once.
            this.cleanUpRegionTree(regionTree, rawRegionList);

            double lat = location.getLatitude();
            double lon = location.getLongitude();

            Set<String> regions = new HashSet<String>();

            for (Region region : rawRegionList) {
                // isInBbox receives latitude then longitude.
                if (region.isInBbox(lat, lon)) {
                    regions.add(region.getId());
                }
            }

            regionIds = new String[regions.size()];
            regions.toArray(regionIds);

            // Preselected ids come first, then located ids; an id in both appears twice.
            if (preselectedRegions != null && preselectedRegions.length > 0) {

                String[] concat = new String[preselectedRegions.length + regionIds.length];

                System.arraycopy(preselectedRegions, 0, concat, 0, preselectedRegions.length);
                System.arraycopy(regionIds, 0, concat, preselectedRegions.length, regionIds.length);
                regionIds = concat;
            }
        } else {
            regionIds = preselectedRegions;
        }

        return regionIds;
    }

    /**
     * Downloads the region tree for the configured mode, removes blacklisted regions, writes it to
     * a temporary file and swaps it in for the stored tree; returns true only when that swap
     * succeeded.
     */
    public boolean updateAndSaveRegionTree() {

        int regionMode = AppProperties.getRegionTreeMode();
        boolean updated = false;

        // The mode is an index into RegionType.values(); an out-of-range value is logged and
        // nothing is downloaded.
        if (regionMode >= 0 && regionMode < RegionType.values().length) {

            try {

                // get blacklist to filter out unwanted regions
                List<Integer> blacklist = this.loadRegionBlacklist();

                // create new cache file and write regiontree into it
                FileOutputStream fos = context.openFileOutput("regiontree-temp", Context.MODE_PRIVATE);

                // Regions are streamed into one JSON array, one Region object per downloaded
                // territory.
                OutputStreamWriter fWriter = new OutputStreamWriter(fos);
                JsonWriter jWriter = new JsonWriter(fWriter);

                Region tree;
                Gson gson = new Gson();

                jWriter.beginArray();

                // RegionAll downloads each RegionType after the first, one request per territory,
                // into the same array.
                if (RegionType.values()[regionMode] == RegionType.RegionAll) {

                    // The loop starts at index 1, so the first RegionType is never requested as a
                    // territory.
                    for (int i = 1; i < RegionType.values().length; i++) {

                        tree = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted, RegionType.values()[i].getId()).concat(mApiSettings.getApiKey()));
                        // A failed download stops the whole update and returns false with the
                        // stored tree unchanged.
                        if (tree == null) {
                            Log.e(this.getClass(), "Error while updating regiontree. Received nulltree from webapi");
                            jWriter.endArray();
                            jWriter.close();
                            return false;
                        }

                        // Blacklist filtering happens before serialization, so removed regions
                        // never reach the stored file.
                        tree.filterBlacklist(blacklist);
                        gson.toJson(tree, Region.class, jWriter);
                    }
                } else {

                    tree = recieveRegionTreeFromWeb(String.format(regionTreeRequestUnformatted, RegionType.values()[regionMode].getId()).concat(mApiSettings.getApiKey()));
                    if (tree == null) {
                        Log.e(this.getClass(), "Error while updating regiontree. Received nulltree from webapi");
                        jWriter.endArray();
                        jWriter.close();
                        return false;
                    }

                    tree.filterBlacklist(blacklist);
                    gson.toJson(tree, Region.class, jWriter);
                }

                jWriter.endArray();
                jWriter.close();

                // Waits up to 15 seconds for a running preloader so it is not reading the stored
                // file while it is replaced.
                if (regionTreePreLoaderThread != null) {

                    if (regionTreePreLoaderThread.isAlive()) {
                        try {
                            regionTreePreLoaderThread.join(15000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The temporary file is renamed over the stored name so readers see either the old
                // tree or the complete new one.
                File newFile = new File(context.getFilesDir(), "regiontree-temp");
                String filename = getRegionTreeFilename();
                File oldFile = new File(context.getFilesDir(), filename);

                // If the in-memory tree is null while a stored file exists, the new download is
                // discarded and the stored file kept; otherwise the old file is deleted and
                // replaced.
                if (regionTree == null && oldFile.exists()) {
                    newFile.delete();

                } else {

                    oldFile.delete();
                    updated = newFile.renameTo(oldFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e(this.getClass(), "Error while updating regionTree...AlpBuilder set wrong regionTreeMode");
        }
        return updated;

    }

    /**
     * Fetches a comma-separated list of region ids to exclude; an empty answer or any unparsable
     * entry makes the method use the built-in fallback list.
     */
    private List<Integer> loadRegionBlacklist() {

        Log.i(this.getClass(), "loading region blacklist");

        // Requested with an absolute URL, so neither the project host nor the lang parameter is
        // added.
        String httpRequest = "http://mobileapps.trail-portal.example/settings/regionsblacklist.txt";
        InputStream inputStream = this.loadStreamFromWebRequest(httpRequest);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line;
        try {

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            Log.e(this.getClass(), "error while loading region blacklist");
            e.printStackTrace();
        }

        // Lines are joined without separators before splitting, so ids split across lines would
        // merge.
        String resultString = sb.substring(0);

        if (resultString != null && resultString.length() > 0) {
            Log.i(this.getClass(), "region blacklist loaded: " + resultString);

            // Each entry must parse with Integer.parseInt as it stands; 12,34 gives 12 and 34,
            // while 12, 34 fails on the leading space and uses the fallback.
            String[] commaSeparatedNumbers = resultString.split(",");
            List<Integer> list = new ArrayList<Integer>();

            try {
                for (String number : commaSeparatedNumbers) {
                    list.add(Integer.parseInt(number));
                }
                return list;

            } catch (NumberFormatException e) {
                Log.e(this.getClass(), "error while parsing region blacklist");
            }
        }

        Log.i(this.getClass(), "region blacklist not valid");
        // fallback list of blacklisted region ids
        Integer[] rawIds = {3113, 3115, 3117, 3118, 3119, 3120, 3121, 3122, 3123, 3124, 3125, 3126, 3127};
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to it.
        List<Integer> blacklist = Arrays.asList(rawIds);
        return blacklist;

    }

    /**
     * Turns a topic URL into a category request; for x/y/123[a=1][b=2] it returns
     * category/123?key=<key>&a=1&b=2, then adds lmf_d with the stored stamp and proj with the
     * project id when present.
     */
    public String buildRequestStringForThemenApp(String topicUrl) {

        int start;
        String toTransform = new String(topicUrl);
        // Only the text after the last slash is used.
        int end = toTransform.lastIndexOf('/');
        String nakedUrl = toTransform.substring(end + 1, toTransform.length());
        String toReturn = new String();

        start = 0;
        // The category id is everything before the first opening bracket; a segment without one
        // makes substring throw, so a bracket is required.
        end = nakedUrl.indexOf('[');
        String cat = nakedUrl.substring(start, end);
        toReturn = toReturn.concat(cat);
        toReturn = toReturn.concat("?key=" + mApiSettings.getApiKey());

        // The stored stamp for this category is sent as lmf_d so the server can limit the answer
        // to changes.
        String lastmodified = this.getLastModified(cat);
        String temp = new String(nakedUrl);

        // Each bracketed pair becomes one extra query parameter, taken from left to right until no
        // complete pair remains.
        while (temp.contains("[") && temp.contains("]")) {

            start = temp.indexOf('[');
            end = temp.indexOf(']');
            toReturn = toReturn.concat("&" + temp.substring(start + 1, end));
            temp = temp.substring(end + 1, temp.length());
        }

        // Without a stored stamp no lmf_d parameter is added.
        if (lastmodified != null) {

            toReturn = toReturn.concat("&lmf_d=" + lastmodified);
        }
        if (mApiSettings.getProjectId() != null) {

            toReturn = toReturn.concat("&proj=" + mApiSettings.getProjectId());
        }

        // Returned without a leading slash and without the lang parameter.
        return "category/" + toReturn;
    }

    /**
     * Collects every region id referenced by objects of a cached category list, optionally only
     * for objects whose sourceId is in sourceIds; returns null if the file cannot be read.
     */
    public HashSet<String> getRegionIdsOfCategory(String categoryId, String[] sourceIds) {

        HashSet<String> regionIdsOfCategory = new HashSet<String>();

        String filename = "oids-" + mApiSettings.getLanguage() + "-" + categoryId;
        JsonReader reader;
        try {

            try {
                reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
            } catch (FileNotFoundException e) {
                Log.e(this.getClass(), "FileNotFound - looking in ApiCache ... ");
                reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("ApiCache/" + filename + APICACHE_FILE_EXTENSION))));
            }

            Set<Integer> positions = null;
            boolean exitFirstObj;

            // With source ids given, filterOids first returns the array positions whose sourceId
            // matches, and only those entries are inspected below.
            if (sourceIds != null && sourceIds.length > 0) {

                positions = this.filterOids(filename, null, sourceIds, null);
            }

            reader.beginArray();

            int counter = 0;
            while (reader.hasNext()) {

                // Entries outside the filtered positions are skipped whole without being parsed.
                if (positions != null && !positions.contains(counter)) {

                    reader.skipValue();

                } else {

                    exitFirstObj = true;
                    reader.beginObject();
                    // Fields are skipped until regions is reached; if the object ends first,
                    // exitFirstObj turns false and the entry adds nothing.
                    while (!reader.nextName().equals("regions")) {

                        reader.skipValue();

                        // The end check runs after each skip, so an object whose first field is
                        // regions is read straight away.
                        if (reader.peek() == JsonToken.END_OBJECT) {
                            exitFirstObj = false;

                            break;
                        }
                    }

                    // get all regions for top
                    if (exitFirstObj) {
                        reader.beginArray();

                        while (reader.peek() != JsonToken.END_ARRAY) {

                            String regionId = reader.nextString();
                            regionIdsOfCategory.add(regionId);
                        }
                        reader.endArray();

                        // Fields after regions are drained so endObject can close the entry.
                        while (reader.peek() != JsonToken.END_OBJECT) {
                            reader.nextName();
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                }
                counter++;
            }
            reader.endArray();
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
            regionIdsOfCategory = null;
        }

        return regionIdsOfCategory;
    }

    /**
     * Returns the array positions of entries whose regions list shares at least one id with
     * regionIds; null when either argument is null.
     */
    @Deprecated
    public Set<Integer> recieveTourPositionsInArrayForRegion(String filename, String[] regionIds) throws IOException {

        Set<Integer> positions = null;

        if (filename != null && regionIds != null) {

            positions = new HashSet<Integer>();

            JsonReader reader;

            try {

                reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));

            } catch (FileNotFoundException e) {
                // If no current file found load from archive
                reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("ApiCache/" + filename + APICACHE_FILE_EXTENSION))));

            }

            boolean exitFirstObj;
            boolean foundMatch;
            int counter = 0;
            reader.beginArray();

            while (reader.hasNext()) {

                exitFirstObj = true;
                reader.beginObject();
                // Skips fields up to regions; an entry without that field ends the scan at its
                // closing brace.
                while (!reader.nextName().equals("regions")) {

                    reader.skipValue();

                    if (reader.peek() == JsonToken.END_OBJECT) {
                        exitFirstObj = false;
                        break;
                    }

                }

                // get all regions for top
                if (exitFirstObj) {

                    reader.beginArray();
                    foundMatch = false;

                    // After the first match the remaining region ids are skipped, so each position
                    // is added once.
                    while (reader.peek() != JsonToken.END_ARRAY) {

                        if (!foundMatch) {

                            String regionId = reader.nextString();
                            for (int i = 0; i < regionIds.length; i++) {

                                if (regionId.equals(regionIds[i])) {

                                    positions.add(counter);
                                    foundMatch = true;
                                    break;
                                }

                            }

                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endArray();

                    // Drains the fields after regions so the reader stands at the object's end.
                    while (reader.peek() != JsonToken.END_OBJECT) {

                        reader.nextName();

                        reader.skipValue();
                    }

                }
                reader.endObject();
                counter++;
            }

            reader.endArray();
            reader.close();
        }

        return positions;
    }

    /**
     * Reads an oids-file and returns the positions of the tours matching the
     * given region, source and object ids
     */
    public Set<Integer> filterOids(String filename, String[] regionIds, String[] sourceIds, String[] objectIds) throws IOException {

        // Result holds zero-based array positions of entries that pass every active filter; it
        // stays null when the filename is null or all three filter arrays are null, which
        // getOidsElements reads as no filtering.
        Set<Integer> positions = null;

        // An empty filter array counts as inactive through the booleans below, but still makes
        // positions non-null.
        if (filename != null && (regionIds != null || sourceIds != null || objectIds != null)) {

            try {

                // A region filter matches when the entry's regions array shares any id with
                // regionIds; source and object filters match by equality with any listed value.
                boolean filterForRegions = regionIds != null && regionIds.length > 0;
                boolean filterForSource = sourceIds != null && sourceIds.length > 0;
                boolean filterForObjectId = objectIds != null && objectIds.length > 0;
                String nextName;

                positions = new HashSet<Integer>();
                JsonReader reader;

                try {

                    reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));

                } catch (FileNotFoundException e) {

                    reader = new JsonReader(new InputStreamReader((new GZIPInputStream(context.getAssets().open("ApiCache/" + filename + APICACHE_FILE_EXTENSION)))));
                }

                int counter = 0;
                reader.beginArray();

                while (reader.hasNext()) {

                    boolean foundMatch = false;

                    reader.beginObject();

                    // Scans forward to the first field that an active filter needs; the order of
                    // fields in the file decides which branch below handles the entry.
                    while (true) {

                        nextName = reader.nextName();

                        if ((nextName.equals("regions") && filterForRegions) || (nextName.equals("sourceId") && filterForSource)
                                || (nextName.equals("id") && filterForObjectId)) {
                            break;

                        } else {

                            reader.skipValue();
                            if (reader.peek() == JsonToken.END_OBJECT) {

                                nextName = null;
                                break;
                            }
                        }
                    }

                    // A null name means the entry had none of the needed fields, so it fails the
                    // filter; with a name present, later fields must appear after it, because the
                    // stream cannot go back.
                    if (nextName != null) { // found a field in tour

                        // Branch for entries whose first relevant field is sourceId.
                        if (nextName.equals("sourceId")) {

                            String sourceId = reader.nextString();
                            for (int j = 0; j < sourceIds.length; j++) {

                                if (sourceIds[j].equals(sourceId)) {

                                    foundMatch = true;
                                    break;
                                }
                            }

                            // A source match alone is enough only when no region or object filter
                            // is active; otherwise the remaining fields are read next.
                            if (foundMatch) {

                                // Both remaining filters are looked for in a single forward scan,
                                // taking whichever of regions or id comes first.
                                if (filterForRegions || filterForObjectId) {
                                    // must contain both -> region id or
                                    // objectId
                                    foundMatch = false;

                                    // Stops at the next field required by an active filter or at
                                    // the end of the object.
                                    while (true) {

                                        nextName = reader.nextName();

                                        if ((nextName.equals("regions") && filterForRegions) || (nextName.equals("id") && filterForObjectId)) {
                                            // if we have region or
                                            // objectId ->
                                            // completely break!!
                                            break;

                                        } else {

                                            reader.skipValue();

                                            if (reader.peek() == JsonToken.END_OBJECT) {

                                                nextName = null;
                                                break;
                                            }
                                        }
                                    }

                                    int k;

                                    if (nextName != null) {

                                        // Region match after source match; the position is added
                                        // here only when no object filter is left to check.
                                        if (nextName.equals("regions")) {
                                            // -> contains region cross
                                            // region with sourceId
                                            reader.beginArray();

                                            while (reader.peek() != JsonToken.END_ARRAY) {

                                                if (!foundMatch) {

                                                    String regionId = reader.nextString();
                                                    for (k = 0; k < regionIds.length; k++) {

                                                        if (regionId.equals(regionIds[k])) {

                                                            if (!filterForObjectId) {
                                                                positions.add(counter);
                                                            }
                                                            foundMatch = true;
                                                            break;
                                                        }
                                                    }

                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endArray();

                                            // With an object filter still active, an id field
                                            // after regions must also match.
                                            if (foundMatch && filterForObjectId) {
                                                // must also match an object
                                                // id
                                                foundMatch = false;
                                                while (true) {

                                                    nextName = reader.nextName();

                                                    if (nextName.equals("id")) {
                                                        break;

                                                    } else {

                                                        reader.skipValue();

                                                        if (reader.peek() == JsonToken.END_OBJECT) {

                                                            nextName = null;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (nextName != null) {
                                                    String id = reader.nextString();
                                                    for (k = 0; k < objectIds.length; k++) {

                                                        if (objectIds[k].equals(id)) {

                                                            foundMatch = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                        } else if (nextName.equals("id")) {

                                            // Source matched and id came before regions; the id
                                            // must be in objectIds.
                                            String id = reader.nextString();
                                            for (k = 0; k < objectIds.length; k++) {

                                                if (objectIds[k].equals(id)) {

                                                    foundMatch = true;
                                                    break;
                                                }
                                            }

                                            // A region filter still remains, so the regions field
                                            // must follow and share an id with regionIds.
                                            if (foundMatch && filterForRegions) {

                                                foundMatch = false;
                                                while (true) {

                                                    nextName = reader.nextName();

                                                    if (nextName.equals("regions")) {
                                                        break;

                                                    } else {

                                                        reader.skipValue();

                                                        if (reader.peek() == JsonToken.END_OBJECT) {

                                                            nextName = null;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (nextName != null) {

                                                    reader.beginArray();

                                                    while (reader.peek() != JsonToken.END_ARRAY) {

                                                        if (!foundMatch) {

                                                            String regionId = reader.nextString();
                                                            for (k = 0; k < regionIds.length; k++) {

                                                                if (regionId.equals(regionIds[k])) {

                                                                    positions.add(counter);
                                                                    foundMatch = true;
                                                                    break;
                                                                }
                                                            }

                                                        } else {
                                                            reader.skipValue();
                                                        }
                                                    }
                                                    reader.endArray();
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        } else if (nextName.equals("regions")) {

                            // Branch for entries whose first relevant field is regions; after the
                            // first match, the remaining ids are skipped.
                            reader.beginArray();
                            int k;

                            while (reader.peek() != JsonToken.END_ARRAY) {

                                if (!foundMatch) {

                                    String regionId = reader.nextString();
                                    for (k = 0; k < regionIds.length; k++) {

                                        if (regionId.equals(regionIds[k])) {

                                            // The position is added here only when no other filter
                                            // is active; otherwise the other fields decide below.
                                            if (!filterForSource && !filterForObjectId) {
                                                positions.add(counter);
                                            }
                                            foundMatch = true;
                                            break;
                                        }
                                    }

                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endArray();

                            // With a source or object filter active, the scan continues to
                            // whichever of sourceId or id comes next.
                            if (foundMatch && (filterForSource || filterForObjectId)) {
                                // must also match a source id or object id
                                foundMatch = false;
                                while (true) {

                                    nextName = reader.nextName();

                                    if ((nextName.equals("sourceId") && filterForSource) || (nextName.equals("id") && filterForObjectId)) {
                                        // if we have sourceId or id ->
                                        // completely break!!
                                        break;

                                    } else {

                                        reader.skipValue();

                                        if (reader.peek() == JsonToken.END_OBJECT) {

                                            nextName = null;
                                            break;
                                        }
                                    }
                                }

                                if (nextName != null) {

                                    // Region and source both need to match; the object filter, if
                                    // active, is checked after this.
                                    if (nextName.equals("sourceId")) {

                                        String sourceId = reader.nextString();
                                        for (k = 0; k < sourceIds.length; k++) {

                                            if (sourceIds[k].equals(sourceId)) {

                                                foundMatch = true;
                                                break;
                                            }
                                        }

                                        // All three filters are active, so the id field after
                                        // sourceId must match too.
                                        if (foundMatch && filterForObjectId) {

                                            // cross source with objectId
                                            foundMatch = false;
                                            while (true) {

                                                nextName = reader.nextName();

                                                if (nextName.equals("id")) {

                                                    break;

                                                } else {

                                                    reader.skipValue();

                                                    if (reader.peek() == JsonToken.END_OBJECT) {

                                                        nextName = null;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (nextName != null) {

                                                String id = reader.nextString();
                                                for (k = 0; k < objectIds.length; k++) {

                                                    if (objectIds[k].equals(id)) {

                                                        foundMatch = true;
                                                        break;
                                                    }
                                                }
                                            }

                                        }

                                    } else if (nextName.equals("id")) {

                                        // cross objectId with source
                                        String objectId = reader.nextString();
                                        // Region matched and id came before sourceId; the object
                                        // id must be listed.
                                        for (k = 0; k < objectIds.length; k++) {

                                            if (objectIds[k].equals(objectId)) {

                                                foundMatch = true;
                                                break;
                                            }
                                        }

                                        // The source filter is still pending, so sourceId must
                                        // follow and match.
                                        if (foundMatch && filterForSource) {


                                            foundMatch = false;
                                            while (true) {

                                                nextName = reader.nextName();

                                                if (nextName.equals("sourceId")) {
                                                    break;

                                                } else {

                                                    reader.skipValue();
                                                    if (reader.peek() == JsonToken.END_OBJECT) {

                                                        nextName = null;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (nextName != null) {

                                                String sourceId = reader.nextString();
                                                for (k = 0; k < sourceIds.length; k++) {

                                                    if (sourceIds[k].equals(sourceId)) {

                                                        foundMatch = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (nextName.equals("id")) {

                            // Branch for entries whose first relevant field is id.
                            String id = reader.nextString();
                            int k;
                            for (k = 0; k < objectIds.length; k++) {

                                if (objectIds[k].equals(id)) {

                                    foundMatch = true;
                                    break;
                                }
                            }

                            // With region or source filters active, the scan continues to
                            // whichever of regions or sourceId comes next.
                            if (foundMatch && (filterForRegions || filterForSource)) {
                                // must also match a region or source id
                                foundMatch = false;
                                while (true) {

                                    nextName = reader.nextName();

                                    if ((nextName.equals("regions") && filterForRegions) || (nextName.equals("sourceId") && filterForSource)) {
                                        // if we have regions or sourceId ->
                                        // completely break!!
                                        break;

                                    } else {

                                        reader.skipValue();
                                        if (reader.peek() == JsonToken.END_OBJECT) {

                                            nextName = null;
                                            break;
                                        }
                                    }
                                }

                                if (nextName != null) {

                                    // Regions follow the id; a shared region id completes the
                                    // match when no source filter is active.
                                    if (nextName.equals("regions")) {

                                        // cross objectId with regions
                                        reader.beginArray();

                                        while (reader.peek() != JsonToken.END_ARRAY) {

                                            if (!foundMatch) {

                                                String regionId = reader.nextString();
                                                for (k = 0; k < regionIds.length; k++) {

                                                    if (regionId.equals(regionIds[k])) {

                                                        // Adding the position is deferred when a source
                                                        // check is still pending.
                                                        if (!filterForSource) {
                                                            positions.add(counter);
                                                        }
                                                        foundMatch = true;
                                                        break;
                                                    }
                                                }

                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endArray();

                                        // All three filters are active, so sourceId must follow
                                        // regions and match.
                                        if (foundMatch && filterForSource) {

                                            foundMatch = false;

                                            while (true) {

                                                nextName = reader.nextName();

                                                if (nextName.equals("sourceId")) {
                                                    // if we have sourceId
                                                    // -> completely
                                                    // break!!
                                                    break;
                                                } else {

                                                    reader.skipValue();

                                                    if (reader.peek() == JsonToken.END_OBJECT) {

                                                        nextName = null;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (nextName != null) {

                                                String sourceId = reader.nextString();
                                                for (k = 0; k < sourceIds.length; k++) {

                                                    if (sourceIds[k].equals(sourceId)) {

                                                        foundMatch = true;
                                                        break;
                                                    }
                                                }
                                            }

                                        }

                                    } else if (nextName.equals("sourceId")) {

                                        // Id and source matched; a pending region filter is
                                        // handled below.
                                        String sourceId = reader.nextString();
                                        for (k = 0; k < sourceIds.length; k++) {

                                            if (sourceIds[k].equals(sourceId)) {

                                                foundMatch = true;
                                                break;
                                            }
                                        }

                                        // The remaining region filter needs a regions field
                                        // further on with a listed id.
                                        if (foundMatch && filterForRegions) {

                                            foundMatch = false;
                                            while (true) {

                                                nextName = reader.nextName();
                                                if (nextName.equals("regions")) {
                                                    // if we have regions
                                                    // -> completely
                                                    // break!!
                                                    break;
                                                } else {

                                                    reader.skipValue();

                                                    if (reader.peek() == JsonToken.END_OBJECT) {

                                                        nextName = null;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (nextName != null) {

                                                reader.beginArray();

                                                while (reader.peek() != JsonToken.END_ARRAY) {

                                                    if (!foundMatch) {

                                                        String regionId = reader.nextString();
                                                        for (k = 0; k < regionIds.length; k++) {

                                                            if (regionId.equals(regionIds[k])) {

                                                                positions.add(counter);
                                                                foundMatch = true;
                                                                break;
                                                            }
                                                        }

                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }
                                                reader.endArray();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // foundMatch is true only if every active filter matched, so this adds the
                        // position once more, which the set ignores if it was already added.
                        if (foundMatch) {

                            positions.add(counter);

                        }
                    }

                    // Whatever the branch consumed, the rest of the entry is drained so the reader
                    // sits at the object's end.
                    while (reader.peek() != JsonToken.END_OBJECT) {

                        reader.nextName(); // must enter object!!! ->
                        // needed for
                        // correct parsing
                        reader.skipValue();
                    }

                    reader.endObject();
                    // Counts every entry, matched or not, so positions line up with the array
                    // index that getOidsElements counts.
                    counter++;
                }

                reader.endArray();
                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
                positions = null;
            }
        }

        return positions;
    }

    /**
     * Reads a cached list of TourOrPoi from internal storage; returns an empty list when the file
     * does not exist.
     */
    private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String filename) throws Exception {
        ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

        File f = context.getFileStreamPath(filename);
        // Only internal storage is consulted; there is no asset fallback here.
        if (f.exists()) {

            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            Gson gson = new Gson();

            reader.beginArray();

            while (reader.hasNext()) {

                TourOrPoi tourOrPoi = gson.fromJson(reader, TourOrPoi.class);

                // Without language fallback, entries with a null or empty title are dropped, so
                // lists show only items translated into the current language.
                if (!mApiSettings.getLanguageFallback() && (tourOrPoi.getTitle() == null || tourOrPoi.getTitle().equals(""))) {
                    // skip elements without title in the current language
                } else {
                    elements.add(tourOrPoi);
                }
            }

            reader.endArray();
            reader.close();
        }
        return elements;
    }

    /**
     * Loads the merkzettel list from oids-merkzettel; any error yields an empty list, so callers
     * always get a list they can modify and save.
     */
    public ArrayList<TourOrPoi> recieveMerkzettelListElements() {
        ArrayList<TourOrPoi> listElements;

        try {
            listElements = receiveGsonsFromInternalStorage("oids-merkzettel");

        } catch (Exception e) {
            listElements = new ArrayList<TourOrPoi>();
        }
        return listElements;
    }

    /**
     * Loads an object's cached details, trying the current language first and then each other
     * allowed language in list order; throws IOException when no language has a readable copy.
     */
    public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId) throws Exception {
        String currentLanguage = mApiSettings.getLanguage();
        DetailedTourOrPoi element = this.receiveDetailedGsonFromInternalStorage(objectId, currentLanguage);
        if (element == null) {
            // The first language that yields a non-null object wins.
            for (int i = 0; i < mApiSettings.getAllowedLanguages().size(); i++) {
                final String language = mApiSettings.getAllowedLanguages().get(i);
                if (!language.equals(currentLanguage)) {
                    element = this.receiveDetailedGsonFromInternalStorage(objectId, language);
                    if (element != null) {
                        break;
                    }
                }
            }
        }

        // A null here means no allowed language had a readable file.
        if (element == null) {
            String error = "Gson returned null. DetailData was found in InternalStorage, but its broken.";
            Log.e(this.getClass(), error);
            throw new IOException(error);
        }

        return element;
    }

    /**
     * Reads details-<language>-<id> from internal storage; a missing file or read error is printed
     * and null returned.
     */
    private DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId, String language) {
        Log.i(getClass(), "Loading detailed data from cache. Language: " + language);
        DetailedTourOrPoi returnable = null;
        String filename = "details-" + language + "-" + objectId;
        try {
            FileInputStream fis = context.openFileInput(filename);

            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            Gson gson = new Gson();
            returnable = gson.fromJson(reader, DetailedTourOrPoi.class);
            reader.close();
            fis.close();

        } catch (IOException e) {

            e.printStackTrace();

        }
        return returnable;
    }

    /**
     * Reads a GPXTrack from a JSON file; returns null when Gson yields null or the track has no
     * id, while IO errors propagate to the caller.
     */
    public GPXTrack receiveGPXGsonFromFile(File file) throws Exception {

        FileInputStream fis = new FileInputStream(file);

        JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
        Gson gson = new Gson();
        GPXTrack element = gson.fromJson(reader, GPXTrack.class);

        reader.close();
        fis.close();

        // A track without an id is treated as broken and discarded.
        if (element == null || element.getId() == null) {
            String error = "Gson returned null. GPXTrack was found, but its broken.";
            Log.e(this.getClass(), error);
            element = null;
        }

        return element;
    }

    /**
     * Overwrites a file with the JSON form of the given object, serializing it as GPXTrack when it
     * is one so its extra fields are kept.
     */
    public void cacheGPXTrackToFile(DetailedTourOrPoi detailedTourOrPoi, File file) throws Exception {

        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = new FileOutputStream(file);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson refuses NaN and Infinity by default; this lets such values in track data be written
        // instead of failing.
        gsonBuilder.serializeSpecialFloatingPointValues();
        Gson gson = gsonBuilder.create();

        // The runtime type chooses the serializer, since DetailedTourOrPoi.class alone would drop
        // the subclass fields.
        if (detailedTourOrPoi instanceof GPXTrack) {
            gson.toJson(detailedTourOrPoi, GPXTrack.class, writer);
        } else {
            gson.toJson(detailedTourOrPoi, DetailedTourOrPoi.class, writer);
        }

        writer.close();
        fos.close();
    }

    /**
     * True when any character is a letter by Character.isLetter; null or empty input gives false.
     */
    private boolean stringContainsLetters(String idList) {
        boolean found = false;
        if (idList == null || idList.length() == 0) {
            return found;
        }
        for (int i = 0; i < idList.length(); i++) {
            if (Character.isLetter(idList.charAt(i))) {
                return true;
            }
        }
        return found;

    }

    /**
     * Fetches verbose details for a comma-separated id list and returns them transformed into
     * DetailedTourOrPoi objects; failures leave whatever was read so far in the set.
     */
    public Set<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String idListe) {

        Set<DetailedTourOrPoi> elements = new HashSet<DetailedTourOrPoi>();
        // Id lists containing any letter are not sent, and the empty set is returned.
        if (this.stringContainsLetters(idListe)) {
            // id lists containing letters are not requested
        } else {
            String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + mApiSettings.getApiKey();
            InputStream inputstream = this.getFromWeb(request);

            if (inputstream != null) {

                try {

                    JsonReader reader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
                    Gson gson = new Gson();
                    // Only the first property of the response object is read, and it must be an
                    // array of objects.
                    reader.beginObject();
                    reader.nextName();

                    reader.beginArray();

                    while (reader.hasNext()) {

                        DetailedWebTourOrPoi webTourOrPoi = gson.fromJson(reader, DetailedWebTourOrPoi.class);

                        if (!mApiSettings.getLanguageFallback() && !webTourOrPoi.hasTitle()) {
                            // skip elements without title in the current language
                        } else {
                            elements.add(webTourOrPoi.transform());
                        }
                    }

                    reader.endArray();
                    reader.endObject();
                    reader.close();
                    inputstream.close();

                } catch (final UnsupportedEncodingException e) {

                    e.printStackTrace();

                } catch (final IOException e) {

                    Log.v(getClass(), "receiveDetailedTourORPoisFromWeb: no json format");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(getClass(), "catched Exception in receiveDetailedTourOrPoisFromWeb()");
                }

            } else {

                Log.d(getClass(), "receiveDetailedTourORPoisFromWeb: request failed");
            }
        }
        return elements;
    }

    /**
     * Verbose variant of the /oois request; the returned set holds the transformed objects and is
     * empty, not null, on failure.
     */
    public Set<TourOrPoi> getFullDataGsonsFromWeb(String idListe) {

        String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key=" + mApiSettings.getApiKey();
        return this.recieveTourOrPoisFromWeb(request);
    }

    /**
     * Same request with display=minimal, for callers that need only the list fields.
     */
    public Set<TourOrPoi> getMinimalDataGsonsFromWeb(String idListe) {

        String request = "/oois/" + idListe + "?display=minimal&categoryHandling=fallback&key=" + mApiSettings.getApiKey();
        return this.recieveTourOrPoisFromWeb(request);
    }

    /**
     * Reads every property of the response object as an array of WebTourOrPoi and returns their
     * transformed forms in one set.
     */
    private Set<TourOrPoi> recieveTourOrPoisFromWeb(String request) {
        InputStream inputstream = this.getFromWeb(request);

        Set<TourOrPoi> elements = new HashSet<TourOrPoi>();

        if (inputstream != null) {

            try {

                JsonReader reader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
                Gson gson = new Gson();
                reader.beginObject();

                // Loops over all named properties, so a response with several arrays is merged
                // into one set.
                while (reader.peek() == JsonToken.NAME) {

                    reader.nextName();
                    reader.beginArray();

                    while (reader.hasNext()) {

                        WebTourOrPoi webTourOrPoi = gson.fromJson(reader, WebTourOrPoi.class);

                        if (!mApiSettings.getLanguageFallback() && !webTourOrPoi.hasTitle()) {
                            continue;
                        } else {
                            elements.add(webTourOrPoi.transform());
                        }
                    }

                    reader.endArray();
                }

                reader.endObject();
                reader.close();
                inputstream.close();

            } catch (final UnsupportedEncodingException e) {

                e.printStackTrace();

            } catch (final IOException e) {

                e.printStackTrace();
                Log.v(getClass(), "recieveTourOrPoisFromWeb: no json format");

            } catch (Exception e) {

                e.printStackTrace();
                Log.e(this.getClass(), "Error - Exception catched");
            }

        } else {

            Log.d(getClass(), "recieveTourOrPoisFromWeb: Request failed");
        }

        return elements;
    }

    /**
     * Writes a list as a JSON array to oids-<language>-<category>, or to oids-merkzettel for the
     * merkzettel list, then stamps the key as modified now.
     */
    public void cacheGsonsToInternalStorage(String categoryId, ArrayList<TourOrPoi> array) {

        try {
            String filename;
            // The merkzettel list is stored once for all languages, while every other list is per
            // language.
            if (categoryId.equals("merkzettel")) {
                filename = "oids-" + categoryId;
            } else {
                filename = "oids-" + mApiSettings.getLanguage() + "-" + categoryId;
            }

            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<TourOrPoi>>() {
            }.getType();
            gson.toJson(array, listType, writer);

            writer.close();
            fos.close();

            // Stamping after each write makes the next incremental update request only changes
            // since this save, and it happens even for the merkzettel list.
            this.writeLastModifiedToInternalStorage(categoryId);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Writes one object's details to details-<language>-<id> with the given file mode.
     */
    public void cacheDetailedGsonToInternalStorage(String objectId, int mode, DetailedTourOrPoi tourOrPoi) {

        try {

            FileOutputStream fos = context.openFileOutput("details-" + mApiSettings.getLanguage() + "-" + objectId, mode);

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

            Gson gson = new Gson();

            gson.toJson(tourOrPoi, DetailedTourOrPoi.class, writer);

            writer.close();
            fos.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Deletes the current-language detail file of an object; other languages' copies remain.
     */
    public void removeDetailedGsonFromInternalStorage(String objectId) {

        final File f = context.getFileStreamPath("details-" + mApiSettings.getLanguage() + "-" + objectId);
        if (f != null) {
            f.delete();

        }

    }

    /**
     * Caches each element under its own id, always with MODE_PRIVATE.
     */
    public void cacheDetailedGsonsToInternalStorage(Set<DetailedTourOrPoi> tourOrPois, int mode) {

        for (DetailedTourOrPoi tourOrPoi : tourOrPois) {

            this.cacheDetailedGsonToInternalStorage(tourOrPoi.getId(), Context.MODE_PRIVATE, tourOrPoi);
        }
    }

    /**
     * Opens a GET to project host plus project id plus the language-tagged request and returns the
     * raw body stream, or null on failure; the caller must close it.
     */
    private InputStream getFromWeb(String request) {

        request = this.setLanguageInRequest(request);
        String httpRequest = MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + request;
        Log.d(this.getClass(), "getFromWeb: RequestString: " + hideApiKey(httpRequest));
        InputStream inputStream = loadStreamFromWebRequest(httpRequest);

        return inputStream;
    }

    /**
     * Same as getFromWeb but on the API host without a project id, as used for the region tree.
     */
    private InputStream getFromWebWithoutProjectId(String request) {

        request = this.setLanguageInRequest(request);
        String httpRequest = MyApplication.getApiHostUrl() + request;
        Log.d(this.getClass(), "getFromWeb: RequestString: " + hideApiKey(httpRequest));
        InputStream inputStream = loadStreamFromWebRequest(httpRequest);

        return inputStream;
    }

    /**
     * Executes a GET with the Accept and User-Agent headers and returns the entity's content
     * stream; network errors are logged and give null, and the status code is not checked.
     */
    private InputStream loadStreamFromWebRequest(String request) {

        InputStream inputStream = null;
        DefaultHttpClient httpClient = MyApplication.getHttpClient();
        HttpGet httpGet = new HttpGet(request);

        httpGet.addHeader(headerType, header);
        httpGet.addHeader(USER_AGENT_HEADER_TYPE, this.getUserAgentHeaderValue());

        HttpResponse responseFromWeb;

        try {
            responseFromWeb = httpClient.execute(httpGet);
            HttpEntity responseEntity = responseFromWeb.getEntity();

            // A response without an entity also yields null.
            if (responseEntity != null) {
                inputStream = responseEntity.getContent();
            }

        } catch (UnknownHostException e) {
            Log.d(this.getClass(), "getStreamFromWebRequest: UnknownHostException catched");

        } catch (ClientProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Searches, optionally within one category, and returns the matching ids in response order;
     * errors end the read early and return the ids collected so far.
     */
    public ArrayList<String> searchOnWeb(String searchString, String categoryId) {

        ArrayList<String> ids = new ArrayList<String>();
        try {

            String request = "/search";
            if (categoryId != null) {
                request = request.concat("/" + categoryId);
            }
            // The search text is URL-encoded as UTF-8 so spaces and special characters survive in
            // the query.
            request = request.concat("?q=" + URLEncoder.encode(searchString, "UTF-8"));

            InputStream is = this.getFromWeb(request);

            if (is != null) {

                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                reader.beginObject();
                reader.nextName(); // "data"
                reader.beginArray();

                while (reader.hasNext()) {

                    // Each result object is read as a single id field; any other layout throws and
                    // is caught below.
                    reader.beginObject();
                    reader.nextName(); // "id"
                    ids.add(reader.nextString());
                    reader.endObject();
                }

                reader.endArray();
                reader.endObject();
                reader.close();
                is.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ids;
    }

    /**
     * Reads regionDesc-<language>-<regionId> from internal storage; a missing file throws.
     */
    public RegionDescription getRegionDescriptionFromInternalStorage(String regionId) throws Exception {

        String filename = "regionDesc-" + mApiSettings.getLanguage() + "-" + regionId;
        FileInputStream fis = context.openFileInput(filename);

        JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
        Gson gson = new Gson();
        RegionDescription regionDesc = gson.fromJson(reader, RegionDescription.class);

        reader.close();
        fis.close();

        return regionDesc;
    }

    /**
     * Fetches a region description from the region host with fallback=true and the current
     * language; returns null on network or JSON failure.
     */
    public RegionDescription getRegionDescriptionFromWeb(String regionId) {
        String httpRequest = MyApplication.getRegionHostUrl() + regionId + "?fallback=true&key=" + mApiSettings.getApiKey();
        httpRequest = setLanguageInRequest(httpRequest);
        InputStream inputStream = loadStreamFromWebRequest(httpRequest);
        RegionDescription regionDesc = readJsonFromStream(inputStream, RegionDescription.class);

        return regionDesc;
    }

    private void cacheRegionDescriptionToInternalStorage(String regionId, RegionDescription regionDesc) {

        try {

            FileOutputStream outputStream = context.openFileOutput("regionDesc-" + mApiSettings.getLanguage() + "-" + regionId, Context.MODE_PRIVATE);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            Gson gson = new Gson();
            gson.toJson(regionDesc, RegionDescription.class, writer);
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached description, fetching and caching a new one when the cache is missing or
     * has no description text; may return null when both fail.
     */
    public RegionDescription getRegionDescription(String regionId) {

        RegionDescription regionDesc = null;
        try {
            regionDesc = this.getRegionDescriptionFromInternalStorage(regionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cached object without description text is treated like a cache miss.
        if (regionDesc == null || regionDesc.getDescription() == null) {
            regionDesc = this.getRegionDescriptionFromWeb(regionId);

            if (regionDesc != null) {
                this.cacheRegionDescriptionToInternalStorage(regionId, regionDesc);
            }
        }

        return regionDesc;
    }

    /**
     * Reads weather-<language>-<objectId> from internal storage; a missing file throws.
     */
    public Weather getWeatherFromInternalStorage(String objectId) throws Exception {

        String filename = "weather-" + mApiSettings.getLanguage() + "-" + objectId;
        FileInputStream fis = context.openFileInput(filename);

        JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
        Gson gson = new Gson();
        Weather weather = gson.fromJson(reader, Weather.class);

        reader.close();
        fis.close();

        return weather;
    }

    /**
     * Fetches weather for an object from the project host with fallback=true and the current
     * language; returns null on failure.
     */
    public Weather getWeatherFromWeb(String objectId) {
        String httpRequest = MyApplication.getProjectHostUrl() + mApiSettings.getProjectId() + "/weather/" + objectId + "?fallback=true&key="
                + mApiSettings.getApiKey();
        httpRequest = setLanguageInRequest(httpRequest);
        InputStream inputStream = loadStreamFromWebRequest(httpRequest);
        Weather weather = readJsonFromStream(inputStream, Weather.class);
        return weather;
    }

    private void cacheWeatherToInternalStorage(String objectId, Weather weather) {

        try {

            FileOutputStream outputStream = context.openFileOutput("weather-" + mApiSettings.getLanguage() + "-" + objectId, Context.MODE_PRIVATE);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            Gson gson = new Gson();
            gson.toJson(weather, Weather.class, writer);
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns cached weather while it is valid, otherwise fetches it; only valid fetched weather
     * is cached, but an invalid one is still returned to the caller.
     */
    public Weather getWeather(String objectId) {

        Weather weather = null;
        try {
            weather = this.getWeatherFromInternalStorage(objectId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Weather.isValid decides when the cache has to be refreshed.
        if (weather == null || !weather.isValid()) {
            weather = this.getWeatherFromWeb(objectId);

            if (weather != null && weather.isValid()) {
                this.cacheWeatherToInternalStorage(objectId, weather);
            }
        }

        return weather;
    }

    /**
     * Always fetches the menu from the web and overwrites the cached copy only when the fetch
     * succeeded.
     */
    public void updateAndSaveDynamicMenu(String menuIdentifier) {
        Log.i(getClass(), "Updating dynamic menu " + menuIdentifier + " ...");
        DynamicMenu menu = this.getDynamicMenuFromWeb(menuIdentifier);
        if (menu != null) {
            this.cacheDynamicMenuToInternalStorage(menuIdentifier, menu);
        }
    }

    /**
     * @param menuIdentifier identifier of the menu to be loaded
     * @return either the local version or a fresh version taken from web
     */
    public DynamicMenu loadDynamicMenu(String menuIdentifier) {

        // Cache first: the web is asked only when no readable cached menu exists, and a successful
        // fetch is cached for next time.
        DynamicMenu result = this.getDynamicMenuFromInternalStorage(menuIdentifier);
        if (result != null) {
            Log.i(getClass(), "took dynamic menu from internal storage");
        } else {
            result = this.getDynamicMenuFromWeb(menuIdentifier);
            if (result != null) {
                Log.i(getClass(), "took dynamic menu loaded from web");
                this.cacheDynamicMenuToInternalStorage(menuIdentifier, result);
            }
        }
        return result;
    }

    /**
     * Builds the menu URL from a fixed base, the bundle id resource, the platform name android,
     * the menu identifier and the language, each separated by a slash.
     */
    private DynamicMenu getDynamicMenuFromWeb(String menuIdentifier) {
        String httpRequest = "http://mobileapps.trail-portal.example/dynamic/menu/";
        httpRequest += context.getString(R.string.bundle_id) + "/";
        httpRequest += "android" + "/";
        httpRequest += menuIdentifier + "/";
        httpRequest += mApiSettings.getLanguage();
        InputStream inputStream = loadStreamFromWebRequest(httpRequest);
        return readJsonFromStream(inputStream, DynamicMenu.class);
    }

    /**
     * Reads dynamicmenus-<identifier>-<language>; any failure, including an empty parse result, is
     * logged and yields null.
     */
    private DynamicMenu getDynamicMenuFromInternalStorage(String menuIdentifier) {
        DynamicMenu result = null;

        String filename = "dynamicmenus-";
        filename += menuIdentifier + "-";
        filename += mApiSettings.getLanguage();

        try {
            FileInputStream fis = this.context.openFileInput(filename);
            JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
            Gson gson = new Gson();
            result = gson.fromJson(reader, DynamicMenu.class);
            reader.close();
            fis.close();

            // A file that parses to null is treated like a read error.
            if (result == null) {
                String error = "error while reading content of " + filename;
                throw new IOException(error);
            }
        } catch (FileNotFoundException e) {
            Log.e(getClass(), filename + " not found in internal storage");
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass(), "content of " + filename + " could not be encoded");
        } catch (IOException e) {
            Log.e(getClass(), "error while reading content of " + filename);
        }
        return result;
    }

    private void cacheDynamicMenuToInternalStorage(String menuIdentifier, DynamicMenu menu) {
        Log.d(getClass(), "writing dynamic menu to internal storage");

        try {
            // Written under the name getDynamicMenuFromInternalStorage reads.
            FileOutputStream outputStream = context.openFileOutput("dynamicmenus-" + menuIdentifier + "-" + mApiSettings.getLanguage(),
                    Context.MODE_PRIVATE);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            Gson gson = new Gson();
            gson.toJson(menu, DynamicMenu.class, writer);
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches /version from the project host and returns its VersionInfo, or null when the request
     * or parsing fails.
     */
    public ProjectConfiguration.VersionInfo getVersionInfoFromWeb() {


        InputStream inputStream = getFromWeb(versionRequest);
        ProjectConfiguration projectConfig = readJsonFromStream(inputStream, ProjectConfiguration.class);

        return projectConfig != null ? projectConfig.getVersionInfo() : null;
    }

    /**
     * Parses a stream as the given type; a null stream, an encoding error or a Gson IO or syntax
     * error all give null.
     */
    private <T> T readJsonFromStream(InputStream stream, Class<T> targetType) {

        T result = null;

        if (stream != null) {
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                final Gson gson = new Gson();
                result = gson.fromJson(reader, targetType);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads the first property of the territory response as an array of regions and returns the
     * last one; null on failure or an empty array.
     */
    private Region recieveRegionTreeFromWeb(String request) {
        Region result = null;
        InputStream is = this.getFromWebWithoutProjectId(request);

        if (is != null) {
            try {
                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                reader.beginObject();
                reader.nextName();

                reader.beginArray();

                // Each element overwrites result, so only the final Region of the array survives.
                while (reader.hasNext()) {

                    Region tmp = gson.fromJson(reader, Region.class);
                    result = tmp;
                }

                reader.close();
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes the given regions to the stored region tree file with the given mode, in the array
     * form getRegionTree reads.
     */
    public void cacheRegionTreeToInternalStorage(ArrayList<Region> regions, int mode) {
        try {

            FileOutputStream fos = context.openFileOutput(getRegionTreeFilename(), mode);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Region>>() {
            }.getType();
            gson.toJson(regions, listType, writer);

            writer.close();
            fos.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The file name uses de and an integer resource, not the current language, so one tree file
     * serves all languages.
     */
    private String getRegionTreeFilename() {
        return "regiontree-de-" + Integer.toString(context.getResources().getInteger(R.integer.region_tree));
    }

    /**
     * Checks for a file directly in the app's internal files directory.
     */
    public boolean fileExistsInternalStorage(String filename) {
        final File file = new File(context.getFilesDir(), filename);
        return file.exists();

    }

    /**
     * Checks whether an asset exists by listing its directory; leading and trailing slashes are
     * removed, so /ApiCache/foo/ looks for foo in ApiCache.
     */
    public boolean fileExistsAssets(String filepath) {

        boolean fileExists = false;

        String path = new String(filepath);
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }

        // After trimming, the path must still contain a slash, otherwise substring throws;
        // top-level assets cannot be checked this way.
        String directoryPath = path.substring(0, path.lastIndexOf("/"));
        String filename = path.substring(path.lastIndexOf("/") + 1, path.length());

        try {
            String[] filenames = context.getAssets().list(directoryPath);
            for (int i = 0; i < filenames.length; i++) {
                if (filenames[i].equals(filename)) {
                    fileExists = true;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            fileExists = false;
        }
        return fileExists;
    }

    /**
     * Starts a low-priority thread that loads the region tree into the shared field, so
     * getRegionTree can return quickly later.
     */
    public void preLoadRegionTree() {

        // Each call starts a new thread and replaces the reference, so only the latest thread is
        // joined by the readers.
        regionTreePreLoaderThread = new Thread(new Runnable() {

            public void run() {

                Log.e(this.getClass(), "Preloading regiontree");
                JsonReader reader;
                try {

                    try {
                        reader = new JsonReader(new InputStreamReader(context.openFileInput(getRegionTreeFilename())));
                    } catch (Exception e2) {

                        Log.e(this.getClass(), "Didnt find regiontree in internal storage-> lookin in apicache");
                        reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("ApiCache/" + getRegionTreeFilename() + APICACHE_FILE_EXTENSION))));
                        Log.e(this.getClass(), "found regiontree in apicache");
                    }

                    ArrayList<Region> tmp = new ArrayList<Region>();
                    Gson gson = new Gson();
                    reader.beginArray();

                    while (reader.hasNext()) {

                        Region tourOrPoi = gson.fromJson(reader, Region.class);
                        tmp.add(tourOrPoi);
                    }
                    reader.endArray();
                    reader.close();

                    regionTree = new ArrayList<Region>();
                    regionTree.addAll(tmp);

                } catch (Exception e1) {

                    context.deleteFile(getRegionTreeFilename());
                    e1.printStackTrace();
                }

            }
        });
        // Minimum priority keeps the preload from competing with the UI; getRegionTree raises it
        // when it has to wait.
        regionTreePreLoaderThread.setPriority(Thread.MIN_PRIORITY);
        regionTreePreLoaderThread.start();
    }

    /**
     * Merges changed objects of a category into its cached list, dropping objects the server no
     * longer lists at most every 12 hours; returns false only when an async update is already
     * running.
     */
    public boolean updateCategoryOids(final String categoryId, final TreeType treeType, final boolean doAsync, final UpdateListener updateListener,
                                      final String filenameExtension) {

        Runnable updateCategoryOidsRunnable = new Runnable() {

            @Override
            public void run() {

                Set<String> objectIdList = null;
                // The full id list is fetched only when the last deletion check for this category
                // and tree type is over 12 hours old.
                if (shouldCheckForDeletedObjects(categoryId, treeType)) {
                    objectIdList = getObjectIdListOfCategory(categoryId, treeType);

                    // Opportunity to delete objects which no longer exist
                    Log.e(this.getClass(), "Checking for deleted objects");
                    if (objectIdList != null) {
                        Log.e(this.getClass(), "ObjectIdList size: " + objectIdList.size());
                        // An empty id list is treated like no list, so a failed or empty answer
                        // cannot wipe the cache.
                        if (objectIdList.size() == 0) {
                            objectIdList = null;
                        }
                    } else {
                        Log.e(getClass(), "ObjectIdList is null");
                    }
                }

                // The stamp key includes the filename extension, matching the file this update
                // rewrites.
                String lastModified = getLastModified(categoryId + filenameExtension);

                // Only ids modified after the stamp are listed, in chunks of 20 for the following
                // /oois requests.
                String[] webRequestStringArray = createObjectsRequestString(categoryId, treeType, lastModified, null);

                Set<TourOrPoi> updateElements = new HashSet<TourOrPoi>();
                Set<TourOrPoi> fetchedGsons;

                // Den Inhalt einer Liste in ein CSV, welches füre einen Request
                // benötigt wird, wird verbunden
                if (webRequestStringArray != null && webRequestStringArray.length != 0) {
                    // Each chunk is fetched with full data and merged into one set, so an object
                    // listed twice is kept once.
                    for (int j = 0; j < webRequestStringArray.length; j++) {
                        fetchedGsons = getFullDataGsonsFromWeb(webRequestStringArray[j]);
                        if (fetchedGsons != null) {
                            updateElements.addAll(fetchedGsons);
                        }
                        fetchedGsons.clear();
                    }
                } else {
                    Log.e(getClass(), "No category update necessary.");
                }

                int debugUpdateSize = updateElements.size();

                // Cache in internal Storage, wenn Update Elements nicht 0
                // beträgt
                if (objectIdList != null || updateElements.size() > 0) {
                    Log.v(getClass(), "updateCategory(): objects update length =  " + updateElements.size());
                    FileOutputStream fos;

                    try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // TourOrPoiGsonAdapter handles both writing new elements and reading the
                        // old cached ones.
                        gsonBuilder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
                        Gson gson = gsonBuilder.create();

                        // Results go to oids-temp first; the cached file is replaced only after
                        // the merge completed.
                        fos = context.openFileOutput("oids-temp", Context.MODE_PRIVATE);
                        OutputStreamWriter fWriter = new OutputStreamWriter(fos);
                        JsonWriter jWriter = new JsonWriter(fWriter);

                        JsonReader jReader = null;

                        // The old list comes from internal storage or else from the bundled asset;
                        // if neither exists only the new elements are written.
                        try {
                            jReader = new JsonReader(new InputStreamReader(context.openFileInput("oids-" + mApiSettings.getLanguage() + "-"
                                    + categoryId + filenameExtension), "UTF-8"));
                        } catch (Exception e1) {
                            try {
                                // If no current file found, load from archive
                                jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open(
                                        "ApiCache/oids-" + mApiSettings.getLanguage() + "-" + categoryId + filenameExtension + APICACHE_FILE_EXTENSION)),
                                        "UTF-8"));
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        // New elements are written first, then old ones that were not updated, so
                        // an updated object appears once with its new data.
                        jWriter.beginArray();
                        int debugCatSize = 0;
                        int alreadyContained = 0;
                        int deleted = 0;

                        // First commit the newly downloaded tops into the file
                        for (TourOrPoi tourOrPoiToCache : updateElements) {

                            gson.toJson(tourOrPoiToCache, TourOrPoi.class, jWriter);
                            debugCatSize++;
                        }

                        if (jReader != null) {

                            jReader.beginArray();

                            TourOrPoi tempTour;
                            while (jReader.hasNext()) {

                                tempTour = gson.fromJson(jReader, TourOrPoi.class);
                                // Matching uses the set's equals and hashCode, so an old entry
                                // equal to an updated one is dropped as already contained.
                                if (!updateElements.contains(tempTour)) {

                                    // With an id list, old entries missing from it are counted as
                                    // deleted and not written; without one, all remaining old
                                    // entries are kept.
                                    if (objectIdList == null || objectIdList.contains(tempTour.getId())) {

                                        debugCatSize++;
                                        gson.toJson(tempTour, TourOrPoi.class, jWriter);

                                    } else {

                                        deleted++;
                                    }
                                } else {
                                    alreadyContained++;
                                }

                            }
                            jReader.endArray();
                            jReader.close();
                        }
                        jWriter.endArray();
                        jWriter.close();

                        Log.e(getClass(),
                                "NewCatSize = " + debugCatSize + " updateElementsSize = " + debugUpdateSize + " and alreadyContained = "
                                        + alreadyContained + " deleted = " + deleted);

                        // Deletes the old file and renames the temporary one into its place.
                        String tmpFilename = "oids-" + mApiSettings.getLanguage() + "-" + categoryId + filenameExtension;
                        File oldFile = new File(context.getFilesDir(), tmpFilename);
                        oldFile.delete();
                        File newFile = new File(context.getFilesDir(), "oids-temp");
                        newFile.renameTo(oldFile);

                        Log.d(this.getClass(), "updateCategory(): all saved : update sucessful");

                        // The new stamp makes the next run request only changes after this update.
                        writeLastModifiedToInternalStorage(categoryId + filenameExtension);
                        if (objectIdList != null) {
                            Log.e(getClass(), "Checked for deleted objects: new whole size=" + objectIdList.size() + " and deleted" + deleted);
                            checkedForDeletedObjects(categoryId, treeType);
                        }

                        // The listener is called only when the app property enables it and new
                        // elements arrived; it runs on whichever thread ran this runnable.
                        if (AppProperties.callDelegateAfterAsynchronousUpdates()) {
                            if (updateListener != null && updateElements.size() > 0) {
                                updateListener.onCategoryUpdateDone(updateElements);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(this.getClass(), "updateCategory(): nothing saved: no update necessary");
                }
            }
        };

        boolean threadDone = true; // false only if an update thread is already running

        // Async runs use one worker at a time; the sync path runs on the caller's thread and
        // always returns true.
        if (doAsync) {
            if (updateCategoryOidsThread != null && updateCategoryOidsThread.isAlive()) {

                threadDone = false;

            } else {

                updateCategoryOidsThread = new Thread(updateCategoryOidsRunnable);
                updateCategoryOidsThread.setPriority(Thread.MIN_PRIORITY);
                updateCategoryOidsThread.start();
            }
        } else {
            // not in own thread
            updateCategoryOidsRunnable.run();
        }

        return threadDone;
    }

    /**
     * True when the category and tree type were last checked over 12 hours ago; 12*60*60*1000 is
     * 43,200,000 ms, and a missing key reads as 0, so the first call is always true.
     */
    private boolean shouldCheckForDeletedObjects(String categoryId, TreeType treeType) {
        final SharedPreferences appPrefs = MyApplication.getAppContext().getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
        final long lastCheck = appPrefs.getLong(categoryId.concat("_").concat(treeType.name()), 0);
        return (System.currentTimeMillis() - lastCheck) > 12 * 60 * 60 * 1000;
    }

    /**
     * Records now as the last deletion check under the key <categoryId>_<TREETYPE> used by
     * shouldCheckForDeletedObjects.
     */
    private void checkedForDeletedObjects(String categoryId, TreeType treeType) {
        final SharedPreferences appPrefs = MyApplication.getAppContext().getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
        appPrefs.edit().putLong(categoryId.concat("_").concat(treeType.name()), System.currentTimeMillis()).commit();

    }

    /**
     * Ensures the request carries lang=<current language>: appended with ? or & when absent,
     * overwritten when present.
     */
    private String setLanguageInRequest(String request) {
        String language = mApiSettings.getLanguage();
        String languageRequest;
        // Without a query part the parameter starts the query; for /version this gives
        // /version?lang=de.
        if (request.indexOf('?') == -1) {
            languageRequest = request.concat("?lang=" + language);
        } else {
            if (!request.contains("lang=")) {
                languageRequest = request.concat("&lang=" + language);
            } else {
                // Replaces exactly the two characters after lang=, so lang=en becomes lang=de and
                // the code is assumed to be two letters long.
                int i = request.indexOf("lang=");
                StringBuffer buffer = new StringBuffer(request);
                buffer.replace(i + 5, i + 7, language);
                languageRequest = buffer.toString();
            }
        }
        Log.d(this.getClass(), "setLanguageinRequest(): " + hideApiKey(languageRequest));
        return languageRequest;
    }

    // keeps the api key out of log output
    private String hideApiKey(String request) {
        // Every occurrence of the key is replaced with ***; a null or empty key leaves the text
        // unchanged.
        String apiKey = mApiSettings.getApiKey();
        if (request == null || apiKey == null || apiKey.length() == 0) {
            return request;
        }
        return request.replace(apiKey, "***");
    }

    /**
     * Callback for updateCategoryOids that receives the set of elements fetched in that update.
     */
    public static interface UpdateListener {

        public abstract void onCategoryUpdateDone(Set<TourOrPoi> updateElements);
    }

    /**
     * Deletes <title>.gpx and the folder <title>.tour from the tracks directory when it exists;
     * errors are only printed.
     */
    private void removeFromMyTracks(String title) {

        try {

            File tracksDir = MyApplication.getTracksDirectory();
            File dir;
            File tmp;
            if (tracksDir.exists()) {

                tmp = new File(tracksDir, title.concat(".gpx"));
                Log.e(this.getClass(), "Filename: " + tmp.getAbsolutePath());
                tmp.delete();
                dir = new File(tracksDir, title.concat(".tour"));
                FileUtils.deleteFolder(dir);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the next splash image from AdditionalImages whose name starts with
     * AndroidRandomSplash, cycling through them in listing order with an index kept in
     * preferences; null when none exist or loading fails.
     */
    public Drawable getNextRandomSplashscreen() {

        try {
            String[] fileList = context.getAssets().list("AdditionalImages");

            if (fileList != null && fileList.length > 0) {

                List<String> files = new ArrayList<String>();

                for (int i = 0; i < fileList.length; i++) {

                    if (fileList[i].startsWith("AndroidRandomSplash")) {

                        files.add(fileList[i]);
                    }
                }

                if (files.size() > 0) {

                    SharedPreferences prefs = context.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);

                    // An index past the end wraps to 0; with 3 files and a stored 3, image 0 is
                    // shown and 1 is stored.
                    int index = prefs.getInt("NextSplashIndex", 0);
                    if (index > files.size() - 1) {
                        index = 0;
                    }

                    // The next index is saved before the image is opened, so a failed load still
                    // moves the rotation on.
                    prefs.edit().putInt("NextSplashIndex", (index + 1)).commit();

                    return Drawable.createFromStream(context.getAssets().open("AdditionalImages/".concat(files.get(index))), null);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the whole merkzettel list; with no filters filterOids gives null and every entry is
     * read.
     */
    public List<TourOrPoi> getFavorites() throws IOException {
        return getOidsElements("oids-merkzettel", null, null, null);
    }

    /**
     * Returns a category's cached entries from oids-<language>-<category>, filtered by region,
     * source and object ids.
     */
    public List<TourOrPoi> getOids(String category, String[] regionIds, String[] sourceIds, String[] objectIds) throws IOException {
        return getOidsElements("oids-" + mApiSettings.getLanguage() + "-" + category, regionIds, sourceIds, objectIds);
    }

    /**
     * Deserializes the entries at the positions chosen by filterOids, marking ids found in the
     * save-offline set; with a null position set every entry is taken.
     */
    private List<TourOrPoi> getOidsElements(String filename, String[] regionIds, String[] sourceIds, String[] objectIds) throws IOException {
        List<TourOrPoi> elements = new ArrayList<TourOrPoi>();

        Log.d(this.getClass(), "getCategoryElements(): filename: " + filename);

        JsonReader reader;

        // The reader opened here falls back to the bundled asset, and filterOids opens the same
        // source again independently.
        try {

            reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));

        } catch (final IOException e1) {

            e1.printStackTrace();
            reader = new JsonReader(new InputStreamReader(new GZIPInputStream(context.getAssets().open("ApiCache/" + filename + APICACHE_FILE_EXTENSION)),
                    "UTF-8"));
        }

        // Positions are computed in a separate pass before this reader starts, so the counter
        // below must count array elements the same way.
        Set<Integer> tourPositions = filterOids(filename, regionIds, sourceIds, objectIds);
        // An empty, non-null position set means no entry matched, so the list is returned empty
        // without reading.
        if (tourPositions == null || tourPositions.size() != 0) {

            HashSet<String> saveOffSet = this.getSaveOfflineSet();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
            Gson gson = gsonBuilder.create();

            int counter = 0;
            reader.beginArray();

            while (reader.hasNext()) {

                if (tourPositions == null || tourPositions.contains(counter)) {

                    TourOrPoi tourOrPoi = gson.fromJson(reader, TourOrPoi.class);

                    // The saved-offline flag is set from the id set, not from the cached file.
                    if (saveOffSet.contains(tourOrPoi.getId())) {

                        tourOrPoi.setSavedOffline(true);
                    }

                    elements.add(tourOrPoi);

                } else {

                    reader.skipValue();
                }

                counter++;
            }
            reader.endArray();
            reader.close();
        }

        return elements;
    }
}
