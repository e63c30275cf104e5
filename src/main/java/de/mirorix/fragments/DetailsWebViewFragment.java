/*
 * Shows a tour or POI inside a WebView, filling an HTML template that is chosen by the tab type
 * and, on the details tab, by the object's type. The host activity feeds data in through
 * onNewDetailedData, which first builds and fills the template and then renders it into the
 * WebView. On the offline tab a save button is laid over the page. A routing tour can also get a
 * recalculate button. That button runs a background task which reroutes every leg through the
 * shared RoutingContainer, stores the new length, time and geometry on the current object, and
 * loads an HTML itinerary built from an asset template.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingResult;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.templates.ConditionTemplate;
import de.mirorix.templates.LiftsTemplate;
import de.mirorix.templates.OepnvTemplate;
import de.mirorix.templates.OfferTemplate;
import de.mirorix.templates.OfflineTemplate;
import de.mirorix.templates.PoiTemplateNew;
import de.mirorix.templates.ProfileTemplate;
import de.mirorix.templates.SkiresortTemplate;
import de.mirorix.templates.TemplateBase;
import de.mirorix.templates.TourTemplateNew;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.MirorixWebViewClient;
import de.mirorix.utils.Log;
import de.mirorix.utils.ProgressTimer;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

/**
 * Fragment loading a WebView and (asynchronously) populating a {@link TemplateBase} which will be
 * loaded into the WebView
 * Also calculates new routings background
 */
public class DetailsWebViewFragment extends SherlockFragment implements IDetailsFragment, ITrackingFragment {
    /**
     * Built lazily the first time non-null data arrives and reused afterwards, so later data, even
     * of another type, refills the same template instance.
     */
    private TemplateBase<DetailedTourOrPoi> populateTemplateTask;

    /**
     * Recreated with each new WebView in onCreateView. onNewDetailedData registers the current
     * template as a page-loading listener on it.
     */
    private MirorixWebViewClient mWebViewClient;

    /** type of tab this fragment is placed in */
    private DetailsTabType mTabType;

    /** webView of this Fragment */
    private WebView mWebView;

    /**
     * Stores the tab type's enum name under the argument key that onCreate reads back. A fragment
     * built without these arguments makes valueOf receive null, which throws a
     * NullPointerException.
     */
    public static DetailsWebViewFragment newInstance(final DetailsTabType tabType) {
        final DetailsWebViewFragment f = new DetailsWebViewFragment();
        final Bundle args = new Bundle();
        args.putString("IDetailsFragment-tabtype", tabType.name());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);

        // Converts the stored name back into the enum constant. A name that matches no constant
        // throws an IllegalArgumentException.
        mTabType = DetailsTabType.valueOf(getArguments() != null ? getArguments().getString("IDetailsFragment-tabtype") : null);
    }

    /**
     * Builds the layout in code: a FrameLayout holding the WebView, with the optional button
     * stacked on top of it. A FrameLayout is used because onNewDetailedData later adds the
     * recalculate button to getView() by casting it to FrameLayout.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final FrameLayout rootLayout = new FrameLayout(getActivity());
        // onCreateView can run again for the same fragment, so any earlier WebView is destroyed
        // before a new one replaces it.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebViewClient = new MirorixWebViewClient(getSherlockActivity());
        mWebViewClient.setOnlyLoadExternEnabled(true);
        mWebView = new WebView(getActivity());
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        rootLayout.addView(mWebView);

        // for offline-tab-type we need to add a save button
        if (mTabType == DetailsTabType.OFFLINE) {
            // Uses Gravity.BOTTOM in the FrameLayout, so the button floats over the lower edge of
            // the WebView instead of taking space below it.
            final Button saveOfflineButton = new Button(getActivity());
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // setMargins takes raw pixels, so these 15 px margins look smaller on dense screens.
            lp.setMargins(15, 0, 15, 15);
            saveOfflineButton.setText(getString(R.string.Offline_speichern));
            saveOfflineButton.setLayoutParams(lp);
            // The click casts the host activity to IOfflineSaver. Hosting the offline tab in an
            // activity that does not implement it throws a ClassCastException.
            saveOfflineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    ((IOfflineSaver) getActivity()).startOfflineSaving();
                }
            });
            rootLayout.addView(saveOfflineButton);
        }
        return rootLayout;
    }

    @Override
    public void onActivityCreated(final Bundle instanceState) {
        super.onActivityCreated(instanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from Honeycomb, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
        // Pulls the current object from whichever tab activity hosts the fragment. This happens
        // before super.onResume, so content is requested while resuming.
        final Activity activity = getActivity();
        if (activity instanceof DetailsTabActivity) {
            DetailedTourOrPoi detailData = ((DetailsTabActivity) activity).getCurrentObjectData();
            // In a DetailsTabActivity the page is rendered only when the WebView has loaded
            // nothing yet, so returning to the tab keeps the existing page.
            if ((mWebView.getUrl() == null) && (detailData != null)) {
                onNewDetailedData(detailData);
            }
        }
        else if (activity instanceof TrackingTabActivity) {
            // In a TrackingTabActivity the content is re-rendered on every resume, as long as data
            // exists.
            DetailedTourOrPoi detailData = ((TrackingTabActivity) activity).getCurrentObjectData();
            if (detailData != null) {
                onNewDetailedData(detailData);
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView and clears the reference, so onCreateView will not destroy it a
        // second time.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Picks the template subclass only once, then fills it with data. For example, on the DETAILS
     * tab a routingTour gets OepnvTemplate, another tour type gets TourTemplateNew, a skiresort
     * gets SkiresortTemplate, and any other non-tour type falls back to PoiTemplateNew.
     */
    @Override
    public void onNewDetailedDataAsync(final DetailedTourOrPoi newDetailed) {
        if (newDetailed != null) {
            if (populateTemplateTask == null) {
                switch (mTabType) {
                case DETAILS:
                    final String type = newDetailed.getType();

                    if (DetailedTourOrPoiType.isTour(type)) {
                        // The routingTour test sits inside the isTour branch, so it applies only
                        // when isTour accepts that type.
                        if (type.equals(DetailedTourOrPoiType.routingTour.name())) {
                            populateTemplateTask = new OepnvTemplate(getActivity());
                        }
                        else {
                            populateTemplateTask = new TourTemplateNew(getActivity());
                        }

                    }
                    else {
                        if (type.equals(DetailedTourOrPoiType.skiresort.name())) {
                            populateTemplateTask = new SkiresortTemplate(getActivity());
                        }
                        else if (type.equals(DetailedTourOrPoiType.condition.name())) {
                            populateTemplateTask = new ConditionTemplate(getActivity());
                        }
                        else if (type.equals(DetailedTourOrPoiType.offer.name())) {
                            populateTemplateTask = new OfferTemplate(getActivity());
                        }
                        else {
                            populateTemplateTask = new PoiTemplateNew(getActivity());
                        }
                    }
                    break;
                case LIFTS:
                    populateTemplateTask = new LiftsTemplate(getActivity());
                    break;
                case OFFLINE:
                    populateTemplateTask = new OfflineTemplate(getActivity());
                    break;
                case TRACK_STATISTIC:
                    populateTemplateTask = new TrackStatisticTemplate(getActivity());
                    break;
                case ELEVATIONPROFILE:
                    populateTemplateTask = new ProfileTemplate(getActivity());
                    break;
                // Tab types without a case leave the template null, so neither this method nor
                // onNewDetailedData renders anything for them.
                default:
                    break;
                }

            }

            // Runs on the calling thread. onNewDetailedData depends on this having finished before
            // it calls populateWebView.
            if (populateTemplateTask != null) {
                populateTemplateTask.populateTemplate(newDetailed);
                Log.e(getClass(), "Preloaded webview content");
            }
        }
    }

    @Override
    public void onNewDetailedData(final DetailedTourOrPoi newDetailed) {
        if (newDetailed != null) {
            onNewDetailedDataAsync(newDetailed);

            // Fills the template first, then hooks it to page-loading events and renders it into
            // the WebView. Null data is ignored entirely.
            if (populateTemplateTask != null) {
                mWebViewClient.addPageLoadingListener(populateTemplateTask);
                populateTemplateTask.populateWebView(newDetailed, mWebView);
            }

            final RoutingContainer routingContainer = newDetailed.getRoutingContainer();
            // check if we need a "Neu berechnen" button
            if (newDetailed.getType().equals(DetailedTourOrPoiType.routingTour.name()) && AppProperties.supportsOepnv() &&
                    (routingContainer != null) && (routingContainer.getItemsSize() < routingContainer.getOepnvItemsSize())) {
                // Publishes this tour's routing network and container as shared state.
                // CalculateNewRoutingTask reads them back through RoutingContainer.instance() and
                // Routing.getSelectedRoutingNetwork().
                Routing.setSelectedRoutingNetwork(newDetailed.getRoutingNetwork());
                RoutingContainer.initInstance(routingContainer);
                // Shown only for a routingTour when the app supports Oepnv and the container holds
                // fewer items than Oepnv items. For example, 3 items against 4 Oepnv items shows
                // it, while 4 against 4 does not.
                final Button calculate = new Button(getActivity());
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                lp.setMargins(15, 0, 15, 15);
                calculate.setText(getString(R.string.Route_neu_berechnen));
                calculate.setLayoutParams(lp);
                calculate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current object as params[0] and this fragment's WebView as
                        // params[1], the order doInBackground reads them in. The cast assumes the
                        // host is a DetailsTabActivity.
                        new CalculateNewRoutingTask().executeWrapped(((DetailsTabActivity)getActivity()).getCurrentObjectData(), mWebView);
                    }
                });
                // Depends on onCreateView having returned a FrameLayout. The button is placed at
                // the bottom over the WebView.
                FrameLayout fl = ((FrameLayout) getView());
                fl.addView(calculate);
            }
        }
    }

    @Override
    public void onNewTrackData(final GPXTrack newTrackData) {
        // do nothing
    }

    /**
     * Get's routing data from API in background
     */
    private class CalculateNewRoutingTask extends AsyncTask<Object, Object, Object> {

        /**
         * webView is assigned in doInBackground and used in onPostExecute. The timer and dialog
         * are shared between the timer thread, the UI thread and onPostExecute, guarded by locking
         * on progressTimer.
         */
        private WebView webView;
        private ProgressTimer progressTimer;
        private ProgressDialog progressDialog;

        /**
         * Letter for the first stop. Stop n is labelled startValue + n, so 0 is A, 1 is B and so
         * on.
         */
        private final char startValue = 'A';
        /**
         * Directory whose path becomes the base URL of the generated page in onPostExecute.
         */
        protected File cacheDir;

        private CalculateNewRoutingTask() {
        }

        /**
         * From Honeycomb, plain execute() runs tasks one after another on a shared serial
         * executor, so the thread pool is used to start this task without waiting for other
         * AsyncTasks.
         */
        public void executeWrapped(Object... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
            else {
                execute(params);
            }
        }

        /**
         * Uses an AlpRegio folder on external storage when it is mounted, and otherwise the app's
         * cache directory. The folder is created if it is missing, and the result of mkdirs is not
         * checked.
         */
        private void prepareCacheDir() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
            }
            else {
                cacheDir = getActivity().getCacheDir();
            }

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }

        /**
         * Delays the progress dialog by 400 ms so short calculations finish without one. The timer
         * fires on a background thread, so the dialog is posted to the UI thread, and the callback
         * does nothing once the fragment has no activity.
         */
        @Override
        protected void onPreExecute() {
            prepareCacheDir();
            progressTimer = new ProgressTimer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Locks on the same timer as onPostExecute. If the task has already
                            // finished and cancelled the timer, the dialog is not shown
                            // afterwards.
                            synchronized (progressTimer) {
                                if (!progressTimer.isCancelled()) {
                                    progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string._Ihre_Route_wir_berechnet___), true, true, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                            // Cancelling the dialog finishes the whole activity,
                                            // not just the calculation.
                                            arg0.dismiss();
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }, 400); // wait a little bit. Don't spam user with a ProgressDialog
        }

        /**
         * Runs off the UI thread. It recomputes every leg, updates and saves the current object,
         * then builds HTML rows for each stop and step and renders them through the asset
         * template. It returns null if any leg cannot be routed or the template asset is missing.
         */
        @Override
        protected String doInBackground(Object... params) {
            final DetailedTourOrPoi tourOrPoi = (DetailedTourOrPoi) params[0];
            webView = (WebView) params[1];
            OAApiV1 api = OAApiV1.instance(getActivity());
            RoutingContainer routingContainer = RoutingContainer.instance();
            // Old results are cleared so only legs from this run are rendered.
            routingContainer.clearResults();
            ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();
            int i;
            // Routes each pair of consecutive items. With 3 items this computes legs 0 to 1 and 1
            // to 2, and the last index is skipped by the inner check. positions.contains(i) tells
            // Routing whether the leg starts at an Oepnv item.
            for (i = 0; i < routingContainer.getItemsSize(); i++) {
                if ((i + 1) < routingContainer.getItemsSize()) {
                    RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), positions.contains(i), i);
                    if (routingResult == null)
                        return null;
                    routingContainer.putResult((i + i) + 1, routingResult);
                }
            }
            if (routingContainer.isRoundTour()) {
                // A round tour adds the closing leg, from the last item back to the first, stored
                // under key -1.
                RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize() - 1), routingContainer.getItem(0));
                if (routingResult == null)
                    return null;
                routingContainer.putResult(-1, routingResult);
            }
            DetailsTabActivity activity = ((DetailsTabActivity)getActivity());
            // Writes the rerouted container, total distance, duration (truncated to int) and
            // joined geometry onto the activity's current object, then stores it through
            // addToMerkzettel and the internal cache.
            activity.getCurrentObjectData().setRoutingContainer(routingContainer);

            // set routing geometry to new object
            Collection<RoutingResult> results = routingContainer.getResultValues();
            RoutingResult[] resultsArray = results.toArray(new RoutingResult[results.size()]);
            double dis = Routing.getTourDistance(resultsArray);
            double dur = Routing.getTourDuration(resultsArray);
            String geometry = Routing.getTourGeometryString(resultsArray);
            activity.getCurrentObjectData().setLength(dis);
            activity.getCurrentObjectData().setTime((int) dur);
            activity.getCurrentObjectData().setGeometry(geometry);
            api.addToMerkzettel(activity.getCurrentObjectData());

            api.cacheDetailedGsonToInternalStorage(activity.getCurrentObjectData().getId(), 0, activity.getCurrentObjectData());

            i = 0;
            Iterator<RoutingResult> iterator = results.iterator();
            Vector<RoutingAddress> items = routingContainer.getItems();
            String language = AppProperties.getApiSettings().getLanguage();
            Template templateTmp;
            try {
                // The row template is looked up per API language, as
                // oepnvRoutingItemTemplate-<language>.html in the assets.
                templateTmp = new Template(new InputStreamReader(activity.getAssets().open("oepnvRoutingItemTemplate-" + language + ".html")));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            String tmp = "";
            // for a round tour the closing leg comes first and is rendered after the loop
            if (routingContainer.isRoundTour()) {
                i++;
                iterator.next();
            }
            // Creates one stop row plus step rows per leg. For a non-round tour with 3 items there
            // are 2 results: i=0 gives A for items[0], i=1 gives B for items[1], and the final row
            // after the loop gives C for items[2].
            for (; i<results.size(); i++) {
                RoutingResult result = iterator.next();
                ArrayList<RoutingResult.Route> routes = result.getRoutes();
                RoutingResult.Route route = routes.get(0);
                ArrayList<RoutingResult.Leg> legs = route.getLegs();
                RoutingResult.Leg leg = legs.get(0);
                ArrayList<RoutingResult.Step> steps = leg.getSteps();
                if (routingContainer.isRoundTour()) {
                    // For a round tour i starts at 1, so the label and item index are shifted back
                    // by one. i=1 still gives A for items[0].
                    tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char)(i + startValue - 1)) + "<div class=\"l2\" /></td>");
                    tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
                }
                else {
                    tmp = tmp.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char)(i + startValue)) + "<div class=\"l2\" /></td>");
                    tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
                }
                for (RoutingResult.Step step : steps) {
                    String travelMode = getTravelModeDrawable(step.getTravelMode());
                    // The icon's rowspan is left as a %s placeholder because the number of rows
                    // for this step is known only later. String.format over the accumulated HTML
                    // fills it.
                    tmp = tmp.concat("<tr><td></td><td rowspan=\"%s\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");
                    RoutingResult.Info info = step.getMentzInfo();
                    if (info != null) {
                        String productName = info.getProductName();
                        String infoAll;
                        if (productName != null) {
                            infoAll = productName;
                        }
                        else {
                            infoAll = getProductName(travelMode);
                        }
                        // The step text is the product name (or a name derived from the icon when
                        // that is missing), followed by the localized word for "to" and the quoted
                        // destination stop name.
                        infoAll = infoAll.concat(" " + MyApplication.getAppContext().getResources().getString(R.string.bis) + " \"" + info.getTo().getName() + "\"");
                        tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + TextUtils.htmlEncode(infoAll) + "</td>");
                        String distance = step.getDistance().getText();
                        if (distance != null) {
                            // Distance text is expected to end with exactly one unit character.
                            // For example, "1234m" parses to 1234 and renders as "1,2 km". Any
                            // other form makes parseInt throw.
                            int meters = Integer.parseInt(distance.substring(0, distance.length()-1));
                            distance = getRoundedMetersString(meters);
                            tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
                        }
                        if (travelMode.contains("radfahren") || travelMode.contains("fussgaenger")) {
                            // Walking and cycling steps span 2 rows: the text row and a spacer
                            // row.
                            tmp = String.format(tmp, 2);
                            tmp = tmp.concat("<tr><td>&" + "nbsp;</td></tr>");
                        }
                        else {
                            // Transit steps span 4 rows: the text row, departure, arrival and a
                            // spacer. Platform names are appended in brackets when they are
                            // non-empty.
                            tmp = String.format(tmp, 4);
                            String travelStart = step.getTravelStart().getReadableTimeString();
                            String platform = info.getFrom().getPlatformName();
                            if ((platform != null) && (!platform.equals(""))) {
                                travelStart = travelStart.concat(" (" + TextUtils.htmlEncode(platform) + ")");
                            }
                            tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Abfahrt) + "</td><td class=\"t3\" colspan=\"2\" nowrap>" + travelStart + "</td></tr>");

                            String travelEnd = step.getTravelEnd().getReadableTimeString();
                            platform = info.getTo().getPlatformName();
                            if ((platform != null) && (!platform.equals(""))) {
                                travelEnd = travelEnd.concat(" (" + TextUtils.htmlEncode(platform) + ")");
                            }
                            tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Ankunft) + "</td><td class=\"t3\" colspan=\"2\" nowrap>" + travelEnd + "</td></tr>");
                            tmp = tmp.concat("<tr><td>&" + "nbsp;</td></tr>");

                            // Reassigned for every transit step, so the template ends up with the
                            // arrival time of the last one.
                            templateTmp.assign("ankunft", travelEnd);
                        }
                    }
                    else {
                        // Steps without Mentz info are labelled with the travel mode of the
                        // selected network and always span 2 rows.
                        String mode = Routing.getTravelModeFromNetwork();
                        tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
                        String distance = step.getDistance().getText();
                        if (distance != null) {
                            int meters = Integer.parseInt(distance.substring(0, distance.length()-1));
                            distance = getRoundedMetersString(meters);
                            tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
                        }
                        tmp = String.format(tmp, 2);
                        tmp = tmp.concat("<tr><td>&" + "nbsp;</td></tr>");
                    }
                }
            }
            // After the loop i equals results.size(). For a round tour with 3 items that is 3,
            // which produces row C for items[2], followed by the closing leg whose distance comes
            // from the first step of result -1.
            if (routingContainer.isRoundTour()) {
                tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char)(i + startValue - 1)) + "<div class=\"l2\" /></td>");
                tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
                String travelMode = getTravelModeDrawable("");
                tmp = tmp.concat("<tr><td rowspan=\"2\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");
                String mode = Routing.getTravelModeFromNetwork();
                tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
                // Passing an empty travel mode to getTravelModeDrawable makes the icon depend only
                // on the selected routing network.
                String distance = routingContainer.getResult(-1).getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance().getText();
                if (distance != null) {
                    int meters = Integer.parseInt(distance.substring(0, distance.length()-1));
                    distance = getRoundedMetersString(meters);
                    tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
                    tmp = tmp.concat("<tr><td>&" + "nbsp;</td></tr>");
                }
            }
            else {
                // For a non-round tour this last row is the destination stop, labelled one letter
                // after the final leg's start.
                tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue)) + "<div class=\"l2\" /></td>");
                tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
            }
            // The template receives the accumulated rows plus the totals. Total length and
            // duration are assigned only when they exist or are positive, so the template's own
            // handling applies otherwise.
            templateTmp.assign("content", tmp);
            String length = UnitUtils.getReadableDistance(tourOrPoi.getLength());
            if (length != null) {
                templateTmp.assign("lengthAll", length);
            }

            if (tourOrPoi.getTime() > 0) {
                String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, tourOrPoi.getTime());
                templateTmp.assign("durationAll", time);
            }
            // The rendered HTML string goes to onPostExecute as its result.
            return templateTmp.out();
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The cache directory becomes the base URL, so relative references in the page resolve
            // against it.
            webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator,
                    (String)result, "text/html", "utf-8", "");
            // Cancelling under the lock stops a pending timer from showing the dialog later, and a
            // dialog already on screen is dismissed.
            synchronized (progressTimer) {
                progressTimer.cancel();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }

        /**
         * Maps an API travel-mode string to an icon file name in the assets by substring. The
         * order matters: COMMUTERTRAIN is tested before TRAIN, because it also contains TRAIN and
         * would otherwise get the regional-train icon.
         */
        private String getTravelModeDrawable(String travelMode) {
            if (travelMode.contains("WALKING") || travelMode.contains("HIKING")) {
                return "symbol_fussgaenger.png";
            }
            else if (travelMode.contains("CYCLING") || travelMode.contains("BIKE")) {
                return "symbol_radfahren.png";
            }
            else if (travelMode.contains("UNDERGROUND")) {
                return "symbol_ubahn.png";
            }
            else if (travelMode.contains("COMMUTERTRAIN")) {
                return "symbol_sbahn.png";
            }
            else if (travelMode.contains("BUS")) {
                return "symbol_bus.png";
            }
            else if (travelMode.contains("TRAM")) {
                return "symbol_tram.png";
            }
            else if (travelMode.contains("TRAIN")) {
                return "symbol_regionalbahn.png";
            }
            else if (travelMode.contains("CABLERAILWAY")) {
                return "symbol_seilbahn.png";
            }
            else if (travelMode.contains("SHIP")) {
                return "symbol_schiff.png";
            }
            else {
                // Unknown or empty modes fall back to the selected routing network.
                // hikingTourTrail gives the walking icon, the three cycling networks give the
                // cycling icon, and anything else defaults to walking.
                String routingNetwork = Routing.getSelectedRoutingNetwork().getName();
                if (routingNetwork.equals("hikingTourTrail")) {
                    return "symbol_fussgaenger.png";
                } else if (routingNetwork.equals("cycling") ||
                        routingNetwork.equals("longDistanceCyclingTrack") ||
                        routingNetwork.equals("transalpMountainbiking")) {
                    return "symbol_radfahren.png";
                }
                else {
                    return "symbol_fussgaenger.png";
                }
            }
        }

        /**
         * Converts an icon file name from getTravelModeDrawable back into a display name. It is
         * used only when the Mentz info has no product name, and the walking icon, like any
         * unmatched name, falls through to the footpath label.
         */
        private String getProductName(String travelMode) {
            if (travelMode.contains("bus")) {
                return "Bus";
            }
            else if (travelMode.contains("radfahren")) {
                return "Radfahren";
            }
            else if (travelMode.contains("regionalbahn")) {
                return "Regionalbahn";
            }
            else if (travelMode.contains("sbahn")) {
                return "S-Bahn";
            }
            else if (travelMode.contains("schiff")) {
                return "Schiff";
            }
            else if (travelMode.contains("seilbahn")) {
                return "Seilbahn";
            }
            else if (travelMode.contains("tram")) {
                return "Tram";
            }
            else if (travelMode.contains("ubahn")) {
                return "U-Bahn";
            }
            else {
                return "Fu\u00dfweg";
            }
        }


        /**
         * Distances of 100 m or more are shown in kilometres, truncated to one decimal with a
         * comma: 1234 gives "1,2 km" and 150 gives "0,1 km". Shorter distances stay in metres, so
         * 99 gives "99 m".
         */
        private String getRoundedMetersString(int meters) {
            String result;
            if (meters / 100 > 0) {
                result = (meters / 1000)
                        + "," +
                        ((meters / 100) % 10)
                        + " km";
            }
            else {
                result = meters + " m";
            }
            return result;
        }
    }
}
