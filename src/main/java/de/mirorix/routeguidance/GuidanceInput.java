/*
 * Carries route guidance input between components as a Bundle. The two createBundle factories copy
 * fields from a routing result or from a tour or point. The private createBundle writes them under
 * fixed keys, and loadFromBundle reads them back into an instance. The tour variant sets no
 * crossings, and a null crossing list is not written, so after the round trip hasCrossings is
 * false.
 */
package de.mirorix.routeguidance;

import android.os.Bundle;

import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.DetailedTourOrPoi;

import java.util.ArrayList;

public class GuidanceInput {

    private static final String OFFLINE_KEY = "offline";
    private static final String OVERALL_DISTANCE_KEY = "overalldistance";
    private static final String OVERALL_TIME_KEY = "overalltime";
    private static final String GEOMETRY_KEY = "geometry";
    private static final String CROSSINGS_KEY = "crossings";

    public static final String GUIDANCE_INPUT_KEY = "guidanceinput";

    /**
     * The fields mirror the Bundle entries one to one.
     */
    private boolean mIsSavedOffline;
    private double mOverallDistance;
    private double mOverallTime;
    private String mGeometry;
    private ArrayList<Crossing> mCrossings;

    /**
     * Instances come only from the static factories and loadFromBundle.
     */
    private GuidanceInput() {
    }

    public static Bundle createBundle(MapRoutingResult routingResult) {
        GuidanceInput bundleCreator = new GuidanceInput();
        // Routing results are never marked as saved offline.
        bundleCreator.mIsSavedOffline = false;
        bundleCreator.mOverallDistance = routingResult.getOverallDistance();
        bundleCreator.mOverallTime = routingResult.getOverallTime();
        bundleCreator.mGeometry = routingResult.getGeometry();
        bundleCreator.mCrossings = routingResult.getCrossings();
        return bundleCreator.createBundle();
    }

    public static Bundle createBundle(DetailedTourOrPoi tourOrPoi) {
        GuidanceInput bundleCreator = new GuidanceInput();
        bundleCreator.mIsSavedOffline = tourOrPoi.isSavedOffline();
        bundleCreator.mGeometry = tourOrPoi.getGeometry();
        bundleCreator.mOverallDistance = tourOrPoi.getLength();
        bundleCreator.mOverallTime = tourOrPoi.getTime();
        return bundleCreator.createBundle();
    }

    /**
     * Missing keys come back as false, 0.0 or null, so a Bundle without crossings leaves
     * hasCrossings false.
     */
    public static GuidanceInput loadFromBundle(Bundle bundle) {
        GuidanceInput bundleCreator = new GuidanceInput();
        bundleCreator.mIsSavedOffline = bundle.getBoolean(OFFLINE_KEY);
        bundleCreator.mOverallDistance = bundle.getDouble(OVERALL_DISTANCE_KEY);
        bundleCreator.mOverallTime = bundle.getDouble(OVERALL_TIME_KEY);
        bundleCreator.mGeometry = bundle.getString(GEOMETRY_KEY);
        bundleCreator.mCrossings = bundle.getParcelableArrayList(CROSSINGS_KEY);
        return bundleCreator;
    }

    public boolean isSavedOffline() {
        return mIsSavedOffline;
    }

    public double getOverallDistance() {
        return mOverallDistance;
    }

    public double getOverallTime() {
        return mOverallTime;
    }

    public boolean hasGeometry() {
        return mGeometry != null;
    }

    public String getGeometry() {
        return mGeometry;
    }

    public boolean hasCrossings() {
        return mCrossings != null;
    }

    public ArrayList<Crossing> getCrossings() {
        return mCrossings;
    }

    /**
     * Lets a later step fill in crossings loaded for the same geometry.
     */
    public void setCrossings(ArrayList<Crossing> crossings) {
        mCrossings = crossings;
    }

    /**
     * Geometry is written even when null. Crossings are written only when present.
     */
    private Bundle createBundle() {
        Bundle result = new Bundle();
        result.putBoolean(OFFLINE_KEY, mIsSavedOffline);
        result.putDouble(OVERALL_DISTANCE_KEY, mOverallDistance);
        result.putDouble(OVERALL_TIME_KEY, mOverallTime);
        result.putString(GEOMETRY_KEY, mGeometry);
        if (mCrossings != null)
            result.putParcelableArrayList(CROSSINGS_KEY, mCrossings);

        return result;
    }
}
